/*
 * Prints the numbers 0 to 19999, one per line: 108890 bytes in all, for tests that need a large
 * body.
 */
package driverpages;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class big_jsp extends DriverTestPage
{
  protected void render(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    for (int i = 0; i < 20000; i++)
      out.print(i + "\n");
  }
}
