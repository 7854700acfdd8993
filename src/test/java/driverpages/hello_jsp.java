/*
 * Adds a "seen" cookie, then greets every value of the name parameter and ends with the value of
 * the first request cookie.
 */
package driverpages;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class hello_jsp extends DriverTestPage
{
  protected void render(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    response.addCookie(new Cookie("seen", "1"));
    String[] vNames = request.getParameterValues("name");
    out.print("Hello");
    // The request must carry at least one name parameter and one cookie, because neither array is
    // checked for null or emptiness.
    for (int i = 0; i < vNames.length; i++)
      out.print(" " + vNames[i]);
    out.print(", user " + request.getCookies()[0].getValue());
  }
}
