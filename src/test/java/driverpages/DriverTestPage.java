/*
 * Base of the precompiled pages that DispatcherJSPDriverTest serves (page /driverpages/x.jsp is
 * class driverpages.x_jsp): like a translated JSP it writes through 'out' and releases its page
 * context at the end, which flushes the output to the response.
 */
package driverpages;

import com.norbevia.dispatcherJSP.jspc.JspcPageBase;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class DriverTestPage extends JspcPageBase
{
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    try
    {
      render(request, response);
    }
    finally
    {
      _jspxFactory.releasePageContext(pageContext);
    }
  }

  protected abstract void render(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;
}
