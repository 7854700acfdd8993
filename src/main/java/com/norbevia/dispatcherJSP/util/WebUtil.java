/*
 * Utility routines for servlet requests: they dump a request's query string, parameters,
 * attributes, headers and cookies as text for debugging, rewrite or read parameters in query
 * strings, and escape strings for XML text or tag names. requestToSB does the main dump work, and
 * requestToString and debugRequest wrap it. Query-string parsing and building are passed on to
 * StandaloneHttpServletRequest. A static flag set through setOldServletAPI is shared by every
 * caller in the JVM and decides whether requestToSB can read the parameter map.
 */
package com.norbevia.dispatcherJSP.util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/*******************************************************************************
** WebUtil Class -- Request, URL, cookie and XML encoding utility routines
******************************************************************************/
public class WebUtil
   {
   // Constant Field Declarations
   public static final String XML_EMPTY      = "_empty_";   // For tag names
   /**
    * XML_BLANK replaces an empty tag name, and also colons and whitespace inside one, when
    * xmlEncode runs in tag mode.
    */
   public static final String XML_BLANK      = "_";         // For tag names
   public static final String XML_NULL       = "_null_";    // For tag names
   public static final String XML_INVALID    = "_invalid_"; // For tag names
   /**
    * The entity constants replace the five XML special characters in text mode of xmlEncode; the
    * underscore-based constants are used only in tag mode.
    */
   public static final String XML_AMP        = "&amp;";
   public static final String XML_LT         = "&lt;";
   public static final String XML_GT         = "&gt;";
   public static final String XML_EQ         = "eq";        // For tag names
   public static final String XML_QUOT       = "&quot;";
   public static final String XML_APOS       = "&apos;";
   public static final String XML_PLUS       = "_plus_";
   /**
    * A static flag, so one call to setOldServletAPI changes the behaviour of requestToSB for every
    * request and thread.
    */
   private static boolean _isOldServletAPI = false;
   
   /**
    * Sets whether application is under old version of ServletAPI
    * (i.e., servlet 2.2).
    * 
    * @param state True if application is under old version of Servlet API
    * (i.e., servlet 2.2). False otherwise.
    */
   public static void setOldServletAPI(boolean state)
   {
     // Set it before requests are dumped; requestToSB reads it on every call.
     _isOldServletAPI = state;
   }
   
   /***********************************************************************************************
   ** debugRequest
   ***********************************************************************************************/
   public static void debugRequest(HttpServletRequest request)
      {
      // Writes to standard output, not to a logger.
      System.out.println("Request Parameters:" + SystemUtil.lineSeparator + requestToString(request));
      }

   /**
    * Dumps with no indent, with newlines and with attributes shown, using the five-argument
    * requestToSB.
    */
   public static String requestToString(HttpServletRequest request)
      {
      StringBuffer sb = new StringBuffer(1000);
            
      requestToSB(sb, 0, true, request);
      String s = sb.toString();
      return s;
      }

   /**
    * Shows attributes by default.
    */
   public static void requestToSB(StringBuffer sb, int nIndent, boolean bNewLine, HttpServletRequest request)
         {
         requestToSB(sb, nIndent, bNewLine, true, request);
         }

   /**
    * Appends to sb in a fixed order: the query string, then the parameters, then the attributes. A
    * null request appends only a marker.
    */
   public static void requestToSB(StringBuffer sb, int nIndent, boolean bNewLine, boolean bShowAttributes, HttpServletRequest request)
         {
         if (request == null)
            {
            sb.append("<null Request>");
            return;
            }

         String queryString = request.getQueryString();
         
         StringUtils.indentToSB(sb, nIndent, true);
         // The query string goes through the same getSafeCRNParamVal filter that is applied to the
         // parameter text below.
         StringUtils.valueToSB(sb, "QUERY_STRING", StringUtils.getSafeCRNParamVal(queryString, null));
         
         Map paramMap = null;
         
         // getParameterMap was added after Servlet 2.2, so it is only called when the old-API flag
         // is off.
         if (!_isOldServletAPI)
         {
            paramMap = request.getParameterMap();
         }
         else
         {
            sb.append("<Cannot get the parameter map under Servlet API 2.2.>");
         }
         
         // When no map is available, nothing is written after the query string and the 2.2
         // message, not even attributes.
         if(paramMap != null)
         {
         Enumeration attributes = request.getAttributeNames();
         
         boolean bHasParams = false;
         boolean bHasAttributes = false;

         if (paramMap != null && paramMap.size() > 0)
            {
            bHasParams = true;
            }
         if (attributes != null && attributes.hasMoreElements())
            {
            bHasAttributes = true;
            }
         
         // An empty parameter map together with an empty attribute enumeration gives one marker
         // message instead of the two sections.
         if (!bHasParams && !bHasAttributes)
            {
            sb.append("<Request has no parameters and no attributes>");
            }
         else
            {
            if (bHasParams)
               {
               StringUtils.indentToSB(sb, nIndent, true);
               sb.append("Parameters = ");
               String params = Maps.mapToString(paramMap, bNewLine);
               String secureParams = StringUtils.getSafeCRNParamVal(params,null); // secure credentials if any
               sb.append(secureParams);
               }
            if (bHasAttributes)
               {
               // A fresh indented line separates the attributes from the parameters only when
               // parameters were written.
               if (bHasParams)
                  {
                  StringUtils.indentToSB(sb, nIndent, true);
                  }

               if (bShowAttributes)
                  {
                  String name = null;
                  ArrayList names = new ArrayList(20);
                  ArrayList values = new ArrayList(20);

                  sb.append("Attributes = ");
                  while (attributes.hasMoreElements())
                     {
                     name = (String) attributes.nextElement();
                     names.add(name);
                     // The filter gets both the value and the attribute name. When it returns
                     // null, the raw attribute object is stored instead, so values may hold
                     // objects that are not Strings.
                     String val = StringUtils.getSafeCRNParamVal( request.getAttribute(name), name);
                     if(val != null)
                         values.add(val);
                     else
                         values.add( request.getAttribute(name)  );
                     }
                  // Names and values are parallel lists built in the same loop, so index i of each
                  // belongs to the same attribute. They are written one indent level deeper than
                  // the headings.
                  Arrays.nameValueArraysToSB(sb, names.toArray(), values.toArray(), true, true, (nIndent + 1));
                  }
               else
                  {
                  sb.append("Attributes not shown as dictated by a parameter");
                  }
               }
            // The trailing CRLF is added only when parameters or attributes were present.
            if (bNewLine)
               {
               sb.append("\r\n");
               }
            }
         }
      }

/**
 * The two arrays must have equal length or IllegalArgumentException is thrown. A null request
 * gives "", and a null or empty replaceParameters or newParameters returns the query string
 * unchanged. Otherwise replaceParameters[i] is set to newParameters[i] in the query string.
 */
public static String getModifiedQueryString(HttpServletRequest request, String[] replaceParameters, String[] newParameters)
   {
   if (request == null)
      {
      return "";
      }

   // getQueryString gives null when the URL has no query, and that null is returned as is by the
   // early exits below.
   String queryString = request.getQueryString();
   if (replaceParameters == null || newParameters == null)
      {
      return queryString;
      }

   int replaceCount = replaceParameters.length;

   if (replaceCount == 0)
      {
      return queryString;
      }

   int newCount = newParameters.length;
   // The loop below reads both arrays at index i, so their lengths must match.
   if (replaceCount != newCount)
      {
      throw new IllegalArgumentException("parameter array size mismatch");
      }

   // A null or blank query string is returned as is.
   if (queryString == null || queryString.trim().length() == 0)
      {
      return queryString;
      }

   // Each replaced parameter gets the single new value, added at the end when it is not there;
   // the other parameters keep their values and order.
   Map parameterMap = queryStringToMap(queryString);
   // put replaces the whole value list for that name. If a name appears twice in
   // replaceParameters, the later index wins. Example: "a=1&b=2" with {"b"} and {"9"} maps b to
   // ["9"].
   for (int i = 0; i < replaceCount; i++)
      {
      parameterMap.put(replaceParameters[i], new String[] { newParameters[i] });
      }
   // The map is serialized back by the same class that parsed it.
   return mapToQueryString(parameterMap);
   }
   
   /***********************************************************************************************
   ** headersToString
   ***********************************************************************************************/
   public static String headersToString(HttpServletRequest request)
   {
   // count counts only the headers actually written, so it decides between the dump and "<no
   // headers>".
   String name = null;
   int    count = 0;
   
   if (request == null)
      {
      return "<null Request - no headers>";
      }

   StringBuffer buf = new StringBuffer(2000);
   Enumeration headers = request.getHeaderNames();
   if (headers != null)
      {
      while (headers.hasMoreElements())
         {
         name = (String) headers.nextElement();
         // Headers whose value is null are skipped. getHeader returns only the first value of a
         // header that has several.
         if (request.getHeader(name) != null)
            {
            buf.append("Request Header (");
            buf.append(name);
            buf.append(") is (");
            buf.append(request.getHeader(name));
            buf.append(")");
            buf.append(SystemUtil.lineSeparator);
            count++;
            }
         }
      }

   // Also reached when getHeaderNames gives null or an empty enumeration.
   if (count == 0)
      {
      return "<no headers>";
      }
   else
      {
      return buf.toString();
      }
   }

   /***********************************************************************************************
   ** mapToQueryString
   ***********************************************************************************************/
   public static String mapToQueryString(Map parameterMap)
      {
      // Both directions of the conversion go through StandaloneHttpServletRequest, so a map parsed
      // by queryStringToMap can be written back with this method.
      return com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest.mapToQueryString(parameterMap);
      }

   public static Map queryStringToMap(String queryString)
      {
      // Passes a null encoding on to the parser.
      return com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest.queryStringToParameterMap(queryString, null);
      }

   public static Map queryStringToMap(String queryString, String encoding)
      {
      return com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest.queryStringToParameterMap(queryString, encoding);
      }

   /***********************************************************************************************
   ** removeURLAttribute
   ***********************************************************************************************/
   public static String removeURLAttribute(String URL, String attrName)
      {
      // Only a name preceded by '&' is matched, so a parameter right after '?' is not found; URL
      // must not be null.
      int posStart, posEnd;

      posStart = URL.indexOf("&" + attrName);
      if (posStart < 0)
         {
         return URL;
         }

      // Searching from posStart+2 skips the leading '&' itself. Example: "x?a=1&id=42&b=2" with
      // "id" finds "&id" at 5 and the next '&' at 11, giving "x?a=1&b=2".
      posEnd = URL.indexOf('&', posStart+2);

      String returnURL = URL.substring(0, posStart);
      // With no later '&', everything from the match to the end is dropped.
      if (posEnd >= 0)
         {
         returnURL += URL.substring(posEnd);
         }

      return returnURL;
      }

   /***********************************************************************************************
   ** getURLAttribute
   ***********************************************************************************************/
   public static String getURLAttribute(String URL, String attrName)
      {
      int posStart, posEnd;

      // Returns null when no "&name" is present or when no '=' follows it.
      posStart = URL.indexOf("&" + attrName);
      if (posStart < 0)
         {
         return null;
         }

      posStart = URL.indexOf('=', posStart+1);
      if (posStart < 0)
         {
         return null;
         }

      // The value ends at the next '&' or at the end of the URL. Example: "x?a=1&id=42&b=2" with
      // "id" finds '=' at 8 and '&' at 11, so substring(9, 11) gives "42".
      posEnd = URL.indexOf('&', posStart+1);
      if (posEnd < 0)
         {
         posEnd = URL.length();
         }

      String returnVal = URL.substring(posStart+1, posEnd);

      // The extracted value is URL-decoded with the platform default encoding, the behaviour of
      // the one-argument URLDecoder.decode.
      return URLDecoder.decode(returnVal);
      }

   /***********************************************************************************************
   ** xmlEncode
   ***********************************************************************************************/
   public static String xmlEncode(String inData)
      {
      // Text mode: escapes the five XML special characters.
      return xmlEncode(inData, false);
      }

   public static String xmlEncode(String inData, boolean isTag)
      {
      if (inData == null)
         {
         // In tag mode null becomes "_null_" and is never returned as null; text mode returns null
         // for null.
         return isTag ? XML_NULL : inData;
         }

      int length = inData.length();
      if (length == 0)
         {
         // An empty string becomes "_" in tag mode and stays empty in text mode.
         return isTag ? XML_BLANK : inData;
         }

      // Twice the input length is only an initial capacity; an entity such as "&quot;" grows the
      // buffer as needed.
      StringBuffer buffer = new StringBuffer(2 * length);
      char[] chars = inData.toCharArray();
      char chr;

      for (int i = 0; i < length; i++)
         {
         chr = chars[i];

         // Tag mode maps each character to one output piece. The order of the checks matters,
         // because '_', '+', ':', '=' and whitespace are handled before the first-letter rule.
         if (isTag)
            {
            // '_' passes through unchanged, even as the first character.
            if (chr == '_')         // Leave alone since we use it for escaping
               {
               buffer.append(chr);
               }
            else if (chr == '+')    // Escape plus signs
               {
               buffer.append(XML_PLUS);
               }
            else if (chr == ':')    // Escape colons
               {
               buffer.append(XML_BLANK);
               }
            else if (chr == '=')    // Escape equal signs
               {
               buffer.append(XML_EQ);
               }
            else if (Character.isWhitespace(chr))    // Escape whitespace
               {
               buffer.append(XML_BLANK);
               }
            else if (i == 0 && !Character.isLetter(chr))
               {
               buffer.append(XML_INVALID);
               }
            else if (!Character.isLetterOrDigit(chr))
               {
               buffer.append(XML_INVALID);
               }
            else
               {
               buffer.append(chr);
               }
            }
         else
            {
            // Text mode escapes only & < > " and '; everything else, including control characters,
            // is copied. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
            if (chr == '&')
               {
               buffer.append(XML_AMP);
               }
            else if (chr == '<')
               {
               buffer.append(XML_LT);
               }
            else if (chr == '>')
               {
               buffer.append(XML_GT);
               }
            else if (chr == '"')
               {
               buffer.append(XML_QUOT);
               }
            else if (chr == '\'')
               {
               buffer.append(XML_APOS);
               }
            else
               {
               buffer.append(chr);
               }
            }
         }

      return buffer.toString();
      }

   /***********************************************************************************************
   ** cookiesToString
   ***********************************************************************************************/
   public static String cookiesToString(HttpServletRequest request)
      {
      Cookie[] cookies;
      int      count;

      if (request == null)
         {
         return "<null Request - no cookies>";
         }
      // getCookies returns null when the request carries no cookies.
      cookies = request.getCookies();

      if (cookies == null)
         {
         return "<no cookies>";
         }

      // An empty array gives an empty string, not "<no cookies>".
      count = cookies.length;

      // Reserves 500 characters per cookie as the starting capacity.
      StringBuffer buf = new StringBuffer(500*count);
      for (int i=0; i<count; i++)
         {
         // Each cookie is written on its own line through cookieToString.
         buf.append(cookieToString(cookies[i]));
         buf.append(SystemUtil.lineSeparator);
         }

      return buf.toString();
      }

   /***********************************************************************************************
   ** cookieToString
   ***********************************************************************************************/
   public static String cookieToString(Cookie cookie)
      {
      if (cookie == null)
         {
         return "<null cookie>";
         }

      StringBuffer buf = new StringBuffer(500);

      // Fields that are null, such as an unset path or domain, are appended as the text "null".
      buf.append("Cookie: name(");
      buf.append(cookie.getName());
      buf.append(") value(");
      buf.append(cookie.getValue());
      buf.append(") path(");
      buf.append(cookie.getPath());
      buf.append(") domain(");
      buf.append(cookie.getDomain()+")");

      return buf.toString();
      }

   }
