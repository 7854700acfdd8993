/*
 * Writes one character and commits it with flushBuffer, then holds the request thread until the
 * test counts down the latch.
 */
package driverpages;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Commits what it wrote, then waits until the test releases it.
 */
public class blocking_jsp extends DriverTestPage
{
  /**
   * Static with a count of 1: a single countDown releases the page, and any later request no
   * longer blocks, because the latch stays open.
   */
  public static final CountDownLatch s_release = new CountDownLatch(1);

  protected void render(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    out.print("x");
    response.flushBuffer();
    try
    {
      s_release.await();
    }
    catch (InterruptedException e)
    {
    }
  }
}
