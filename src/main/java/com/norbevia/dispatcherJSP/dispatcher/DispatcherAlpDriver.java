package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.DispatcherJSPDriver;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.control.DispatcherJSP;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletConfig;
import com.norbevia.dispatcherJSP.servlet.StandaloneServletContext;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;

import org.apache.soap.util.mime.MimeUtils;

public class DispatcherAlpDriver extends DispatcherJSPDriver
{

	public static final int RESPONSE_BUFFER_SIZE   = 16 * 1024;
	/**
	 * Both buffer settings are read once at class load, so later changes to the control settings
	 * do not affect running drivers.
	 */
	private static boolean  _bNeverTimeout         = ControlSettings.getBufferNeverTimeout();
	private static int      _bufferTimeout         = ControlSettings.getBufferTimeout();

	// The default used if we get zero or less.
	private static final int DEFAULT_WORKTHREADCOMMIT_TIMEOUT = 360000;

	/**
	 * Shared counter for worker thread names; it is incremented without synchronization, so
	 * concurrent requests may get the same number.
	 */
	public static int       _threadID              = 1;

	private static final String DEFAULT_PATH_INFO      = "";
	private static final String DEFAULT_PROTOCOL       = "HTTP/1.1";
	private static final String DEFAULT_SERVLET_PATH   = "notapplicable";

    protected String        m_host                 = null;
    protected int           m_port                 = 0;
    protected String        m_basePath             = null;
    protected String        m_serverInfo           = null;
    protected String        m_servletContextName   = null;

    private StandaloneServletConfig m_servletConfig      = null;
    private StandaloneServletContext m_servletContext     = null;
    private Throwable m_initializeThrowable = null;

	protected DispatcherJSP m_alp = null;
    protected IApplication  m_application          = null;

	/**
	 * Constructor takes the parameters required for the servlet configuration.
	 *
     * @param application The application served by the ALP.
     * @param host Value for getServerName and set for servlet Host header.
     * @param port Value for getServerPort and set for servlet Host header.
     * @param basePath Base path of the servlet context.
     * @param serverInfo Value for getServerInfo.
     * @param servletContextName Value for getServletContextName.
	 * @throws CCLException
	 */
	public DispatcherAlpDriver (
            IApplication application,
            String host,
            int port,
            String basePath,
            String serverInfo,
            String servletContextName)
		throws CCLException
	{
        // A port of zero is accepted; only negative ports and null strings or application are
        // rejected.
        if (  application == null
           || host == null
           || port < 0
           || basePath == null
           || serverInfo == null
           || servletContextName == null
           )
        {
            throw new CCLRuntimeException ("Invalid parameter to StandaloneAlpDriver.");
        }

        m_application = application;
        m_host = host;
        m_port = port;
        m_basePath = basePath;
        m_serverInfo = serverInfo;
        m_servletContextName = servletContextName;
	}

	/**
	 * Uses the servlet configuration passed in the construtor to configure the ALP.
	 */
	public void initialize()
	{
	    // A failure is remembered in m_initializeThrowable so serviceThreaded retries
	    // initialization on the next request.
	    try
	    {
	        m_servletConfig = new StandaloneServletConfig(
	                getServletName());
	        m_servletContext = new StandaloneServletContext(
	                m_basePath, m_serverInfo, m_servletContextName, m_servletConfig);
	        m_servletConfig.setServletContext(m_servletContext);

            m_alp = new DispatcherJSP();
            m_alp.initialize (m_application, m_servletConfig, m_servletContext);
	    }
	    catch (Throwable t)
	    {
	        m_initializeThrowable = t;
	        throw new CCLRuntimeException (t, "initializing StandaloneAlpDriver");
	    }
	    // Cleared only when every step succeeded, which stops later requests from re-initializing.
	    m_initializeThrowable = null;
	}

	/**
	 * Conducts the entry point Initialize and Service for the ALP when requested from the 
	 * Investment Exchange.
	 *
	 * @param requestObject the request message context.
	 */
	@Override
	public final void service(MessageContext requestObject)
	{
	    try
	    {
	        // ClassCastException is the only exception translated here; other failures already
	        // arrive wrapped by serviceThreaded.
	        serviceThreaded (requestObject);
	    }
	    catch (ClassCastException cce)
	    {
	        throw new CCLRuntimeException(cce,
	                "This implementation of AbstractStandaloneAlpDriver is expecting a MessageContext.");
	    }
	}

	/**
	 * Distructor
	 *
	 */
	@Override
	public void dispose()
	{
		// Safe to call more than once, since each field is only nulled after use.
		if ( m_alp != null )
		{
            m_alp.dispose();
			m_alp = null;
		}
		m_servletConfig = null;
		m_servletContext = null;
		m_application = null;
	}

	/**
	 * @return a request URI string (i.e. context + servlet + path info)
	 */
	public final String getRequestURI()
	{
		return "unsupported";
	}

	/**
	 * @return a context path of a request (i.e. context)
	 */
	public final String getContextPath()
	{
		return "unsupported";
	}

	/**
	 * Derived classes may override this
	 * @return the servlet name
	 */
	public String getServletName()
	{
		return "unsupported";
	}

	/**
	 * Call into the ALP and handle basic exceptions.
	 * Access the response.
	 * 
	 * @param msgContext a context wrapping the request in POGO format
	 */
	private void serviceThreaded (MessageContext msgContext)
	{
		// Logging happens before the null check, so a null context is still passed to the logger.
		LogControl.getInstance().logMessageContext(msgContext);

		// If something bad happened here the system wants to know
		// it so may be re-thrown.
		if(msgContext == null)
		{
			throw new CCLRuntimeException("Null parameter");
		}

		try
		{
		    if (m_initializeThrowable != null)
		    {
                // Retry of a failed initialize; if construction of DispatcherJSP itself failed,
                // m_alp is null and this throws, which is reported below.
                m_alp.initialize (m_application, m_servletConfig, m_servletContext);
                m_initializeThrowable = null;
		    }
		    
            MessageContextWrapper wrappedMsgCtx =
                new MessageContextWrapper(msgContext);
            Map parameterMap = wrappedMsgCtx.messageContextToParameterMap();

            StandaloneHttpServletRequest request =
                buildRequest(parameterMap);
            // The worker thread can reach the original message context through this request
            // attribute.
            request.setAttribute(
                    DispatcherJSP.ID_MSG_CONTEXT,
                    msgContext);

            InternetHeaders mailHeaders =
                (InternetHeaders)msgContext.getProperty(
                        "request.headers");
            request.addInternetHeaders(	mailHeaders);

			// Handle commit timeout logic
			long nTimeout = _bufferTimeout;
			if (_bufferTimeout <= 0 )
				nTimeout = DEFAULT_WORKTHREADCOMMIT_TIMEOUT;
			if (_bNeverTimeout)
				nTimeout = 0L;

            // Set up the streams
            StandaloneHttpServletResponse response = null;
            BufferedIOResponseStream inputStream = null;
            try
			{
		        // The response writes into the buffered stream, whose other end is later handed
		        // back to the caller as the attachment.
		        response = new StandaloneHttpServletResponse(request, null);
				inputStream = new BufferedIOResponseStream(nTimeout,response);
		        response.setStream( inputStream.getOutputStream() );
			}
			catch(Exception eStreams)
			{
				throw new CCLRuntimeException(eStreams,"setting up streams");
			}

			// Create, set name and start the worker thread
			Thread thrdCurrent = Thread.currentThread();
			String sThreadName = thrdCurrent.getName();
            // The worker runs the ALP while this thread only waits for the response to commit, so
            // headers and status can be returned before the body is complete.
            RunnableAlpRequest alpRequest = new CleanableAlpRequest(this, request, response, inputStream, sThreadName);
            // The host calls clean on it once it has read the reply.
            msgContext.setProperty("response.cleanable", alpRequest);
			alpRequest.start();
			long nTimeoutWaitStartMillis = System.currentTimeMillis();

			// Wait for the new thread to commit or timeout
			boolean bCommitted = false;
			try
			{
				// A false result means the wait ended without a commit; the status is still
				// reported but no attachment is set.
				bCommitted = response.waitForCommit(nTimeout);
			}
			catch(InterruptedException ie)
			{
				long nTimeoutWaitMillis = System.currentTimeMillis() - nTimeoutWaitStartMillis;
				throw new CCLRuntimeException("Timed out after waiting " + nTimeoutWaitMillis + " milliseconds work thread");
			}

			// Set status code.
			int responseStatus = response.getStatus();
			// The status is read after the wait, so it reflects whatever the worker had set by
			// commit or timeout.
			msgContext.setProperty(
					"response.status_code",
					Integer.toString(responseStatus));

            if (bCommitted)
            {
                ArrayList responseList = new ArrayList(1);
                // The buffered stream itself is returned so the caller can keep reading while the
                // worker finishes writing the body.
                responseList.add(inputStream);

				msgContext.setProperty(
                    "response.attachments",
					responseList.iterator());

                // Set a UID as the boundary
				msgContext.setProperty(
                    "response.boundary",
                    MimeUtils.getUniqueValue());

                // Cookies the page added before the commit go to the bus in the response envelope.
                Cookie[] cookies = response.getCookies();
                for (int i = 0; i < cookies.length; i++)
                    wrappedMsgCtx.addSetCookieServlet(cookies[i]);
            }

			// Propagate exceptions thrown while threading
			// the request.
			Throwable runThrowable = alpRequest.getRunThrowable();
			if (runThrowable != null)
				throw runThrowable;
		}
		// Consider the Throwable things to be thrown up at all cost.
		catch(Throwable t)
		{
    		LogControl.getInstance().logException(t);

			// Every failure, including the rethrown worker failure, leaves wrapped in a
			// CCLRuntimeException after logging.
			throw new CCLRuntimeException(t, "CMM request driver executing threaded request");
		}
	}

	/**
	 * Derived classes can override this method to construct additional variations on
	 * the request format.
	 * 
	 * @param parameterMap the request parameters
	 * @return the request built from the driver settings and the parameters
	 */
	protected StandaloneHttpServletRequest buildRequest(Map parameterMap)
	{
	    // Request URI and context path come from overridable getters so subclasses change them
	    // without overriding this method.
	    return new StandaloneHttpServletRequest(
	            	m_host,
                    m_port,
             		getRequestURI(),
             		getContextPath(),
                    m_basePath,
             		DEFAULT_SERVLET_PATH,
             		DEFAULT_PATH_INFO,
             		DEFAULT_PROTOCOL,
             		parameterMap,
             		m_servletConfig,
                    m_servletContext);
	}

	/**
	 * Null response or stream is ignored and close failures are only printed, so cleanup never
	 * throws.
	 */
	protected void closeResponseStream(StandaloneHttpServletResponse response)
	{
		if (response == null) return;

		OutputStream outputStream = response.getStream();

		if (outputStream == null) return;

		try
		{
			outputStream.close();
		}
		catch(Exception eas)
		{
			//swallow the closing exception
			eas.printStackTrace();
		}
	}
}
