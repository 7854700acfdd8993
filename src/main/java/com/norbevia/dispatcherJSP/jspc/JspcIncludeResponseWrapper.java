/*
 * Lets an included page write into the including page's output. getWriter returns one PrintWriter
 * over the given JspWriter, created once and shared by all calls. getOutputStream always throws
 * IllegalStateException, so included output must be written as characters.
 */
package com.norbevia.dispatcherJSP.jspc;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

/**
 * response wrapper for includes; writes go to the including page's JspWriter
 */
public class JspcIncludeResponseWrapper extends HttpServletResponseWrapper 
{
  PrintWriter m_printWriter;

  public JspcIncludeResponseWrapper(ServletResponse response, JspWriter jspWriter) 
  {
    super((HttpServletResponse)response);
    m_printWriter = new PrintWriter(jspWriter);
  }

  @Override
  public PrintWriter getWriter() 
    throws IOException 
  {
    return m_printWriter;
  }

  public ServletOutputStream getOutputStream() 
    throws IOException 
  {
    throw new IllegalStateException();
  }
}
