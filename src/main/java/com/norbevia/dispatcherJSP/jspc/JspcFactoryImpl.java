/*
 * Supplies page contexts to JSPC pages. Each request for a context builds and initializes a new
 * JspcPageContextImpl tied to this factory, and releasing a context just calls its release method.
 * Checked failures while building a context become CCLRuntimeException.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * ALP implementation of JspFactory.
 */
public class JspcFactoryImpl extends JspFactory
{
  /**
   * Engine info that always reports specification version '1.0'.
   */
  static class ALPJspEngineInfo extends JspEngineInfo
  {
    static final String SpecificationVersion = "1.0";

    public String getSpecificationVersion()
    {
      return SpecificationVersion;
    }
  }

  /**
   * One engine-info object is shared by every factory instance.
   */
  static JspEngineInfo info = new ALPJspEngineInfo();

  @Override
  public PageContext getPageContext(Servlet jspcPage,
                                    ServletRequest request,
                                    ServletResponse response,
                                    String errorPageURL,
                                    boolean needsSession,
                                    int bufferSize,
                                    boolean autoflush)
  {
    PageContext ctxRet = null;
    try
    {
      ctxRet = internalGetPageContext(jspcPage, request, response, 
                                      errorPageURL, needsSession, 
                                      bufferSize, autoflush);
    }
    catch (Exception ex)
    {
      throw new CCLRuntimeException(ex, "JSPC Exception getting JSP page context");
    }
    return ctxRet;
  }

  /**
   * There is no pooling: every call creates a new context and initializes it with exactly the
   * arguments passed in.
   */
  protected PageContext internalGetPageContext(Servlet jspcPage,
                                               ServletRequest request,
                                               ServletResponse response,
                                               String errorPageURL,
                                               boolean needsSession,
                                               int bufferSize,
                                               boolean autoflush)
    throws Exception
  {
    JspcPageContextImpl jpci = new JspcPageContextImpl(this);

    jpci.initialize(jspcPage, 
                    request, 
                    response, 
                    errorPageURL, 
                    needsSession, 
                    bufferSize, 
                    autoflush);

    return jpci;
  }

  /**
   * A null context is ignored; any other context is released through its own release method.
   */
  public void releasePageContext(PageContext pc)
  {
    if (pc == null)
      return;
    internalReleasePageContext(pc);
  }

  private void internalReleasePageContext(PageContext pc)
  {
    pc.release();
  }

  public JspEngineInfo getEngineInfo()
  {
    return info;
  }
    
}
