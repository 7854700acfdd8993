/*
 * Tests the JSP dispatcher driver by acting as its host: each request is a MessageContext carrying
 * form fields and headers, DispatcherJSPDriver.service runs it, and the test reads the status,
 * reply stream and response envelope back from the context's properties. A small IApplication
 * records its calls, can answer a request itself and chooses how page failures are handled. setUp
 * writes a webapp of page maps and an include file into one directory. Most tests share one
 * driver, and a test that needs different settings builds and disposes its own.
 */
package com.norbevia.dispatcherJSP.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;

import driverpages.blocking_jsp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Iterator;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Serves bus requests as the host does: a MessageContext handed to DispatcherJSPDriver.service,
 * the reply read from its properties. The pages are the precompiled classes in driverpages.
 */
public class DispatcherJSPDriverTest
{
    /**
     * Caps each test at sixty seconds, which matters most for the blocking-page test, whose wait
     * loop would otherwise spin forever if the page never ended.
     */
    @Rule
    public Timeout m_timeout = Timeout.seconds(60);

    /**
     * This directory must match the path that TestApplication.getPageMapPath builds, because the
     * driver gets the webapp from here and the master page map from the application.
     */
    private File m_webappDir = new File("target/driver-test").getAbsoluteFile();
    private TestApplication m_application = null;
    private DispatcherJSPDriver m_driver = null;

    @Before
    public void setUp() throws Exception
    {
        // Every file is rewritten before each test, so a page map edited by one test is back to
        // the "one" view for the next.
        m_webappDir.mkdirs();
        // The includer page pulls this file in, which gives the "file" part of its expected
        // output.
        write("inc.txt", "file");
        write("MasterPageMap.xml", "<masterPageMap><pageMaps>"
            + "<pageMap relativePath=\"PageMap.xml\"/></pageMaps></masterPageMap>");
        // The master map names PageMap.xml by a path relative to the webapp directory.
        write("PageMap.xml", pageMap("one"));
        m_application = new TestApplication();
        m_driver = newDriver();
    }

    @After
    public void tearDown()
    {
        // Only the shared driver is disposed here, so tests that build their own driver dispose it
        // themselves.
        m_driver.dispose();
    }

    @Test
    public void formFieldsAndCookieHeaderReachThePageAndItsCookieTheEnvelope() throws Exception
    {
        // The repeated name field checks that both values reach the page ("Ann Bo"), and the
        // header line supplies the cookie that the page prints as "user ann".
        MessageContext mc = service(m_driver, "pid=hello&name=Ann&name=Bo", "Cookie: user=ann");

        assertEquals("200", mc.getProperty("response.status_code"));
        // The reply stream carries the response headers, a blank line, then the page output, so
        // this compares the whole stream rather than just the body.
        assertEquals("Content-Type: text/html; charset=ISO-8859-1\r\n\r\nHello Ann Bo, user ann",
            reply(mc));
        // A cookie the page sets comes back as a setCookie element under setCookies in the
        // response envelope, not as a header in the reply stream.
        Element setCookie = ((BIBusEnvelope) mc.getProperty("response.envelope")).getEnvelope()
            .element("setCookies").element("setCookie");
        assertEquals("seen", setCookie.attributeValue("name"));
        assertEquals("1", setCookie.attributeValue("value"));
    }

    @Test
    public void anApplicationThatAnswersItselfRunsNoPage() throws Exception
    {
        // A non-null own reply makes processRequest write it and return false, so no page runs,
        // yet startRequest and endRequest are each counted once.
        m_application.m_sOwnReply = "answered by the application";

        MessageContext mc = service(m_driver, "pid=hello&name=Ann", null);

        assertEquals("answered by the application", body(mc));
        assertEquals(1, m_application.m_nStarted);
        assertEquals(1, m_application.m_nEnded);
    }

    @Test
    public void failuresGoAsTheApplicationDecides() throws Exception
    {
        // the error pid runs in place of the output so far, also for an unknown pid
        assertEquals("error page: page failed", body(service(m_driver, "pid=failing", null)));
        // An unknown pid also goes to the error page, whose output starts with the driver's
        // not-found message.
        assertTrue(body(service(m_driver, "pid=nosuch", null))
            .startsWith("error page: The specified page, 'nosuch'"));

        // With ERROR_HANDLED, the output the failing page wrote before it failed is kept and sent
        // as the reply.
        m_application.m_nErrorBehaviour = IApplication.ERROR_BEHAVIOUR_ERROR_HANDLED;
        assertEquals("partial", body(service(m_driver, "pid=failing", null)));

        // With CAUSE_FAULT, the failure leaves service as a CCLRuntimeException whose root is the
        // page's own exception.
        m_application.m_nErrorBehaviour = IApplication.ERROR_BEHAVIOUR_CAUSE_FAULT;
        try
        {
            service(m_driver, "pid=failing", null);
            fail("a page failure with CAUSE_FAULT must fail the request");
        }
        catch (CCLRuntimeException e)
        {
            assertEquals("page failed", e.getRootException().getMessage());
        }
    }

    @Test
    public void aPageIncludesAPidAndAFile() throws Exception
    {
        // The includer page wraps the "one" pid's output and the content of inc.txt between its
        // own text.
        assertEquals("before|one|file|after", body(service(m_driver, "pid=includer", null)));
    }

    @Test
    public void aPageLargerThanTheBuffersArrivesWholeAndInOrder() throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // This builds the 20000 lines "0\n" through "19999\n" that the big page is expected to
        // write, a size chosen to span many buffer fills.
        for (int i = 0; i < 20000; i++)
            sb.append(i + "\n");

        assertEquals(sb.toString(), body(service(m_driver, "pid=big", null)));
    }

    @Test
    public void aPageMapEditedWhileRunningServesTheNewView() throws Exception
    {
        // The static dynamic-reload setting is switched on through reflection only while this
        // test's driver is built, then put back so the other tests keep the original value.
        Field reload = ControlSettings.class.getDeclaredField("g_bPageMapDynamicReload");
        reload.setAccessible(true);
        boolean bReload = reload.getBoolean(null);
        reload.setBoolean(null, true);
        DispatcherJSPDriver driver = null;
        try
        {
            driver = newDriver();
        }
        finally
        {
            reload.setBoolean(null, bReload);
        }
        try
        {
            assertEquals("one", body(service(driver, "pid=edited", null)));
            File pageMap = write("PageMap.xml", pageMap("two"));
            // Moving the modification time five seconds ahead makes the edit visible even if the
            // rewrite lands within the same file-time tick as the first load.
            pageMap.setLastModified(pageMap.lastModified() + 5000);

            assertEquals("two", body(service(driver, "pid=edited", null)));
        }
        finally
        {
            driver.dispose();
        }
    }

    @Test
    public void cleanClosesTheResponseStreamAndDisposeClosesTheApplication() throws Exception
    {
        // The blocking page writes "x" and then waits on a latch, so clean is called while the
        // page is still running.
        MessageContext mc = service(m_driver, "pid=blocking", null);
        ((Cleanable) mc.getProperty("response.cleanable")).clean(mc);

        // the stream ends although the page still runs
        assertEquals("x", body(mc));
        // Releasing the latch lets the page finish. m_nEnded is volatile because endRequest runs
        // on the page's thread while this loop polls it.
        blocking_jsp.s_release.countDown();
        while (m_application.m_nEnded == 0)
            Thread.sleep(10);

        m_driver.dispose();
        assertTrue(m_application.m_bClosed);
    }

    @Test
    public void aFailedInitializeIsRetriedByTheNextRequestOnly() throws Exception
    {
        // The master page map is removed so initialize fails, and its bytes are kept so the catch
        // block can restore them before any request is served.
        File master = new File(m_webappDir, "MasterPageMap.xml");
        byte[] vMaster = Files.readAllBytes(master.toPath());
        master.delete();
        // This driver is constructed directly rather than through the factory, so the test
        // controls when initialize is called.
        DispatcherAlpDriver driver = new DispatcherAlpDriver(
            m_application, "localhost", 80, m_webappDir.getPath(), "test", "test");
        try
        {
            driver.initialize();
            fail("a missing master page map must fail initialize");
        }
        catch (CCLRuntimeException e)
        {
            Files.write(master.toPath(), vMaster);
        }
        // The page map load count after the failed initialize is the baseline. Two requests that
        // add only one load show that the first request retries initialization and the second does
        // not.
        int nLoads = m_application.m_nPageMapPaths;

        assertEquals("one", body(service(driver, "pid=one", null)));
        assertEquals("one", body(service(driver, "pid=one", null)));
        assertEquals(nLoads + 1, m_application.m_nPageMapPaths);
        driver.dispose();
    }

    private DispatcherJSPDriver newDriver() throws Exception
    {
        return DispatcherJSPDriver.getNewDispatcherDriver(
            m_application, "localhost", 80, m_webappDir.getPath(), "test", "test");
    }

    /**
     * The "edited" pid points at the view given by the caller, so rewriting the map swaps that one
     * page. The error pid uses the nested view tag with a class attribute, while the others use
     * the view attribute.
     */
    private static String pageMap(String sEditedView)
    {
        StringBuffer sb = new StringBuffer("<pageMap name=\"test\"><pages>");
        sb.append("<page id=\"edited\" view=\"/driverpages/" + sEditedView + ".jsp\"/>");
        String[] vPids = { "hello", "one", "includer", "big", "failing", "blocking" };
        for (int i = 0; i < vPids.length; i++)
            sb.append("<page id=\"" + vPids[i] + "\" view=\"/driverpages/" + vPids[i] + ".jsp\"/>");
        sb.append("<page id=\"error\"><view class=\"/driverpages/error.jsp\"/></page>");
        return sb.append("</pages></pageMap>").toString();
    }

    private File write(String sName, String sText) throws IOException
    {
        File file = new File(m_webappDir, sName);
        Files.write(file.toPath(), sText.getBytes("UTF-8"));
        return file;
    }

    private static MessageContext service(DispatcherJSPDriver driver, String sFields, String sHeaderLine)
        throws Exception
    {
        BIBusEnvelope requestEnvelope = new BIBusEnvelope();
        // Fields are split on "&" and then on "="; "pid=hello&name=Ann" gives two field elements,
        // and a value that contains "=" or "&" cannot be expressed here.
        String[] vFields = sFields.split("&");
        for (int i = 0; i < vFields.length; i++)
        {
            Element field = requestEnvelope.getFormFieldVars().addElement("field");
            field.addElement("name").setText(vFields[i].split("=")[0]);
            field.addElement("value").setText(vFields[i].split("=")[1]);
        }
        InternetHeaders headers = new InternetHeaders();
        if (sHeaderLine != null)
            headers.addHeaderLine(sHeaderLine);

        MessageContext mc = new MessageContext();
        mc.setProperty("request.envelope", requestEnvelope);
        mc.setProperty("request.headers", headers);
        // An empty response envelope is supplied because the driver writes cookies into it, as the
        // first test reads back.
        mc.setProperty("response.envelope", new BIBusEnvelope());
        driver.service(mc);
        return mc;
    }

    private static String reply(MessageContext mc) throws IOException
    {
        // Only the first attachment is read, to its end, in ISO-8859-1 so every byte maps to one
        // character.
        InputStream in = (InputStream) ((Iterator) mc.getProperty("response.attachments")).next();
        return new String(in.readAllBytes(), "ISO-8859-1");
    }

    private static String body(MessageContext mc) throws IOException
    {
        String sReply = reply(mc);
        // The body is everything after the first blank line, which ends the header block.
        return sReply.substring(sReply.indexOf("\r\n\r\n") + 4);
    }

    /**
     * The application: records its calls, can answer requests itself and decides on failures.
     */
    private static class TestApplication implements IApplication
    {
        /**
         * null lets the request go on to the page. Any other value becomes the application's own
         * reply.
         */
        String m_sOwnReply = null;
        int m_nErrorBehaviour = ERROR_BEHAVIOUR_INVOKE_ERROR_PID;
        int m_nStarted = 0;
        /**
         * volatile because the blocking-page test reads it from the test thread while the page
         * thread increments it.
         */
        volatile int m_nEnded = 0;
        boolean m_bClosed = false;
        int m_nPageMapPaths = 0;
        private boolean m_bInitialized = false;

        public void initialize(IPageManager pageManager)
        {
            m_bInitialized = true;
        }

        public boolean isInitialized()
        {
            return m_bInitialized;
        }

        public String getPageMapPath()
        {
            // Counts each time the driver asks for the page map path, which the retry test uses to
            // count page map loads.
            m_nPageMapPaths++;
            return new File("target/driver-test/MasterPageMap.xml").getAbsolutePath();
        }

        public void startRequest(HttpServletRequest request)
        {
            m_nStarted++;
        }

        public boolean processRequest(HttpServletRequest request, HttpServletResponse response)
        {
            // Returning true tells the driver to go on and run the page.
            if (m_sOwnReply == null)
                return true;
            try
            {
                response.getWriter().print(m_sOwnReply);
            }
            catch (IOException e)
            {
                // The interface method declares no IOException, so the failure is rethrown
                // unchecked.
                throw new CCLRuntimeException(e, "writing the application's own reply");
            }
            return false;
        }

        public void endRequest(HttpServletRequest request)
        {
            m_nEnded++;
        }

        public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request,
            HttpServletResponse response)
        {
            // The throwable is stored under the standard JSP exception attribute, where the error
            // page reads it to print "error page: page failed".
            request.setAttribute("javax.servlet.jsp.jspException", t);
            return m_nErrorBehaviour;
        }

        public String getErrorPageID(HttpServletRequest request)
        {
            // "error" is the pid that pageMap defines with the error view.
            return "error";
        }

        public void close()
        {
            m_bClosed = true;
        }
    }
}
