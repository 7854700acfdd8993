/*
 * Writes only the fixed text "two", so the output shows which page answered.
 */
package driverpages;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class two_jsp extends DriverTestPage
{
  protected void render(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    out.print("two");
  }
}
