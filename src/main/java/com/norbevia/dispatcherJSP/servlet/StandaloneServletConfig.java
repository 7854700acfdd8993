/*
 * Minimal ServletConfig for use outside a container. It supplies a servlet name and a context that
 * must be set before use, and rejects init-parameter lookups with UnsupportedOperationException.
 */
package com.norbevia.dispatcherJSP.servlet;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class StandaloneServletConfig implements ServletConfig
{
    protected ServletContext m_servletContext = null;  
    /**
     * Default name kept when the constructor receives null.
     */
    protected String m_servletName = "unknown";

    public StandaloneServletConfig(String servletName)
    {
        if( servletName != null )
            m_servletName = servletName;
    }

    public String getInitParameter(String name)
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletConfig");
    }

    public Enumeration getInitParameterNames()
    {
        throw new UnsupportedOperationException("This method is not supported by the ALP StandaloneServletConfig");
    } 
       
    /**
     * Null is rejected, so getServletContext never returns null once a context has been set.
     */
    public void setServletContext(ServletContext servletContext)
    {
        if( servletContext == null ) throw new IllegalArgumentException("Null parameter.");
        
        m_servletContext = servletContext;
    }
   
    public ServletContext getServletContext()
    {
        // Throws until setServletContext has been called.
        if( m_servletContext == null ) throw new IllegalArgumentException("ServletContext is not set. Use setServletContext() first.");
        
        return m_servletContext;
    }

    public String getServletName()
    {
        return m_servletName;
    }
}
