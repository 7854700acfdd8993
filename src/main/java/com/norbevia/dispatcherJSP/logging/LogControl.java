/*
 * Sends dispatcher diagnostics to five trace categories, each with its own LogTypedLogger. Each
 * method builds its text only when its logger is enabled at INFO: the request envelope XML, the
 * servlet request text, a slice of a response buffer, or an exception chain. getInstance hands out
 * one shared instance, so all callers write through the same logger fields.
 */
package com.norbevia.dispatcherJSP.logging;

import com.norbevia.dispatcherJSP.util.WebUtil;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.dom4j.Element;

public class LogControl
{
  private static String CATEGORY_MESSAGECONTEXTLOGGER = "Trace.DISPATCHERJSP.MESSAGE_CONTEXT";
  private static String CATEGORY_SERVLETREQUESTLOGGER = "Trace.DISPATCHERJSP.REQUEST_RESPONSE";
  private static String CATEGORY_READBUFFER_RESPONSE = "Trace.DISPATCHERJSP.BUFFERIORESPONSE";
  private static String CATEGORY_EXCEPTIONS = "Trace.DISPATCHERJSP.EXCEPTIONS";
  private static String CATEGORY_REQUEST_EXECUTION = "Trace.DISPATCHERJSP.REQUESTEXECUTION";
  
  private LogTypedLogger m_messageContextLogger = LogTypedLogger.getLogger(CATEGORY_MESSAGECONTEXTLOGGER);
  private LogTypedLogger m_servletRequestLogger = LogTypedLogger.getLogger(CATEGORY_SERVLETREQUESTLOGGER);
  private LogTypedLogger m_responseBufferLogger = LogTypedLogger.getLogger(CATEGORY_READBUFFER_RESPONSE);
  private LogTypedLogger m_exceptionsLogger = LogTypedLogger.getLogger(CATEGORY_EXCEPTIONS);
  private LogTypedLogger m_requestExecutionLogger = LogTypedLogger.getLogger(CATEGORY_REQUEST_EXECUTION);

  /**
   * Created on the first getInstance call and reused afterwards; the private constructor keeps
   * other code from making more instances.
   */
  private static LogControl S_LOG_CONTROL = null;

  /**
   * Get an instance of this log control object.
   *
   * @return A new or existing log control object.
   */
  public static LogControl getInstance()
  {
    if (S_LOG_CONTROL == null)
    {
      S_LOG_CONTROL = new LogControl();
    }
    return S_LOG_CONTROL;
  }

  private LogControl()
  {
    
  }

  public final void logMessageContext(MessageContext context)
  {
    // The guard skips the envelope lookup and XML serialisation when this category is not enabled
    // at INFO.
    if(m_messageContextLogger.isEnabledFor(Level.INFO))
    {
      // Expects the context to carry the request envelope under the "request.envelope" property.
      BIBusEnvelope requestEnvelope = (BIBusEnvelope)context.getProperty("request.envelope");
      Element envelope = requestEnvelope.getEnvelope();
      m_messageContextLogger.log(Level.INFO, envelope.asXML());
    }
    
  }

  public final void logHttpServletRequest(HttpServletRequest request)
  {
    if(m_servletRequestLogger.isEnabledFor(Level.INFO))
    {
      String repr = WebUtil.requestToString(request);
      m_servletRequestLogger.log(Level.INFO, repr);
    }
  }

  public final void logResponseBufferRead(byte[] buffer, int startIndex, int length)
  {
    if(m_responseBufferLogger.isEnabledFor(Level.INFO))
    {
      // Decodes exactly length bytes from startIndex with the platform default charset; the range
      // must lie inside buffer or the String constructor throws IndexOutOfBoundsException.
      String str = new String(buffer, startIndex, length);
      m_responseBufferLogger.log(Level.INFO, str);
    }
  }

  public final void logException(Throwable th)
  {
    if(m_exceptionsLogger.isEnabledFor(Level.INFO))
    {
      StringBuffer st = new StringBuffer(1024);

      // Walks the cause chain, writing each throwable's message (appended as "null" when absent)
      // and then one stack frame per line, so a wrapper with one cause yields two blocks in a
      // single log entry.
      while(th != null)
      {
        st.append(th.getMessage());
        st.append("\n");
        StackTraceElement[] stack = th.getStackTrace();
        for(int i=0; i<stack.length; i++)
        {
          st.append(stack[i].toString());
          st.append("\n");
        }
        th = th.getCause();
      }
      m_exceptionsLogger.log(Level.INFO, st.toString());
    }
  }
}
