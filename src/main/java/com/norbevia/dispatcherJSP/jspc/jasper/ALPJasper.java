/*
 * Translates one JSP page into the Java source of a JspcPageBase subclass. JspcClassGenerator
 * loads it by reflection and calls setArgs with '-v2 -d <java root> -uriroot <JSP root>
 * -p <package> <JSP file>', then execute, which writes <java root>/<package>/<name>_jsp.java.
 * It knows the part of JSP that pages of this library use: template text, <%-- --%>, the page
 * directive (import, contentType, pageEncoding), the include directive, <%! %>, <%= %> and <% %>.
 * Anything else stops the translation with an error naming the file and the line. The Java is
 * written in plain ASCII, other characters as unicode escapes, since javac reads it in the
 * platform's default encoding.
 */
package com.norbevia.dispatcherJSP.jspc.jasper;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSP to Java translator for JSPC pages.
 */
public class ALPJasper
{
  private static final Pattern ATTRIBUTE = Pattern.compile("\\G\\s*(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

  private String m_sJavaRootDirpath = null;
  private String m_sJSPRootDirpath = null;
  private String m_sPackage = "";
  private String m_sJSPFilepath = null;

  // what the translation collects from the page and the files it includes
  private ArrayList m_vImports = new ArrayList();
  private ArrayList m_vIncludes = new ArrayList();
  private String m_sContentType = null;
  private StringBuilder m_sbDeclarations = new StringBuilder();
  private StringBuilder m_sbService = new StringBuilder();

  /**
   * One piece of a JSP file: template text ('t'), a directive ('@'), a declaration ('!'), an
   * expression ('=') or a scriptlet ('s'), with the line it starts on.
   */
  private static final class JspElement
  {
    char m_cType;
    String m_sText;
    int m_nLine;

    JspElement(char cType, String sText, int nLine)
    {
      m_cType = cType;
      m_sText = sText;
      m_nLine = nLine;
    }
  }

  public ALPJasper()
  {
  }

  /**
   * Takes the options -v<n> (accepted, nothing is printed), -d, -uriroot and -p, then the JSP file.
   */
  public void setArgs(String[] vArgs)
  {
    for (int i = 0; i < vArgs.length; i++)
    {
      String sArg = vArgs[i];
      if (sArg.startsWith("-v"))
        continue;
      else if (sArg.equals("-d") && i + 1 < vArgs.length)
        m_sJavaRootDirpath = vArgs[++i];
      else if (sArg.equals("-uriroot") && i + 1 < vArgs.length)
        m_sJSPRootDirpath = vArgs[++i];
      else if (sArg.equals("-p") && i + 1 < vArgs.length)
        m_sPackage = vArgs[++i];
      else if (!sArg.startsWith("-") && i == vArgs.length - 1)
        m_sJSPFilepath = sArg;
      else
        throw new CCLRuntimeException("setting ALPJasper arguments: unexpected argument '" + sArg + "'");
    }
    if (m_sJavaRootDirpath == null || m_sJSPRootDirpath == null || m_sJSPFilepath == null)
      throw new CCLRuntimeException("setting ALPJasper arguments: -d, -uriroot and the JSP file are required");
  }

  /**
   * Translates the JSP file and writes the generated Java source.
   */
  public void execute()
  {
    String sName = new File(m_sJSPFilepath).getName();
    if (!sName.endsWith(".jsp"))
      throw new CCLRuntimeException("translating JSP '" + m_sJSPFilepath + "': the file name must end with .jsp");
    String sClassName = sName.substring(0, sName.length() - 4) + "_jsp";

    String sUri = null;
    try
    {
      String sRoot = new File(m_sJSPRootDirpath).getCanonicalPath() + File.separator;
      String sPath = new File(m_sJSPFilepath).getCanonicalPath();
      if (!sPath.startsWith(sRoot))
        throw new CCLRuntimeException("translating JSP '" + m_sJSPFilepath + "': it is not under the JSP root '" + m_sJSPRootDirpath + "'");
      sUri = "/" + sPath.substring(sRoot.length()).replace(File.separatorChar, '/');
    }
    catch (IOException ex)
    {
      throw new CCLRuntimeException(ex, "translating JSP '" + m_sJSPFilepath + "'");
    }

    translateFile(sUri, "ISO-8859-1");

    StringBuilder sb = new StringBuilder(4096);
    if (m_sPackage.length() > 0)
      sb.append("package ").append(m_sPackage).append(";\n\n");
    sb.append("import javax.servlet.*;\nimport javax.servlet.http.*;\nimport javax.servlet.jsp.*;\n");
    for (int i = 0; i < m_vImports.size(); i++)
      sb.append("import ").append(m_vImports.get(i)).append(";\n");
    sb.append("\npublic class ").append(sClassName).append(" extends com.norbevia.dispatcherJSP.jspc.JspcPageBase\n{\n");
    sb.append("  public static java.util.Vector getIncludes()\n  {\n    java.util.Vector vIncludes = new java.util.Vector();\n");
    for (int i = 0; i < m_vIncludes.size(); i++)
      sb.append("    vIncludes.add(").append(toJavaString((String) m_vIncludes.get(i))).append(");\n");
    sb.append("    return vIncludes;\n  }\n\n");
    sb.append(m_sbDeclarations);
    sb.append("\n  public void _jspService(HttpServletRequest request, HttpServletResponse response)\n");
    sb.append("    throws java.io.IOException, ServletException\n  {\n    try\n    {\n");
    if (m_sContentType != null)
      sb.append("      response.setContentType(").append(toJavaString(m_sContentType)).append(");\n");
    sb.append(m_sbService);
    sb.append("\n    }\n    finally\n    {\n      _jspxFactory.releasePageContext(pageContext);\n    }\n  }\n}\n");

    File fJava = new File(m_sJavaRootDirpath + "/" + m_sPackage.replace('.', '/'), sClassName + ".java");
    try
    {
      fJava.getParentFile().mkdirs();
      Files.write(fJava.toPath(), toAscii(sb.toString()).getBytes(StandardCharsets.US_ASCII));
    }
    catch (IOException ex)
    {
      throw new CCLRuntimeException(ex, "writing generated Java '" + fJava + "'");
    }
  }

  /**
   * Reads the file at sUri (a path from the JSP root) in its pageEncoding, else its contentType
   * charset, else sEncoding, and adds its elements to the generated code.
   */
  private void translateFile(String sUri, String sEncoding)
  {
    String sFilepath = m_sJSPRootDirpath + sUri;
    byte[] vBytes = null;
    try
    {
      vBytes = Files.readAllBytes(Paths.get(sFilepath));
    }
    catch (IOException ex)
    {
      throw new CCLRuntimeException(ex, "reading JSP file '" + sFilepath + "'");
    }

    // The directives are found in a first reading as ISO-8859-1, which keeps every byte.
    ArrayList vElements = parse(new String(vBytes, StandardCharsets.ISO_8859_1), sFilepath);
    String sPageEncoding = null;
    String sCharset = null;
    for (int i = 0; i < vElements.size(); i++)
    {
      JspElement el = (JspElement) vElements.get(i);
      if (el.m_cType == '@' && el.m_sText.trim().startsWith("page"))
      {
        String[] vAttrs = parseDirective(el, sFilepath);
        for (int j = 1; j < vAttrs.length; j += 2)
        {
          if (vAttrs[j].equals("pageEncoding"))
            sPageEncoding = vAttrs[j + 1];
          else if (vAttrs[j].equals("contentType") && vAttrs[j + 1].toLowerCase().indexOf("charset=") > -1)
            sCharset = vAttrs[j + 1].substring(vAttrs[j + 1].toLowerCase().indexOf("charset=") + 8).trim();
        }
      }
    }
    if (sPageEncoding != null)
      sEncoding = sPageEncoding;
    else if (sCharset != null)
      sEncoding = sCharset;
    try
    {
      if (!Charset.forName(sEncoding).equals(StandardCharsets.ISO_8859_1))
        vElements = parse(new String(vBytes, Charset.forName(sEncoding)), sFilepath);
    }
    catch (IllegalArgumentException ex)
    {
      throw new CCLRuntimeException(ex, "translating JSP '" + sFilepath + "': unknown encoding '" + sEncoding + "'");
    }

    for (int i = 0; i < vElements.size(); i++)
    {
      JspElement el = (JspElement) vElements.get(i);
      if (el.m_cType == 't')
        m_sbService.append("      out.write(").append(toJavaString(el.m_sText)).append(");\n");
      else if (el.m_cType == '=')
        m_sbService.append("      out.print(").append(el.m_sText).append(");\n");
      else if (el.m_cType == 's')
        m_sbService.append(el.m_sText).append("\n");
      else if (el.m_cType == '!')
        m_sbDeclarations.append(el.m_sText).append("\n");
      else
        translateDirective(el, sUri, sFilepath, sEncoding);
    }
  }

  private void translateDirective(JspElement el, String sUri, String sFilepath, String sEncoding)
  {
    String[] vAttrs = parseDirective(el, sFilepath);
    for (int j = 1; j < vAttrs.length; j += 2)
    {
      String sValue = vAttrs[j + 1];
      if (vAttrs[0].equals("page") && vAttrs[j].equals("import"))
      {
        String[] vNames = sValue.split(",");
        for (int k = 0; k < vNames.length; k++)
          if (vNames[k].trim().length() > 0)
            m_vImports.add(vNames[k].trim());
      }
      else if (vAttrs[0].equals("page") && vAttrs[j].equals("contentType"))
        m_sContentType = sValue;
      else if (vAttrs[0].equals("include") && vAttrs[j].equals("file"))
      {
        String sIncludeUri = sValue.startsWith("/") ? sValue : sUri.substring(0, sUri.lastIndexOf('/') + 1) + sValue;
        sIncludeUri = Paths.get(sIncludeUri).normalize().toString().replace(File.separatorChar, '/');
        if (!new File(m_sJSPRootDirpath + sIncludeUri).isFile())
          throw translationError(sFilepath, el.m_nLine, "included file '" + sValue + "' not found");
        m_vIncludes.add(sIncludeUri);
        translateFile(sIncludeUri, sEncoding);
      }
      // pageEncoding was already used by translateFile to read the file
      else if (!vAttrs[0].equals("page") || !vAttrs[j].equals("pageEncoding"))
        throw translationError(sFilepath, el.m_nLine, "unsupported attribute '" + vAttrs[j] + "' of directive '" + vAttrs[0] + "'");
    }
  }

  /**
   * Splits a directive into its name followed by attribute name and value pairs.
   */
  private static String[] parseDirective(JspElement el, String sFilepath)
  {
    String sText = el.m_sText.trim();
    int nNameEnd = 0;
    while (nNameEnd < sText.length() && Character.isLetter(sText.charAt(nNameEnd)))
      nNameEnd++;
    String sName = sText.substring(0, nNameEnd);
    if (!sName.equals("page") && !sName.equals("include"))
      throw translationError(sFilepath, el.m_nLine, "unsupported directive '" + sName + "'");

    ArrayList vRet = new ArrayList();
    vRet.add(sName);
    Matcher m = ATTRIBUTE.matcher(sText);
    int nEnd = nNameEnd;
    m.region(nNameEnd, sText.length());
    while (m.find())
    {
      vRet.add(m.group(1));
      vRet.add(m.group(2) != null ? m.group(2) : m.group(3));
      nEnd = m.end();
    }
    if (nEnd < sText.length())
      throw translationError(sFilepath, el.m_nLine, "malformed directive '" + sText + "'");
    return (String[]) vRet.toArray(new String[vRet.size()]);
  }

  /**
   * Splits the text of one JSP file into its elements.
   */
  private static ArrayList parse(String sText, String sFilepath)
  {
    ArrayList vRet = new ArrayList();
    int nPos = 0;
    int nLine = 1;
    while (nPos < sText.length())
    {
      int nStart = sText.indexOf("<%", nPos);
      String sTemplate = sText.substring(nPos, nStart < 0 ? sText.length() : nStart);
      int nAction = sTemplate.indexOf("<jsp:");
      if (nAction > -1)
        throw translationError(sFilepath, nLine + countLines(sTemplate.substring(0, nAction)), "unsupported action '<jsp:'");
      if (sTemplate.length() > 0)
        vRet.add(new JspElement('t', sTemplate, nLine));
      nLine += countLines(sTemplate);
      if (nStart < 0)
        break;

      boolean bComment = sText.startsWith("<%--", nStart);
      int nEnd = sText.indexOf(bComment ? "--%>" : "%>", nStart + 2);
      if (nEnd < 0)
        throw translationError(sFilepath, nLine, "unclosed '" + (bComment ? "<%--" : "<%") + "'");
      String sElement = sText.substring(nStart, nEnd + (bComment ? 4 : 2));
      if (!bComment)
      {
        char cType = sElement.length() > 4 ? sElement.charAt(2) : ' ';
        if (cType == '@' || cType == '!' || cType == '=')
          vRet.add(new JspElement(cType, sElement.substring(3, sElement.length() - 2), nLine));
        else
          vRet.add(new JspElement('s', sElement.substring(2, sElement.length() - 2), nLine));
      }
      nLine += countLines(sElement);
      nPos = nStart + sElement.length();
    }
    return vRet;
  }

  /**
   * The error for a fault at a line of a JSP file.
   */
  private static CCLRuntimeException translationError(String sFilepath, int nLine, String sProblem)
  {
    return new CCLRuntimeException("translating JSP: " + sFilepath + ", line " + nLine + ": " + sProblem);
  }

  private static int countLines(String s)
  {
    int nRet = 0;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == '\n')
        nRet++;
    return nRet;
  }

  /**
   * Quotes text as a Java string literal.
   */
  private static String toJavaString(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    sb.append('"');
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '"' || c == '\\')
        sb.append('\\').append(c);
      else if (c == '\n')
        sb.append("\\n");
      else if (c == '\r')
        sb.append("\\r");
      else if (c == '\t')
        sb.append("\\t");
      else if (c < 0x20)
        sb.append(String.format("\\%03o", (int) c));
      else
        sb.append(c);
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Writes every character outside ASCII as a unicode escape, which javac reads anywhere in the source.
   */
  private static String toAscii(String s)
  {
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c > 0x7e)
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }
}
