/*
 * Adds to JspcPage the per-request state that generated page code uses: request, response, page
 * context, session, application, config and writer. prepForService_base fills these fields from a
 * new JspcFactoryImpl page context, and prepForService is an empty hook for subclasses. renderPage
 * then calls _jspService with the stored request and response. resetInstance_base puts every field
 * back to its initial value.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Base class that all JSPC-compiled JSPs extend.
 */
public class JspcPageBase extends JspcPage
{
  protected JspFactory _jspxFactory = null;
  protected PageContext pageContext = null;
  protected HttpSession session = null;
  protected ServletContext application = null;
  protected ServletConfig config = null;
  protected JspcWriterImpl out = null;
  protected JspcWriterImpl byteWriter = null;
  protected Object page = this;
  protected JspWriter _jspx_out = null;
  protected Throwable exception = null;
  protected boolean _bCloseOutputStreamOnExit = true;

  /**
   * Buffer size passed in when each page context is created.
   */
  public static final int BUFFER_SIZE = 16384;

  protected HttpServletRequest _request = null;
  protected HttpServletResponse _response = null;

  public JspcPageBase()
  {
  }

  /**
   * Restores exactly the field initializers, including page pointing back to this, so the instance
   * can be prepared again from a clean state.
   */
  public void resetInstance_base()
  {
    _jspxFactory = null;
    pageContext = null;
    session = null;
    application = null;
    config = null;
    out = null;
    byteWriter = null;
    page = this;
    _jspx_out = null;
    exception = null;
    _bCloseOutputStreamOnExit = true;
    _request = null;
    _response = null;
  }

  public void setRequestAndResponse(HttpServletRequest request,
                                    HttpServletResponse response)
  {
    _request = request;
    _response = response;
  }

  protected void prepForService_base(HttpServletRequest request,
                                     HttpServletResponse response,
                                     JspWriter out_param)
  {
    /**
     * HttpJspPage attributes:
     *    JspFactory _jspxFactory = null;
     *    ServletContext application;
     *    ServletConfig config;
     *    Object page = this;
     */

    _request = request;
    _response = response;

    boolean _bAutoFlush = true;
    _jspxFactory = new JspcFactoryImpl();

    // The context is created with '/alp/jsp/core/errorRedirect.jsp' as its error page, a session
    // required, a 16384 buffer and auto-flush on. Application, config and session are then read
    // back from it.
    pageContext = _jspxFactory.getPageContext(this,
                                              request,
                                              response,
                                              "/alp/jsp/core/errorRedirect.jsp",
                                              true,
                                              BUFFER_SIZE,
                                              _bAutoFlush);

    application = pageContext.getServletContext();
    config = pageContext.getServletConfig();
    session = pageContext.getSession();
    // Whether passed in or taken from the context, the writer is cast to JspcWriterImpl, so any
    // other JspWriter type fails here with ClassCastException. out, _jspx_out and byteWriter all
    // end up as the same object.
    if (out_param != null)
      out = (JspcWriterImpl) out_param;
    else
      out = (JspcWriterImpl) pageContext.getOut();

    _jspx_out = out;
    byteWriter = out;

    // Picks up an exception stored on the request under the standard JSP error attribute; it is
    // null when none is set.
    exception = (Throwable) request.getAttribute(PageContext.EXCEPTION);
  }

  /**
   * Needs the request and response stored by prepForService_base or setRequestAndResponse.
   * ServletException and IOException come out wrapped in RuntimeException with the same message.
   */
  public void renderPage()
  {
    try
    {
      _jspService(_request, _response);
    }
    catch (RuntimeException rt)
    {
      throw rt;
    }
    catch (ServletException se)
    {
      throw new RuntimeException(se.getMessage(), se);
    }
    catch (IOException io)
    {
      throw new RuntimeException(io.getMessage(), io);
    }
  }

  protected void prepForService(HttpServletRequest request,
                                HttpServletResponse response,
                                JspWriter out_param) {}

  /**
   * Works only when the response is a StandaloneHttpServletResponse; any other type fails with
   * ClassCastException.
   */
  public void commitResponse()
  {
    StandaloneHttpServletResponse sahr =
      (StandaloneHttpServletResponse) _response;
    try
    {
      sahr.commitResponse();
    }
    catch (IOException io)
    {
      throw new RuntimeException(io.getMessage(), io);
    }
  }
}
