/*
 * Parses a page map XML file, checks that its root is a <pageMap> element with a non-blank name,
 * and on request builds the page definitions from its <pages> child into a PagesMeta that answers
 * lookups by page ID. The constructor only parses and validates; loadPages must then be called
 * once before getPageMeta, getPageHashMap or the counts give anything. loadPages records the
 * file's modification time, which sourceFileNewerThenPageMap compares with the file on disk so
 * getNewCopyIfNecessary can return a freshly parsed copy when the file has changed. Static helpers
 * turn y/yes/n/no strings into the VALUE_ constants.
 */
package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PagesMeta;
import com.norbevia.dispatcherJSP.util.BaseXMLDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * This class represents a page map document (i.e. a map that lists the pages
 * that can be requested). When created it parses the document and checks the
 * root &lt;pageMap&gt; tag; the page definitions are created by loadPages().
 */
public class PageMap extends BaseXMLDocument
{
    /**
     * Root element name, matched without regard to case in the constructor.
     */
    public static final String TAG_NAME = "pageMap";
    /**
     * Required attribute on the root element; a missing or blank value stops construction.
     */
    public static final String ATTR_PAGEMAP_NAME = "name";

    public static final String LOCAL_PARAMETER_LIST_META = "__LocalParameterListMeta__";
    
    /**
     * Accepted yes/no spellings, compared without regard to case by isYesString and isNoString.
     */
    public static final String PARAM_VALUE_Y = "y";
    public static final String PARAM_VALUE_YES = "yes";
    public static final String PARAM_VALUE_N = "n";
    public static final String PARAM_VALUE_NO = "no";
    
    /**
     * Three-way results of parseBooleanString; VALUE_NOT_SET is only returned for a null input.
     */
    public static final int VALUE_NOT_SET = -1;
    public static final int VALUE_NO = 0;
    public static final int VALUE_YES = 1;

    protected boolean _triedToLoadParmLists = false;
    /**
     * Set by a successful loadPages; stays null before that, when the file has no <pages> child,
     * or after a failed load.
     */
    protected PagesMeta _pagesMeta = null;

    /**
     * Copied from _pagesMeta at load time, so both stay 0 until pages are loaded.
     */
    protected int _viewCount = 0;
    protected int _pageCount = 0;

    private File _pageMapFile = null;
    private String _name = null;

    /**
     * File modification time captured by loadPages; it is 0 until then, which makes any existing
     * file look newer.
     */
    private long _pagesLoadedTime = 0;

    /**
     * Hands the path to the base class, then reads the root back through getDocumentRoot and
     * rejects the document unless the root is named pageMap in any case and has a non-blank name
     * attribute. For example, <PAGEMAP name=" "> fails because the trimmed name is empty. Pages
     * are not built here.
     */
    public PageMap(String documentPath, boolean isOldServletAPI)
        throws FileNotFoundException, DocumentException, IOException
    {
        super(documentPath);
        // Kept so loadPages can read the file's modification time.
        _pageMapFile = new File(documentPath);

        Element rootElem = getDocumentRoot();
        // A null root is reported with the same message as a wrongly named one.
        if (rootElem == null)
        {
            throw new CCLRuntimeException("The <pageMap> tag is missing in PageMap (" + documentPath + ")");
        }
        String name = rootElem.getName();
        if ((name != null) && (name.equalsIgnoreCase(TAG_NAME)))
        {
            _name = rootElem.attributeValue(ATTR_PAGEMAP_NAME);
            if ((_name == null) || (_name.trim().length() == 0))
            {
                throw new CCLRuntimeException("The <pageMap> tag has a missing or invalid (name) attribute in PageMap (" + documentPath + ")");
            }
        }
        else
        {
            throw new CCLRuntimeException("The <pageMap> tag is missing in PageMap (" + documentPath + ")");
        }
    }

    /**
     * Load the pages defined in this pagemap. This gets the
     * <pages> </pages> definition and creates a page definition for each
     * <page> </page> tag in that set. The pages can only be loaded once.
     * 
     * @return an object that can be used to query the information on this pagemap and all attached pages.
     * 
     * @throws DocumentException
     *             if the file is not well formed
     * @throws ClassNotFoundException
     *             if a class specified cannot be loaded
     */
    public PagesMeta loadPages() throws DocumentException, ClassNotFoundException
    {
        // Pages may be built only once per instance; when the file changes,
        // getNewCopyIfNecessary makes a new PageMap instead. The refusal leaves the loaded pages.
        if (_pagesMeta != null)
        {
            throw new CCLRuntimeException("Attempting to re-load pages for PageMap (" + getDocumentPath() + ").");
        }

        try
        {
            // With no <pages> child nothing is built: the method returns null and the counts stay
            // 0, but the load time below is still recorded.
            Element pagesElem = getChild("pages");
            if (pagesElem != null)
            {
                // PagesMeta builds every <page> and throws on the first bad one, so the counts are
                // copied only after the whole set has loaded.
                _pagesMeta = new PagesMeta(pagesElem, this);
                _viewCount = _pagesMeta.getViewCount();
                _pageCount = _pagesMeta.getPageCount();
            }
        }
        catch (RuntimeException ex)
        {
            // Any failure leaves no PagesMeta behind, so getPageMeta and exists treat the map as
            // having no pages; unchecked exceptions are rethrown as they are, and checked ones are
            // wrapped below with the file path.
            _pagesMeta = null;
            throw ex;
        }
        catch (Exception ex)
        {
            _pagesMeta = null;
            throw new CCLRuntimeException(ex, "loading pagemap file '" + getDocumentPath() + "'");
        }

        // record the modification time of the file that was loaded
        _pagesLoadedTime = _pageMapFile.lastModified();
        return _pagesMeta;
    }

    /**
     * Returns the root element's name attribute, and falls back to the document path when no name
     * is held.
     */
    public String name()
    {
        if (_name != null)
        {
            return _name;
        }
        else
        {
            return getDocumentPath();
        }
    }

    /**
     * This returns the last modified time of the page map file at the time
     * the pages were loaded.
     */
    public long loadedTime()
    {
        return _pagesLoadedTime;
    }
 
   
    /**
     * This creates a new PageMap by reparsing the same document.
     */
    public PageMap copy()
        throws FileNotFoundException, DocumentException, IOException
    {
        // The copy is parsed and validated again but has no pages loaded; callers must call
        // loadPages on it before looking up pages.
        String documentPath = getDocumentPath();

        // create this again (constructor does the reparsing)
        PageMap pm = new PageMap(documentPath, /* isOldServletAPI= */false);

        // return the new copy
        return pm;
    }
 
    /**
     * Reports whether the file on disk changed after loadPages captured its time. Example: pages
     * loaded when the file's time was 1000, then the file is saved with time 2000; 2000 > 1000
     * gives true. Before any load the stored time is 0, so any existing file gives true. A missing
     * file has lastModified 0 and gives false.
     */
    public boolean sourceFileNewerThenPageMap()
    {
        File sourceFile = null;
        try
        {
            sourceFile = new File(getDocumentPath());
        }
        catch (Exception e)
        {
            // if the source file cannot be determined, we can
            // assume that we need to reload this pagemap.
            return true;
        }

        // if the modified time for the source file is later then the time that this
        // pagemap was loaded the assume that we need to reload this object.
        return  ( sourceFile.lastModified() > this.loadedTime());
    }
    
    /**
     * Returns a newly parsed PageMap when the file changed after loadPages, or null when this one
     * is still current; the caller keeps this instance on null and must load pages on a returned
     * copy.
     */
    public PageMap getNewCopyIfNecessary()
    throws FileNotFoundException, DocumentException, ClassNotFoundException, IOException
    {
        if (sourceFileNewerThenPageMap())
        {
            return this.copy();
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Get all the meta data information for the given pageID.
     * 
     * @param pageID
     *            the ID of the page to find
     * @return all information for that Page Definition
     */
    public PageMeta getPageMeta(String pageID)
    {
        // Unlike exists, a null ID or an unloaded map is an error here, and an unknown ID raises
        // the IllegalArgumentException thrown by PagesMeta.getPageMeta, so a normal return is
        // never null.
        if (pageID == null)
        {
            throw new IllegalArgumentException("No 'PageMetaData' can be retrieved for a null pageID");
        }

        if (_pagesMeta == null)
        {
            // if there was no pagemeta for this pagemap, we will assume
            // that the pagemap itself did not exist and that
            // we should throw an exception
            throw new CCLRuntimeException("This PageMap has no pages or else the pages were no loaded (" + getDocumentPath()
                    + ")");
        }

        return _pagesMeta.getPageMeta(pageID);
    }

    /**
     * Check that a page definition with the given pageID exists.
     * 
     * @param pageID
     *            the ID of the page to find
     * @return true if a page definition with the pageID was found.
     */
    public boolean exists(String pageID)
    {
        // Answers false instead of throwing: null IDs, unloaded pages and IDs that PagesMeta
        // rejects all give false.
        if (pageID == null)
        {
            return false;
        }

        if (_pagesMeta == null)
        {
            // if there was no pagemeta for this pagemap, we will assume
            // that the pagemap itself did not exist, so we return
            // false
            return false;
        }

        try
        {
            // The lookup throws for an unknown ID, so reaching the next line means the ID is
            // registered.
            _pagesMeta.getPageMeta(pageID);
            return true;
        }
        catch (Exception ex1)
        {
            return false;
        }
    }

    /**
     * This allows the user to retrieve the number of pages defined in this
     * document.
     * 
     * @return the number of &lt;page&gt; elements in the pagemap
     */
    public int getPageCount()
    {
        return _pageCount;
    }
    
    /**
     * This allows the user to retrieve the number of views defined in this
     * document.
     * 
     * @return the number of &lt;view&gt; elements in the pagemap
     */
    public int getViewCount()
    {
        return _viewCount;
    }

    /**
     * Returns the map held by PagesMeta itself, keyed by page ID to PageMeta, or null before pages
     * are loaded; changes made to it change later lookups.
     */
    public HashMap getPageHashMap()
    {
        if (_pagesMeta == null)
        {
            return null;
        }
        return _pagesMeta.getPageHashMap();
    }


    /**
     * This function will return a VALUE_NOT_SET, VALUE_NO or VALUE_YES depending
     * on the value of the string.
     * 
     * <p>The string must be one of the following to return a true value:
     * <ul>
     * <li>PARAM_VALUE_Y (y)
     * <li>PARAM_VALUE_YES (yes)
     * </ul>
     * The call is not case sensitive
     * 
     * <p>The string must be one of the following to return a false value:
     * <ul>
     * <li>PARAM_VALUE_N (n)
     * <li>PARAM_VALUE_NO (no)
     * </ul>
     *  The call is not case sensitive
     * 
     * <p>If the string is null, VALUE_NOT_SET is returned.
     * 
     * <p>The full set of results is:
     * 
     * <table border=1 cellspacing=0 cellpadding=5 BGCOLOR="#FFFFCC">
     *  <tr>
     *      <td>string value</td><td> defaultInvalidStringToNo param</td><td> result</td>
     *  </tr>
     *  <tr> 
     *      <td>any null value</td><td>n/a</td><td>VALUE_NOT_SET</td>
     *  </tr>
     *  <tr> 
     *      <td>one of PARAM_VALUE_Y or PARAM_VALUE_YES (any case)</td><td>n/a</td><td>VALUE_YES</td>
     *  </tr>
     *  <tr> 
     *      <td>other (i.e. not one of the strings PARAM_VALUE_Y, PARAM_VALUE_YES, PARAM_VALUE_N or PARAM_VALUE_NO),</td><td>true</td><td>VALUE_NO</td>
     *  </tr>
     *  <tr> 
     *      <td>one of PARAM_VALUE_N or PARAM_VALUE_NO (any case)</td><td>true</td><td>VALUE_NO</td>
     *  </tr>
     *  <tr> 
     *      <td>other (i.e. not one of the strings PARAM_VALUE_Y, PARAM_VALUE_YES, PARAM_VALUE_N or PARAM_VALUE_NO),</td><td>false</td><td>throws CCLRuntimeException</td>
     *  </tr>
     *  <tr> 
     *      <td>one of PARAM_VALUE_N or PARAM_VALUE_NO (any case)</td><td>false</td><td>VALUE_NO</td>
     *  </tr>
     * </table>         
     * </p>
     * <p>if the string is does not return a value, i.e. it is some value other then those described above and the flag defaultInvalidStringToNo 
     *  is set to false then a CCLRuntime exception is thrown.</p>
     *   
     * @param booleanString
     * @return an int representing the value in the string: VALUE_NOT_SET, VALUE_NO or VALUE_YES 
     */
    public static int parseBooleanString(String booleanString, boolean defaultInvalidStringToNo)
    {
        // Order matters: the yes test comes first, so defaultInvalidStringToNo never turns a yes
        // into VALUE_NO. Examples: "YES" gives VALUE_YES; "maybe" with the flag true gives
        // VALUE_NO; "maybe" with the flag false throws.
        if (booleanString == null)
        {
            return VALUE_NOT_SET;
        }
        else if (isYesString(booleanString))
        {
            return VALUE_YES;
        }
        else if (defaultInvalidStringToNo || isNoString(booleanString))
        {
            return VALUE_NO;
        }
        else
        {
            throw new CCLRuntimeException("The given value of '" + booleanString + "' must be one of: '" + PARAM_VALUE_Y
                    + "', '" + PARAM_VALUE_YES + "', '" + PARAM_VALUE_N + "' or '" + PARAM_VALUE_NO
                    + "' (in any case)");
        }
    }
    
   /**
    * Check if the string is in fact some yes string, namely it is one of the
    * following:
    * <ul>
    * <li>PARAM_VALUE_Y (y)
    * <li>PARAM_VALUE_YES (yes)
    * </ul>
    * The string must be one of the above, no other value is acceptable. The call
    * is not case sensitive. If the string is null a false value is returned.
    * 
    * @param booleanString
    * @return true if the value of the string is "y" or "yes" in any case
    */
    public static boolean isYesString(String booleanString)
    {		    	
        if (booleanString == null)
        {
            return false;
        }
        
        // Matches the whole string only; surrounding spaces, as in " y", make it not a yes.
        if ((booleanString.equalsIgnoreCase(PARAM_VALUE_Y)) || (booleanString.equalsIgnoreCase(PARAM_VALUE_YES)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Check if the string is in fact some no string, namely it is one of the
     * following:
     * <ul>
     * <li>PARAM_VALUE_N (n)
     * <li>PARAM_VALUE_NO (no)
     * </ul>
     * The string must be one of the above, no other value is acceptable. The call
     * is not case sensitive.  If the string is null a false value is returned.
     * 
     * @param booleanString
     * @return true if the value of the string is "n" or "no" in any case
    */	    
    public static boolean isNoString(String booleanString)
    {
        if (booleanString == null)
        {
            return false;
        }

        // Matches the whole string only, so "nope" or " n" is not a no.
        if ((booleanString.equalsIgnoreCase(PARAM_VALUE_N)) || (booleanString.equalsIgnoreCase(PARAM_VALUE_NO)))
        {
            return true;
        }
        else
        {
            return false;
        }    
    }    

    /**
     * Parses the file named by the first argument and reads its <pages> child, discarding both; no
     * pages are built. Running it with no arguments raises ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception
    {
        PageMap baseDoc = new PageMap(args[0], false);
        baseDoc.getDocument();
        baseDoc.getChild("pages");
    }
}
