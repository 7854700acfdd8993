/*
 * Base JspPage for generated pages. It holds the servlet config, context, page URL, URL root and
 * included flag that the dispatcher sets before rendering. The life-cycle and service methods are
 * empty and _jspService produces nothing, so all output comes from subclasses.
 */
package com.norbevia.dispatcherJSP.jspc;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspPage;

/**
 * Root page implementation for JSPC-compiled JSPs.
 */
public class JspcPage implements JspPage
{
  private ServletConfig _config = null;

  private ServletContext _context = null;
  private String _sPageURLRoot = null;
  private String _sPageURL = null;
  private boolean _bIsIncluded = false;

  public JspcPage()
  {
  }

  public long getVersion()
  {
    return 0;
  }

  public void jspInit()
  {
    // base method can do nothing
  }

  /**
   * Leaves the context null; dispatch uses the two-argument form so that it supplies one.
   */
  public void init(ServletConfig servletconfig)
  {
    init(servletconfig, null);
  }

  public void init(ServletConfig servletconfig, ServletContext context)
  {
    _config = servletconfig;
    _context = context;
  }

  public void setIsIncluded(boolean b)
  {
    _bIsIncluded = b;
  }

  @Override
  public ServletConfig getServletConfig()
  {
    return _config;
  }

  public ServletContext getServletContext()
  {
    return _context;
  }

  public void setPageURLRoot(String s)
  {
    _sPageURLRoot = s;
  }

  public String getPageURLRoot()
  {
    return _sPageURLRoot;
  }

  public void setPageURL(String s)
  {
    _sPageURL = s;
  }

  public String getPageURL()
  {
    return _sPageURL;
  }

  /**
   * Always returns null.
   */
  public String getServletInfo()
  {
    return null;
  }

  public void destroy() {}

  public void jspDestroy() {}

  public void service(ServletRequest request,
                      ServletResponse response) {}

  public void _jspService(HttpServletRequest request,
                          HttpServletResponse response)
    throws IOException, ServletException
  {
  }
}
