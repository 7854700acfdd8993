/*
 * The page context that JspcFactoryImpl hands to JSPC pages. initialize keeps the page, request
 * and response and makes 'out' a JspcWriterImpl over the response; release flushes 'out' through
 * to the response stream and drops every reference. Page-scope attributes live in this context,
 * request and application scopes hand on to the request and the servlet context, and there is no
 * session scope outside a container. Forwarding, including and page-exception handling belong to
 * the dispatcher and throw UnsupportedOperationException here.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.ccl4j.util.CCLEnumerationWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * release clears every reference and the page map, which leaves the context ready for another
 * initialize.
 */
public class JspcPageContextImpl extends PageContext
{
  private JspFactory m_factory = null;
  private Servlet m_servlet = null;
  private ServletRequest m_request = null;
  private ServletResponse m_response = null;
  /**
   * A new writer is made on each initialize, bound to that request's response.
   */
  private JspcWriterImpl m_out = null;
  /**
   * Page scope lives only here. It is emptied on release, so no attribute carries over to the next
   * page.
   */
  private HashMap m_pageAttributes = new HashMap();

  public JspcPageContextImpl(JspFactory factory)
  {
    m_factory = factory;
  }

  public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
                         boolean needsSession, int bufferSize, boolean autoFlush)
  {
    m_servlet = servlet;
    m_request = request;
    m_response = response;
    // Of the arguments, only bufferSize and autoFlush reach the writer; errorPageURL and
    // needsSession are not stored.
    m_out = new JspcWriterImpl(response, bufferSize, autoFlush);
  }

  /**
   * Flushes 'out' through to the response stream, then forgets the request.
   */
  public void release()
  {
    try
    {
      // m_out is null when release runs before initialize or a second time; then there is nothing
      // to flush.
      if (m_out != null)
        m_out.flush();
    }
    catch (IOException io)
    {
      // The IOException is wrapped because release declares no checked exception.
      throw new CCLRuntimeException(io, "flushing the page output on release of the page context");
    }
    finally
    {
      // The finally block clears everything even when the flush throws.
      m_servlet = null;
      m_request = null;
      m_response = null;
      m_out = null;
      m_pageAttributes.clear();
    }
  }

  public JspWriter getOut()
  {
    return m_out;
  }

  public ServletConfig getServletConfig()
  {
    // The servlet comes from initialize; before initialize or after release m_servlet is null and
    // this throws NullPointerException.
    return m_servlet.getServletConfig();
  }

  public ServletContext getServletContext()
  {
    return getServletConfig().getServletContext();
  }

  /**
   * null: there are no sessions outside a container.
   */
  public HttpSession getSession()
  {
    // The cast requires an HttpServletRequest. StandaloneHttpServletRequest answers null to
    // getSession(false).
    return ((HttpServletRequest) m_request).getSession(false);
  }

  public ServletRequest getRequest()
  {
    return m_request;
  }

  public ServletResponse getResponse()
  {
    return m_response;
  }

  public Object getPage()
  {
    return m_servlet;
  }

  public Exception getException()
  {
    // Throwables that are not Exceptions, such as an Error, come back wrapped, with the original
    // as the cause.
    Object exception = m_request.getAttribute("javax.servlet.jsp.jspException");
    if (exception == null || exception instanceof Exception)
      return (Exception) exception;
    return new CCLRuntimeException((Throwable) exception, "error of the page");
  }

  // Attributes ---------------------------------------------------------------------------------

  public void setAttribute(String name, Object value)
  {
    setAttribute(name, value, PAGE_SCOPE);
  }

  /**
   * A null value removes the attribute.
   */
  public void setAttribute(String name, Object value, int scope)
  {
    // A null value goes to removeAttribute, which ignores session scope. So a null value in
    // session scope does nothing, while a non-null value there throws.
    if (value == null)
      removeAttribute(name, scope);
    else if (scope == PAGE_SCOPE)
      m_pageAttributes.put(name, value);
    else if (scope == REQUEST_SCOPE)
      m_request.setAttribute(name, value);
    else if (scope == APPLICATION_SCOPE)
      getServletContext().setAttribute(name, value);
    else
      throw new IllegalArgumentException("There is no session scope outside a container");
  }

  public Object getAttribute(String name)
  {
    return getAttribute(name, PAGE_SCOPE);
  }

  public Object getAttribute(String name, int scope)
  {
    // Session scope, and any other number, reads as absent.
    if (scope == PAGE_SCOPE)
      return m_pageAttributes.get(name);
    if (scope == REQUEST_SCOPE)
      return m_request.getAttribute(name);
    if (scope == APPLICATION_SCOPE)
      return getServletContext().getAttribute(name);
    return null;
  }

  /**
   * Looks in page, request and application scope, in that order.
   */
  public Object findAttribute(String name)
  {
    // The first scope that holds the name wins. For example, a name set in both request and
    // application scope gives the request value.
    int nScope = getAttributesScope(name);
    return nScope == 0 ? null : getAttribute(name, nScope);
  }

  public void removeAttribute(String name)
  {
    // This clears the name from every scope, not only page scope.
    removeAttribute(name, PAGE_SCOPE);
    removeAttribute(name, REQUEST_SCOPE);
    removeAttribute(name, APPLICATION_SCOPE);
  }

  public void removeAttribute(String name, int scope)
  {
    if (scope == PAGE_SCOPE)
      m_pageAttributes.remove(name);
    else if (scope == REQUEST_SCOPE)
      m_request.removeAttribute(name);
    else if (scope == APPLICATION_SCOPE)
      getServletContext().removeAttribute(name);
  }

  /**
   * 0 when no scope holds the name.
   */
  public int getAttributesScope(String name)
  {
    // 0 matches none of the PageContext scope constants, so callers can tell "not found" from a
    // scope.
    int[] scopes = { PAGE_SCOPE, REQUEST_SCOPE, APPLICATION_SCOPE };
    for (int i = 0; i < scopes.length; i++)
    {
      if (getAttribute(name, scopes[i]) != null)
        return scopes[i];
    }
    return 0;
  }

  public Enumeration getAttributeNamesInScope(int scope)
  {
    if (scope == PAGE_SCOPE)
      return new CCLEnumerationWrapper(m_pageAttributes.keySet());
    if (scope == REQUEST_SCOPE)
      return m_request.getAttributeNames();
    if (scope == APPLICATION_SCOPE)
      return getServletContext().getAttributeNames();
    // Session scope, and any other number, lists no names.
    return new CCLEnumerationWrapper(new ArrayList());
  }

  // Not supported ------------------------------------------------------------------------------

  public void forward(String relativeUrlPath)
  {
    // Forwarding, including and error handling are not done through the page context; every one of
    // these members throws.
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }

  public void include(String relativeUrlPath)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }

  public void include(String relativeUrlPath, boolean flush)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }

  public void handlePageException(Exception e)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }

  public void handlePageException(Throwable t)
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }

  public ExpressionEvaluator getExpressionEvaluator()
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }

  public VariableResolver getVariableResolver()
  {
    throw new UnsupportedOperationException("This method is not supported by the ALP JspcPageContextImpl");
  }
}
