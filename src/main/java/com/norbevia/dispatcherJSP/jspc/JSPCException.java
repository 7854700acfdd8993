/*
 * Checked ServletException subtype for JSPC errors; its three constructors take a reason, a cause,
 * or both.
 */
package com.norbevia.dispatcherJSP.jspc;

import javax.servlet.ServletException;

public class JSPCException extends ServletException
{
  public JSPCException(String reason)
  {
    super(reason);
  }

  public JSPCException(String reason, Throwable exception)
  {
    super(reason, exception);
  }

  public JSPCException(Throwable exception)
  {
    super(exception);
  }
}
