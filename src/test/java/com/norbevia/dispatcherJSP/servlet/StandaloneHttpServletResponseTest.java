/*
 * Tests the standalone response together with the buffered stream it writes into. Each test builds
 * a fresh pair, so no state leaks between tests. The tests check three things: how the header
 * block is formatted, how a thread waiting for the commit is woken, and how output written before
 * and after the commit reaches the stream's reading side. That reading side only reaches its end
 * once finishResponse has been called.
 */
package com.norbevia.dispatcherJSP.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

import org.junit.Test;

public class StandaloneHttpServletResponseTest
{
    /**
     * Both constructor arguments are null because these tests never touch the request-side objects
     * the response could be given.
     */
    private StandaloneHttpServletResponse m_response = new StandaloneHttpServletResponse(null, null);
    private BufferedIOResponseStream m_stream = new BufferedIOResponseStream(1000, m_response);

    {
        // Points the response at the stream's output side; JUnit runs this initializer for every
        // test instance, so each test reads only its own bytes.
        m_response.setStream(m_stream.getOutputStream());
    }

    /**
     * Reads until the stream reports -1, which in these tests only happens after finishResponse,
     * then decodes all bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1000];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) != -1)
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    @Test
    public void headerBlockStartsWithContentTypeAndEndsWithBlankLine()
    {
        // Content-Type is expected first in the block even though other headers are set later, and
        // the block ends with an empty CRLF line.
        m_response.setContentType("text/plain; charset=UTF-8");
        m_response.addHeader("X-Id", "1");
        // Header names are matched without regard to case: the second value is listed under the
        // first spelling, X-Id.
        m_response.addHeader("x-id", "2");
        m_response.sendRedirect("/next");
        // A date of 0 is expected in RFC 1123 form in GMT, so it prints as the epoch.
        m_response.setDateHeader("Expires", 0L);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m_response.writeHeaders(out);

        assertEquals("Content-Type: text/plain; charset=UTF-8\r\nX-Id: 1\r\nX-Id: 2\r\nLocation: /next\r\n"
                + "Expires: Thu, 01 Jan 1970 00:00:00 GMT\r\n\r\n",
                out.toString());
        assertEquals(302, m_response.getStatus());
    }

    @Test
    public void commitWakesTheWaitingThread() throws Exception
    {
        // Before any commit, a 20 ms wait times out and returns false.
        assertFalse(m_response.waitForCommit(20));
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(50);
                    m_response.commitResponse();
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        }.start();
        // A timeout of 0 is expected to wait until the other thread commits about 50 ms later, not
        // to return at once.
        assertTrue(m_response.waitForCommit(0));
    }

    @Test
    public void resetBufferDiscardsUncommittedOutputAndFailsOnceCommitted() throws Exception
    {
        PrintWriter writer = m_response.getWriter();
        writer.print("discarded");
        // Only uncommitted output is dropped: "discarded" disappears while the same writer keeps
        // working for "kept".
        m_response.resetBuffer();
        writer.print("kept");
        m_response.commitResponse();
        try
        {
            m_response.resetBuffer();
            fail("resetBuffer after commit");
        }
        catch (IllegalStateException expected)
        {
        }
        // Ends the response so that readAll sees end of stream; no content type was set, so the
        // expected header is the text/html ISO-8859-1 default.
        m_response.finishResponse();
        assertEquals("Content-Type: text/html; charset=ISO-8859-1\r\n\r\nkept", readAll(m_stream));
    }

    @Test
    public void bodyFollowsHeaderBlockThroughTheStreamThenEndOfStream() throws Exception
    {
        m_response.setContentType("text/plain; charset=UTF-8");
        // Ten bytes of buffer; the text below is 12 bytes in UTF-8, because the accented e takes
        // two.
        m_response.setBufferSize(10);
        PrintWriter writer = m_response.getWriter();
        writer.print("0123456789\u00e9");
        writer.flush();
        assertTrue(m_response.isCommitted());
        // The byte stream is used after the writer, and its byte must land after the writer's
        // text.
        m_response.getOutputStream().write('!');
        m_response.finishResponse();

        assertEquals("Content-Type: text/plain; charset=UTF-8\r\n\r\n0123456789\u00e9!", readAll(m_stream));
        // After the end has been reached once, a further read still returns -1.
        assertEquals(-1, m_stream.read());
    }
}
