/*
 * Checks two LogControl outputs by capturing a log4j category into a string buffer: a logged
 * request must mask the password parameter, and a logged exception must include the messages of
 * its causes. capture switches a category on at INFO and attaches a writer appender, and tearDown
 * undoes both so the category's configuration returns to what it was for later tests.
 */
package com.norbevia.dispatcherJSP.logging;

import static org.junit.Assert.*;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletConfig;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletContext;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Test;

public class LogControlTest
{
    private Logger m_logger = null;
    private WriterAppender m_appender = null;

    /** Turns the category on at INFO with an appender that writes to the returned buffer. */
    private StringWriter capture(String sCategory)
    {
        StringWriter writer = new StringWriter();
        m_appender = new WriterAppender(new SimpleLayout(), writer);
        m_logger = Logger.getLogger(sCategory);
        // The level is set explicitly so the category logs whatever the surrounding configuration
        // says.
        m_logger.setLevel(Level.INFO);
        m_logger.addAppender(m_appender);
        return writer;
    }

    @After
    public void tearDown()
    {
        m_logger.removeAppender(m_appender);
        // A null level makes the logger inherit from its parent again.
        m_logger.setLevel(null);
    }

    @Test
    public void requestIsLoggedWithThePasswordMasked()
    {
        StringWriter log = capture("Trace.DISPATCHERJSP.REQUEST_RESPONSE");
        StandaloneServletConfig config = new StandaloneServletConfig("test");
        StandaloneServletContext context = new StandaloneServletContext("target", "info", "ctx", config);
        config.setServletContext(context);
        Map<String, String[]> params = new HashMap<String, String[]>();
        params.put("pid", new String[] { "home" });
        params.put("password", new String[] { "s3cret" });
        // The request carries a password parameter alongside pid, so its value must not appear
        // anywhere in the log.
        StandaloneHttpServletRequest request = new StandaloneHttpServletRequest("localhost", 80, "/p/b",
            "/p", "target", "/b", null, "HTTP/1.1", params, config, context);

        LogControl.getInstance().logHttpServletRequest(request);

        assertTrue(log.toString(), log.toString().contains("password=xxx"));
        assertFalse(log.toString(), log.toString().contains("s3cret"));
    }

    @Test
    public void exceptionIsLoggedWithEveryCauseMessage()
    {
        StringWriter log = capture("Trace.DISPATCHERJSP.EXCEPTIONS");

        LogControl.getInstance().logException(new CCLRuntimeException(new IOException("disk full"), "serving home"));

        // (?s) lets "." match newlines. SimpleLayout writes "LEVEL - message", and the cause's
        // message must follow on a later line.
        assertTrue(log.toString(), log.toString().matches("(?s)INFO - serving home\n.*disk full\n.*"));
    }
}
