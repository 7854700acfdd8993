/*
 * Writes "before|", includes a page chosen by the query string, writes a bar, includes a static
 * file, then writes "|after".
 */
package driverpages;

import com.norbevia.dispatcherJSP.jspc.JspcIncludeResponseWrapper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class includer_jsp extends DriverTestPage
{
  protected void render(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    out.print("before|");
    // The wrapper is given this page's out, so the included page's output can be written in order
    // with the surrounding text.
    application.getRequestDispatcher("?pid=one")
      .include(request, new JspcIncludeResponseWrapper(response, out));
    out.print("|");
    // This include hands over the plain response, not a wrapper.
    application.getRequestDispatcher("/inc.txt").include(request, response);
    out.print("|after");
  }
}
