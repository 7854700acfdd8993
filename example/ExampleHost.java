/*
 * The host's part for the example: it starts a DispatcherJSPDriver over the webapp folder given as
 * its argument and reads one bus request a line from standard input, URL-encoded form fields
 * optionally followed by TAB-separated request headers, for example
 * "pid=hello&name=Ann&name=Bo<TAB>Cookie: user=ann". For each it prints the status, the
 * attachment text, the cookies the response envelope received and "-- end", or "error: " and the
 * messages of the cause chain. It is also the application: processRequest hands the page's
 * <custom><title> to the page as request attribute "title", and failures run the "error" pid.
 */
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.api.IPageInfo;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.dispatcherJSP.util.WebUtil;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

/**
 * The driver hands the page manager in through initialize, and processRequest then looks up pages
 * through it. close drops the manager again, so isInitialized reports false both before initialize
 * and after close.
 */
public class ExampleHost implements IApplication
{
    /**
     * The absolute folder from main; getPageMapPath builds on it, so the page map path does not
     * depend on the working directory.
     */
    private String m_sWebappDir = null;
    /**
     * processRequest dereferences this field without a check, so it must have been set by
     * initialize before any request reaches the application.
     */
    private IPageManager m_pageManager = null;

    public ExampleHost(String sWebappDir)
    {
        m_sWebappDir = sWebappDir;
    }

    public static void main(String[] args) throws Exception
    {
        // With no argument, args[0] throws ArrayIndexOutOfBoundsException before any driver is
        // made.
        String sWebappDir = new File(args[0]).getAbsolutePath();
        // The same absolute folder goes both to this application, for the page map, and to the
        // driver.
        DispatcherJSPDriver driver = DispatcherJSPDriver.getNewDispatcherDriver(
            new ExampleHost(sWebappDir), "localhost", 80, sWebappDir, "ExampleHost", "example");
        // Input and output are both UTF-8, and the print stream flushes itself, so each reply
        // shows as soon as it is printed.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        String sLine = null;
        // One request per line until end of input; dispose is only reached when the input ends
        // without an exception escaping.
        while ((sLine = in.readLine()) != null)
        {
            // This call sits outside the try, so a failure here is not printed as "error:" but
            // ends main.
            MessageContext mc = buildMessageContext(sLine);
            try
            {
                driver.service(mc);
                printReply(mc, out);
            }
            catch (RuntimeException e)
            {
                // The chain is joined with ": " between messages. For example, a RuntimeException
                // "a" caused by an IOException "b" prints "error: a: b", and a null message prints
                // as "null".
                StringBuffer sb = new StringBuffer("error: ");
                for (Throwable t = e; t != null; t = t.getCause())
                    sb.append(t == e ? "" : ": ").append(t.getMessage());
                out.println(sb);
            }
            // The reply has been read: the driver may close the response stream.
            Cleanable cleanable = (Cleanable) mc.getProperty("response.cleanable");
            // This runs after both the reply path and the error path; a context without a
            // cleanable needs nothing done.
            if (cleanable != null)
                cleanable.clean(mc);
        }
        driver.dispose();
    }

    private static MessageContext buildMessageContext(String sLine) throws Exception
    {
        // The first part is always the form data. Each later TAB-separated part is one header
        // line. For example, "pid=x" alone gives one part and no headers.
        String[] vParts = sLine.split("\t");
        BIBusEnvelope requestEnvelope = new BIBusEnvelope();
        // The map is read below as name to String array.
        Map fields = WebUtil.queryStringToMap(vParts[0]);
        for (Iterator iter = fields.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String[] vValues = (String[]) entry.getValue();
            for (int i = 0; i < vValues.length; i++)
            {
                // Each value gets its own formFieldVar element, so "name=Ann&name=Bo" gives two
                // elements named name, in value order.
                Element field = requestEnvelope.getFormFieldVars().addElement("formFieldVar");
                field.addElement("name").setText((String) entry.getKey());
                field.addElement("value").setText(vValues[i]);
            }
        }
        // Each part must be a complete "Name: value" line for addHeaderLine.
        InternetHeaders headers = new InternetHeaders();
        for (int i = 1; i < vParts.length; i++)
            headers.addHeaderLine(vParts[i]);

        // The driver reads the request through these properties. printReply reads this same
        // response envelope back for its setCookies.
        MessageContext mc = new MessageContext();
        mc.setProperty("request.envelope", requestEnvelope);
        mc.setProperty("request.headers", headers);
        mc.setProperty("response.envelope", new BIBusEnvelope());
        return mc;
    }

    private static void printReply(MessageContext mc, PrintStream out) throws Exception
    {
        // The status code is printed as stored; a missing one prints "status: null".
        out.println("status: " + mc.getProperty("response.status_code"));
        // Only the first attachment is read, and its bytes are decoded as UTF-8.
        Iterator attachments = (Iterator) mc.getProperty("response.attachments");
        if (attachments != null)
        {
            String sText = new String(((InputStream) attachments.next()).readAllBytes(), "UTF-8");
            // A newline is added when the text lacks one, so "-- end" always starts its own line.
            out.print(sText.endsWith("\n") ? sText : sText + "\n");
        }
        BIBusEnvelope responseEnvelope = (BIBusEnvelope) mc.getProperty("response.envelope");
        // setCookies is looked for only as a direct child of the envelope element. Each setCookie
        // prints as, for example, "cookie: user=ann".
        Element setCookies = responseEnvelope.getEnvelope().element("setCookies");
        if (setCookies != null)
        {
            for (Iterator iter = setCookies.elements("setCookie").iterator(); iter.hasNext();)
            {
                Element setCookie = (Element) iter.next();
                out.println("cookie: " + setCookie.attributeValue("name") + "="
                    + setCookie.attributeValue("value"));
            }
        }
        out.println("-- end");
    }

    public void initialize(IPageManager pageManager)
    {
        m_pageManager = pageManager;
    }

    public boolean isInitialized()
    {
        return m_pageManager != null;
    }

    public String getPageMapPath()
    {
        // For example, a webapp folder "/srv/app" gives "/srv/app/pagemap/MasterPageMap.xml".
        return m_sWebappDir + "/pagemap/MasterPageMap.xml";
    }

    public void startRequest(HttpServletRequest request)
    {
    }

    public boolean processRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // A missing pid parameter or an unknown page gives a null page info, and then no title is
        // set. The method answers true in every case.
        IPageInfo pageInfo = m_pageManager.getPageInfo(request.getParameter("pid"));
        if (pageInfo != null && pageInfo.getCustomData() != null)
            request.setAttribute("title", pageInfo.getCustomData().elementText("title"));
        return true;
    }

    public void endRequest(HttpServletRequest request)
    {
    }

    public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request,
        HttpServletResponse response)
    {
        // This is the attribute name JspcPageContextImpl.getException reads, so the error page can
        // reach the failure.
        request.setAttribute("javax.servlet.jsp.jspException", t);
        return ERROR_BEHAVIOUR_INVOKE_ERROR_PID;
    }

    public String getErrorPageID(HttpServletRequest request)
    {
        // The same pid is used whatever the request.
        return "error";
    }

    public void close()
    {
        m_pageManager = null;
    }
}
