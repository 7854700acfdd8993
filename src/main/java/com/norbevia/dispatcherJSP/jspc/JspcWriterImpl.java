/*
 * The JspWriter that JSPC pages write through as 'out'. It keeps no buffer of its own: every print,
 * println and write goes straight to the response's writer, and the response's stream does the
 * buffering and the commit. clear and clearBuffer discard output that is not yet committed through
 * the response's resetBuffer.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

public class JspcWriterImpl extends JspWriter
{
  private ServletResponse m_response = null;

  public JspcWriterImpl(ServletResponse response, int bufferSize, boolean autoFlush)
  {
    super(bufferSize, autoFlush);
    m_response = response;
  }

  /**
   * Asked of the response on every write, so a writer reseated by a forward is used at once.
   */
  private PrintWriter getResponseWriter() throws IOException
  {
    return m_response.getWriter();
  }

  public void write(char[] cbuf, int off, int len) throws IOException
  {
    getResponseWriter().write(cbuf, off, len);
  }

  public void newLine() throws IOException
  {
    getResponseWriter().println();
  }

  public void print(boolean b) throws IOException
  {
    getResponseWriter().print(b);
  }

  public void print(char c) throws IOException
  {
    getResponseWriter().print(c);
  }

  public void print(int i) throws IOException
  {
    getResponseWriter().print(i);
  }

  public void print(long l) throws IOException
  {
    getResponseWriter().print(l);
  }

  public void print(float f) throws IOException
  {
    getResponseWriter().print(f);
  }

  public void print(double d) throws IOException
  {
    getResponseWriter().print(d);
  }

  public void print(char[] s) throws IOException
  {
    getResponseWriter().print(s);
  }

  public void print(String s) throws IOException
  {
    getResponseWriter().print(s);
  }

  public void print(Object obj) throws IOException
  {
    getResponseWriter().print(obj);
  }

  public void println() throws IOException
  {
    getResponseWriter().println();
  }

  public void println(boolean x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(char x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(int x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(long x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(float x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(double x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(char[] x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(String x) throws IOException
  {
    getResponseWriter().println(x);
  }

  public void println(Object x) throws IOException
  {
    getResponseWriter().println(x);
  }

  /**
   * Throws once the response has committed, as the JSP API asks.
   */
  public void clear() throws IOException
  {
    if (m_response.isCommitted())
      throw new IOException("Cannot clear the output: the response has already been committed");
    m_response.resetBuffer();
  }

  /**
   * Committed output stays as it is.
   */
  public void clearBuffer() throws IOException
  {
    if (!m_response.isCommitted())
      m_response.resetBuffer();
  }

  /**
   * Flushes the response's writer and the stream under it, without committing the response.
   */
  public void flush() throws IOException
  {
    getResponseWriter().flush();
    if (m_response instanceof StandaloneHttpServletResponse)
    {
      OutputStream stream = ((StandaloneHttpServletResponse) m_response).getStream();
      if (stream != null)
        stream.flush();
    }
  }

  public void close() throws IOException
  {
    flush();
  }

  /**
   * The writer keeps no buffer of its own.
   */
  public int getRemaining()
  {
    return 0;
  }
}
