/*
 * Reads an XML file from disk into a dom4j Document when constructed, and keeps its root element
 * for subclasses to query. The constructor parses the file through loadDocument, so a successfully
 * built object always has a document and a root. Subclasses use getChild to reach the root's
 * direct children. They then use getElementString, getElementBoolean and getElementInt to read a
 * required child's text, and a DocumentException names both tags when that text is missing or
 * invalid.
 */
package com.norbevia.dispatcherJSP.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class BaseXMLDocument 
{
	protected Document _document = null;
	protected Element _root = null;
	protected String _documentPath = null;
	
	public BaseXMLDocument(String documentPath) throws FileNotFoundException, DocumentException, IOException
	{
		if(documentPath == null)
			throw(new FileNotFoundException("Document path cannot be null"));
		_documentPath = documentPath;
		if (_document == null)
			_document = loadDocument(_documentPath);
		if(_document == null)
			throw(new DocumentException("Couldn't create the Document"));
		// Every later lookup through getChild reads this cached root rather than the document.
		_root = _document.getRootElement();
	}
	
	protected Document getDocument()
	{
		return _document;
	}
	
	protected Element getDocumentRoot()
	{
		return _root;
	}
	
	public String getDocumentPath()
	{
		return _documentPath;
	}
	
	protected Element getChild(String name)
	{
		if(name == null) return null;
		// dom4j returns the first direct child with this name, or null if none exists; deeper
		// descendants are not searched.
		return _root.element(name);
	}
	
	protected static Document loadDocument(String documentPath) throws FileNotFoundException, DocumentException, IOException
	{
		if(documentPath == null)
			throw(new FileNotFoundException("Null document path specification"));
		File file = new File(documentPath);
		if(!file.exists())
			throw(new FileNotFoundException("Cannot find file: "+documentPath));
		SAXReader builder = new SAXReader();
		try
		{
			// With DOCTYPE declarations refused and external entities off, any file containing a
			// DOCTYPE fails to parse. A reader that rejects one of these features surfaces as an
			// unchecked exception.
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl",true);
			builder.setFeature("http://xml.org/sax/features/external-general-entities",false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		}
		catch (SAXException e)
		{
			throw new RuntimeException(e.getMessage(),e);
		}
		return builder.read(file);
	}
	
	protected String getElementString(Element element, String tag, String childTag) throws DocumentException
	{
		Element childElement = element.element(childTag);
		if(childElement==null)
		{
			throw new DocumentException("The <"+tag+"> tag is missing the <"+childTag+"> child tag.");
		}
		String childElementValue = childElement.getText();
		// Whitespace-only text counts as empty, but a non-empty value is returned untrimmed.
		if(((childElementValue == null) || (childElementValue.trim().length() < 1)))			
		{
			throw new DocumentException("The <"+tag+"> tag has a <"+childTag+"> tag with a missing or empty value.");
		}
		return childElementValue;
	}
	
	protected boolean getElementBoolean(Element element, String tag, String childTag) throws DocumentException
	{
		String childElementValue = getElementString(element, tag, childTag);
		// Any other text, for example "yes" or "1", yields false rather than an error.
		if(childElementValue.equalsIgnoreCase("true"))
			return true;
		return false;
	}
	
	protected int getElementInt(Element element, String tag, String childTag) throws DocumentException
	{
		int i = 0;
		try
		{
			// The text is not trimmed first, so a value such as " 42 " fails parsing and is
			// reported as not a valid integer.
			i = Integer.parseInt(getElementString(element, tag, childTag));
		}
		catch(NumberFormatException n)
		{
			throw new DocumentException("The <"+tag+"> tag has a <"+childTag+"> tag that is not a valid integer.");
		}
		return i;
	}
	
	/**
	 * For testing only
	 */
	public static void main(String[] args) throws Exception
	{
		if(args.length==0)
		{
			System.out.println("Parameter, <filename>, is required.");
			return;
		}
		BaseXMLDocument baseDoc = new BaseXMLDocument(args[0]);

		Element pages = baseDoc.getChild("pages");
		System.out.println("pages  is "+pages);
		
	}
}
