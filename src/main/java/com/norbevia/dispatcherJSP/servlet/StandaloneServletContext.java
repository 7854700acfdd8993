/*
 * ServletContext for running JSPs outside a container. It keeps an attribute map guarded by its
 * own lock, resolves real paths against a base directory and creates a new
 * StandaloneRequestDispatcher for each path. Most other ServletContext operations, including
 * logging and resource lookup, throw UnsupportedOperationException. After construction the context
 * reports servlet version 2.3.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLEnumerationWrapper;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.naming.directory.DirContext;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class StandaloneServletContext implements ServletContext
{    
    /**
     * Attribute store; every read and write locks the map itself.
     */
    private HashMap m_attributes = new HashMap();
    private String m_basePath = null;
    private String m_serverInfo = "unknown";
    private String m_servletContextName = "unknown";
    /**
     * These initial values are overwritten by the constructor, which sets 2.3.
     */
    private int m_majorVersion = 2;
    private int m_minorVersion = 2;
    private ServletConfig m_servletConfig = null;
    
    /**
     * basePath and servletConfig are required; a null serverInfo or context name keeps the
     * "unknown" default.
     */
    public StandaloneServletContext(String basePath, String serverInfo, String servletContextName, ServletConfig servletConfig)
    {
        if( basePath == null || servletConfig == null ) throw new IllegalArgumentException("Null parameter.");
        
        m_basePath = basePath;
        if( serverInfo != null )
            m_serverInfo = serverInfo;
        if( servletContextName != null )
            m_servletContextName = servletContextName;
        m_majorVersion = 2;
        m_minorVersion = 3;
        m_servletConfig = servletConfig;
    }
      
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
            return new CCLEnumerationWrapper( m_attributes.keySet() );
        }
    }

    public ServletContext getContext( String uri )
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    public String getInitParameter(String name)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    public Enumeration getInitParameterNames()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");        
    }

    public int getMajorVersion()
    {
        return m_majorVersion;
    }

    public int getMinorVersion()
    {
        return m_minorVersion;
    }

    /**
     * Takes the text after the last period and passes it to findMimeMapping, which always throws.
     * Any name with a nonempty extension therefore throws UnsupportedOperationException, while
     * null, no period or a trailing period return null. For example, "a.jsp" passes "jsp", and
     * "dir.v2/file" passes "v2/file" because the last period is in the directory part.
     */
    public String getMimeType( String file )
    {
        if( file == null )
        {
            return null;
        }
        int period = file.lastIndexOf( "." );
        if( period < 0 )
        {
            return null;
        }
        String extension = file.substring( period + 1 );
        if( extension.length() < 1 )
        {
            return null;
        }

        return findMimeMapping( extension );
    }

    public RequestDispatcher getNamedDispatcher( String name )
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext. Use getRequestDispatcher(null)");
    }

    /**
     * Resolves path against m_basePath and returns the absolute form; the file does not have to
     * exist. A relative base is resolved against the process working directory, and a null path
     * makes the File constructor throw NullPointerException.
     */
    public String getRealPath(String path)
    {      
        File file = new File( m_basePath, path );
        return file.getAbsolutePath();
    }

    /**
     * Each call builds a new dispatcher bound to this context and to the config given at
     * construction; a null path throws CCLRuntimeException.
     */
    public RequestDispatcher getRequestDispatcher(String path)
    {       
        if( path == null )
        {
            throw new CCLRuntimeException( "The 'JSP path' parameter must be specified." );
        }

        return new StandaloneRequestDispatcher( m_servletConfig, this, path );
    }

    public URL getResource(String path)
        throws MalformedURLException
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    public InputStream getResourceAsStream(String path)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    public Set getResourcePaths(String path)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    private Set getResourcePathsInternal(DirContext resources, String path)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    } 
   
    public String getServerInfo()
    {
        return m_serverInfo;
    }

    public Servlet getServlet(String name)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    public String getServletContextName()
    {
        return m_servletContextName;
    }

    public Enumeration getServletNames()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    public Enumeration getServlets()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletContext");
    }

    /**
     * Every log variant throws, so any log call made on this context fails at run time.
     */
    public void log(String message)
    {
        throw new UnsupportedOperationException("Need to hook this up to IPF logging");
    }

    private void internalLog(String message)
    {
        throw new UnsupportedOperationException("Need to hook this up to IPF logging");
    }
    
    public void log(Exception exception, String message)
    {
        throw new UnsupportedOperationException("Need to hook this up to IPF logging");
    }
    
    private void internalLog(Exception exception, String message)
    {
        throw new UnsupportedOperationException("Need to hook this up to IPF logging");
    }

    public void log(String message, Throwable throwable)
    {
        throw new UnsupportedOperationException("Need to hook this up to IPF logging");
    }
    
    private void internalLog(String message, Throwable throwable)
    {
        throw new UnsupportedOperationException("Need to hook this up to IPF logging");
    }
            
    public void removeAttribute(String name)
    {
        synchronized( m_attributes )
        {
            m_attributes.remove( name );
        }
    }

    /**
     * A null name throws. A null value removes the attribute, matching the servlet API rule for
     * setAttribute.
     */
    public void setAttribute(String name, Object value)
    {        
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

    /**
     * Empties the whole attribute map in one locked step; this method is not part of the
     * ServletContext interface.
     */
    public void clearAttributes()
    {
        synchronized( m_attributes )
        {
            m_attributes.clear();
        }
    }

    /**
     * Get the MIME type for the supplied extension.
     * Not supported yet; always throws.
     * @param extension  the extension for which to lookup the MIME type
     */
    public String findMimeMapping( String extension )
    {
        throw new UnsupportedOperationException("Need to return the MIME mapping for (" + extension + ")");
    }
  
}
