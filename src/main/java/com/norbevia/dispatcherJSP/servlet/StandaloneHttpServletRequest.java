/*
 * HttpServletRequest for running JSPs outside a container. The driver builds it from the settings
 * of the servlet configuration and from the parameter map of the bus request, then adds the
 * request headers of the message context. Parameters map names to String arrays, header names
 * match without regard to case, and cookies come from the Cookie header. There are no sessions,
 * no request body and no security data; those members throw UnsupportedOperationException.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLEnumerationWrapper;
import com.norbevia.dispatcherJSP.util.DateUtils;
import com.norbevia.dispatcherJSP.util.HeaderUtils;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Request data is fixed at construction. Headers are added afterwards through addInternetHeaders,
 * and attributes change freely; cloneWithParameters makes a copy with other parameters.
 */
public class StandaloneHttpServletRequest implements HttpServletRequest
{
    /**
     * Used for every encode in mapToQueryString, and for decoding when queryStringToParameterMap
     * gets a null encoding.
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * These request values are stored as given and returned unchanged by their getters, with no
     * checks.
     */
    private String m_host = null;
    private int m_port = 0;
    private String m_requestURI = null;
    private String m_contextPath = null;
    private String m_basePath = null;
    private String m_servletPath = null;
    private String m_pathInfo = null;
    private String m_protocol = null;
    /**
     * Stays null until setCharacterEncoding. Parameter decoding here never reads it; only its
     * getter and cloneWithParameters do.
     */
    private String m_characterEncoding = null;
    /**
     * Never null after construction. Values are normally String arrays, but getParameterValues
     * also accepts a plain String.
     */
    private Map m_parameters = null;
    private ServletConfig m_servletConfig = null;
    /**
     * getRealPath and getRequestDispatcher hand their calls on to this context.
     */
    private ServletContext m_servletContext = null;

    /**
     * Attribute store; every read and write locks the map itself.
     */
    private HashMap m_attributes = new HashMap();
    /**
     * Lower-cased header name to the list of its values, in the order they were added.
     */
    private LinkedHashMap m_headers = new LinkedHashMap();
    /**
     * Lower-cased header name to the name as it was first added.
     */
    private HashMap m_headerNames = new HashMap();

    /**
     * parameters maps each name to a String array; null gives a request without parameters.
     */
    public StandaloneHttpServletRequest(String host, int port, String requestURI, String contextPath, String basePath,
            String servletPath, String pathInfo, String protocol, Map parameters, ServletConfig servletConfig,
            ServletContext servletContext)
    {
        m_host = host;
        m_port = port;
        m_requestURI = requestURI;
        m_contextPath = contextPath;
        m_basePath = basePath;
        m_servletPath = servletPath;
        m_pathInfo = pathInfo;
        m_protocol = protocol;
        // The caller's map is kept, not copied, so later changes to it show through every
        // parameter getter.
        m_parameters = parameters != null ? parameters : new HashMap();
        m_servletConfig = servletConfig;
        m_servletContext = servletContext;
    }

    /**
     * Gives a request with the same request data, headers and attributes, and the given
     * parameters in place of this request's.
     */
    public StandaloneHttpServletRequest cloneWithParameters(HashMap parameters)
    {
        // A null map here gives the clone no parameters, by the constructor's rule.
        StandaloneHttpServletRequest cloned = new StandaloneHttpServletRequest(m_host, m_port, m_requestURI,
                m_contextPath, m_basePath, m_servletPath, m_pathInfo, m_protocol, parameters, m_servletConfig,
                m_servletContext);
        // Set after construction because the constructor takes no encoding.
        cloned.m_characterEncoding = m_characterEncoding;
        // The source is locked while it is copied, as every other attribute access locks it.
        synchronized( m_attributes )
        {
            // The copy is shallow: the two maps are separate, but the attribute values are the
            // same objects.
            cloned.m_attributes.putAll( m_attributes );
        }
        Iterator names = m_headers.keySet().iterator();
        while( names.hasNext() )
        {
            Object name = names.next();
            // Each value list is copied, so headers added to the clone do not show in this
            // request.
            cloned.m_headers.put( name, new ArrayList( (ArrayList) m_headers.get( name ) ) );
        }
        // Name strings cannot change, so copying the entries is enough.
        cloned.m_headerNames.putAll( m_headerNames );
        return cloned;
    }

    // ------------------------------------------------------------------------------------------
    // Parameters
    // ------------------------------------------------------------------------------------------

    /**
     * Builds name=value pairs joined by '&', both parts URL-encoded as UTF-8; a name with several
     * values gives one pair for each. A null map gives "".
     */
    public static String mapToQueryString(Map parameterMap)
    {
        StringBuffer sb = new StringBuffer();
        // Returns before the loop, so no encode runs for a null map.
        if( parameterMap == null )
            return "";
        try
        {
            Iterator entries = parameterMap.entrySet().iterator();
            while( entries.hasNext() )
            {
                Map.Entry entry = (Map.Entry) entries.next();
                Object value = entry.getValue();
                // A plain String value is treated as a one-element array. For example, {name=[Ann,
                // Bo], pid="hello"} gives "name=Ann&name=Bo&pid=hello", in the map's iteration
                // order. An empty array gives no pair.
                String[] values = value instanceof String[] ? (String[]) value : new String[] { (String) value };
                for( int i = 0; i < values.length; i++ )
                {
                    // The '&' goes before every pair but the first.
                    if( sb.length() > 0 )
                        sb.append( '&' );
                    sb.append( URLEncoder.encode( (String) entry.getKey(), DEFAULT_ENCODING ) );
                    sb.append( '=' );
                    // A null value leaves the pair as "name=". Spaces encode as '+'.
                    if( values[i] != null )
                        sb.append( URLEncoder.encode( values[i], DEFAULT_ENCODING ) );
                }
            }
        }
        catch( UnsupportedEncodingException uee )
        {
            // Every Java platform supports UTF-8, so this wraps a case that cannot occur with the
            // default.
            throw new CCLRuntimeException( uee, "encoding the parameter map as a query string" );
        }
        return sb.toString();
    }

    /**
     * Splits a query string into a map of name to String array, decoding with the given
     * encoding (null means UTF-8). A repeated name collects its values in order, and a pair
     * without '=' gives an empty value.
     */
    public static Map queryStringToParameterMap(String queryString, String encoding)
    {
        // Insertion order keeps the names in the order they first appear in the query string.
        LinkedHashMap lists = new LinkedHashMap();
        if( encoding == null )
            encoding = DEFAULT_ENCODING;
        // A null or empty query string gives an empty map.
        if( queryString != null && queryString.length() > 0 )
        {
            try
            {
                // split drops trailing empty strings, and the check below skips empty pairs
                // between '&'s, so "a=1&&b" gives two pairs.
                String[] pairs = queryString.split( "&" );
                for( int i = 0; i < pairs.length; i++ )
                {
                    if( pairs[i].length() == 0 )
                        continue;
                    int nIdxEqual = pairs[i].indexOf( '=' );
                    // Only the first '=' splits, so "a=b=c" gives name "a" with value "b=c".
                    String sName = nIdxEqual < 0 ? pairs[i] : pairs[i].substring( 0, nIdxEqual );
                    String sValue = nIdxEqual < 0 ? "" : pairs[i].substring( nIdxEqual + 1 );
                    // The name is decoded before lookup, so "a" and "%61" collect into one entry.
                    // '+' decodes to a space, and a malformed '%' sequence throws
                    // IllegalArgumentException.
                    sName = URLDecoder.decode( sName, encoding );
                    ArrayList values = (ArrayList) lists.get( sName );
                    if( values == null )
                    {
                        values = new ArrayList();
                        lists.put( sName, values );
                    }
                    // Trace of "name=Ann&name=Bo&x": name collects [Ann, Bo], and x gets [""].
                    values.add( URLDecoder.decode( sValue, encoding ) );
                }
            }
            catch( UnsupportedEncodingException uee )
            {
                throw new CCLRuntimeException( uee, "decoding the query string with encoding " + encoding );
            }
        }
        LinkedHashMap parameterMap = new LinkedHashMap();
        Iterator names = lists.keySet().iterator();
        while( names.hasNext() )
        {
            Object name = names.next();
            ArrayList values = (ArrayList) lists.get( name );
            // Each list becomes a String array, the parameter shape the servlet API expects.
            parameterMap.put( name, values.toArray( new String[values.size()] ) );
        }
        return parameterMap;
    }

    public String getParameter(String name)
    {
        String[] values = getParameterValues( name );
        // A missing name, or an empty array, gives null.
        if( values == null || values.length == 0 )
            return null;
        return values[0];
    }

    public String[] getParameterValues(String name)
    {
        Object value = m_parameters.get( name );
        // A missing name gives null. A value that is neither a String nor a String array throws
        // ClassCastException on the cast below.
        if( value instanceof String )
            return new String[] { (String) value };
        return (String[]) value;
    }

    public Enumeration getParameterNames()
    {
        // Names come in the map's own order; for a map from queryStringToParameterMap, that is the
        // order of first appearance.
        return new CCLEnumerationWrapper( m_parameters.keySet() );
    }

    public Map getParameterMap()
    {
        // Callers cannot write through this view, but changes made to the underlying map still
        // show in it.
        return Collections.unmodifiableMap( m_parameters );
    }

    public String getQueryString()
    {
        // The string is rebuilt from the map on each call, not kept from the request. For example,
        // a value decoded to "Ann Bo" comes back as "Ann+Bo".
        return mapToQueryString( m_parameters );
    }

    // ------------------------------------------------------------------------------------------
    // Attributes
    // ------------------------------------------------------------------------------------------

    public Object getAttribute(String name)
    {
        synchronized( m_attributes )
        {
            return m_attributes.get( name );
        }
    }

    public Enumeration getAttributeNames()
    {
        synchronized( m_attributes )
        {
            // The lock covers only creating the enumeration, not walking it.
            return new CCLEnumerationWrapper( m_attributes.keySet() );
        }
    }

    /**
     * A null value removes the attribute, matching the servlet API rule for setAttribute.
     */
    public void setAttribute(String name, Object value)
    {
        // A null name is rejected before any other step, even when the call would only remove.
        if( name == null ) throw new IllegalArgumentException("Attribute name cannot be null");

        if( value == null )
        {
            removeAttribute( name );
            return;
        }
        synchronized( m_attributes )
        {
            m_attributes.put( name, value );
        }
    }

    public void removeAttribute(String name)
    {
        synchronized( m_attributes )
        {
            // Removing a name that is not present changes nothing.
            m_attributes.remove( name );
        }
    }

    // ------------------------------------------------------------------------------------------
    // Headers and cookies
    // ------------------------------------------------------------------------------------------

    /**
     * Adds every header of the message context; a null set adds nothing. A name that is already
     * there keeps its values and gets the new ones after them.
     */
    public void addInternetHeaders(InternetHeaders internetHeaders)
    {
        if( internetHeaders == null )
            return;
        Enumeration headers = internetHeaders.getAllHeaders();
        while( headers.hasMoreElements() )
        {
            Header header = (Header) headers.nextElement();
            // The lower-casing uses a fixed English locale, so "Cookie" and "COOKIE" share one
            // entry whatever the default locale.
            String sKey = header.getName().toLowerCase( Locale.ENGLISH );
            ArrayList values = (ArrayList) m_headers.get( sKey );
            if( values == null )
            {
                values = new ArrayList();
                m_headers.put( sKey, values );
                // The spelling seen first is kept for getHeaderNames; later spellings only add
                // values.
                m_headerNames.put( sKey, header.getName() );
            }
            // Values keep the order in which they were added, across repeated calls.
            values.add( header.getValue() );
        }
    }

    public String getHeader(String name)
    {
        // The lookup lower-cases the name, so a null name throws NullPointerException.
        ArrayList values = (ArrayList) m_headers.get( name.toLowerCase( Locale.ENGLISH ) );
        if( values == null || values.isEmpty() )
            return null;
        return (String) values.get( 0 );
    }

    public Enumeration getHeaders(String name)
    {
        ArrayList values = (ArrayList) m_headers.get( name.toLowerCase( Locale.ENGLISH ) );
        // An absent header gives an empty enumeration rather than null.
        return new CCLEnumerationWrapper( values != null ? values : new ArrayList() );
    }

    public Enumeration getHeaderNames()
    {
        // m_headerNames is a HashMap, so the names do not come in the order they were added.
        return new CCLEnumerationWrapper( m_headerNames.values() );
    }

    /**
     * -1 when the header is missing; a value that is not a number throws NumberFormatException.
     */
    public int getIntHeader(String name)
    {
        String sValue = getHeader( name );
        if( sValue == null )
            return -1;
        // Surrounding spaces are trimmed, so " 42 " reads as 42.
        return Integer.parseInt( sValue.trim() );
    }

    /**
     * -1 when the header is missing. The value is read in the RFC 1123, RFC 1036 or asctime
     * format; one that fits none throws IllegalArgumentException.
     */
    public long getDateHeader(String name)
    {
        String sValue = getHeader( name );
        if( sValue == null )
            return -1L;
        DateFormat[] formats = { DateUtils.rfc1123Format, DateUtils.rfc1036Format, DateUtils.asctimeFormat };
        for( int i = 0; i < formats.length; i++ )
        {
            // The DateUtils formats are shared and DateFormat is not thread-safe, so each one is
            // locked while it parses.
            synchronized( formats[i] )
            {
                try
                {
                    // The first format that parses the value wins; the result is milliseconds
                    // since the epoch.
                    return formats[i].parse( sValue.trim() ).getTime();
                }
                catch( java.text.ParseException pe )
                {
                    // try the next format
                }
            }
        }
        // Reached only after all three formats have failed.
        throw new IllegalArgumentException("Cannot read the date header " + name + ": " + sValue);
    }

    /**
     * null when the request has no Cookie header.
     */
    public Cookie[] getCookies()
    {
        // Only the first Cookie header is parsed; cookies in any later Cookie header are not
        // returned.
        String sCookieHeader = getHeader( "Cookie" );
        if( sCookieHeader == null )
            return null;
        return HeaderUtils.parseCookies( sCookieHeader );
    }

    // ------------------------------------------------------------------------------------------
    // Request data
    // ------------------------------------------------------------------------------------------

    public String getServerName()
    {
        return m_host;
    }

    public int getServerPort()
    {
        return m_port;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public String getScheme()
    {
        // The scheme is fixed; isSecure is not supported.
        return "http";
    }

    public String getContextPath()
    {
        return m_contextPath;
    }

    public String getRequestURI()
    {
        return m_requestURI;
    }

    public String getServletPath()
    {
        return m_servletPath;
    }

    public String getPathInfo()
    {
        return m_pathInfo;
    }

    public String getCharacterEncoding()
    {
        return m_characterEncoding;
    }

    public void setCharacterEncoding(String env)
    {
        m_characterEncoding = env;
    }

    public Locale getLocale()
    {
        // This is the JVM's default locale; no request header is consulted.
        return Locale.getDefault();
    }

    public Enumeration getLocales()
    {
        return new CCLEnumerationWrapper( Collections.singletonList( getLocale() ) );
    }

    public String getRealPath(String path)
    {
        return m_servletContext.getRealPath( path );
    }

    public RequestDispatcher getRequestDispatcher(String path)
    {
        return m_servletContext.getRequestDispatcher( path );
    }

    /**
     * There are no sessions outside a container.
     */
    public HttpSession getSession(boolean create)
    {
        // No session is returned, even when create is true.
        return null;
    }

    public HttpSession getSession()
    {
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Not supported outside a container
    // ------------------------------------------------------------------------------------------

    public boolean isSecure()
    {
        // Everything from here to the end throws, since no body, connection or security data
        // exists outside a container.
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getMethod()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public StringBuffer getRequestURL()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getPathTranslated()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public int getContentLength()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getContentType()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public ServletInputStream getInputStream()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public BufferedReader getReader()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getRemoteAddr()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getRemoteHost()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public int getRemotePort()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getLocalName()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getLocalAddr()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public int getLocalPort()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getAuthType()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getRemoteUser()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public boolean isUserInRole(String role)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public Principal getUserPrincipal()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public String getRequestedSessionId()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public boolean isRequestedSessionIdValid()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public boolean isRequestedSessionIdFromCookie()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public boolean isRequestedSessionIdFromURL()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }

    public boolean isRequestedSessionIdFromUrl()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneHttpServletRequest");
    }
}
