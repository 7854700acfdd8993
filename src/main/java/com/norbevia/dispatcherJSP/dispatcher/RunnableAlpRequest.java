/*
 * Runs one servlet-style request on its own thread, so the calling driver thread can wait for a
 * commit with a timeout. start names and launches the thread. run calls the driver's ALP service,
 * finishes the response and marks the end of the buffered stream, recording any failure for
 * getRunThrowable. close releases the response output stream through the driver. The failure field
 * is written by the worker thread and read by the caller after its commit wait.
 */
package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;

class RunnableAlpRequest implements Runnable
{
    /**
     * Supplies the ALP through its m_alp field and the stream closing that close uses; the
     * driver's m_alp must be set before run.
     */
    private final DispatcherAlpDriver m_dispatcherAlpDriver;

    protected StandaloneHttpServletRequest m_request = null;
    protected StandaloneHttpServletResponse m_response = null;
    protected BufferedIOResponseStream m_inputStream = null;
    protected String m_sParentThreadName = null;

    protected Throwable m_runThrowable = null;
    protected Thread m_requestThread = null;

    public RunnableAlpRequest(
            DispatcherAlpDriver dispatcherAlpDriver,
            StandaloneHttpServletRequest request,
            StandaloneHttpServletResponse response,
            BufferedIOResponseStream inputStream,
            String sParentThreadName)
    {
        m_dispatcherAlpDriver = dispatcherAlpDriver;
        init(
            request,
            response,
            inputStream,
            sParentThreadName);
    }

    private void init(
            StandaloneHttpServletRequest request,
            StandaloneHttpServletResponse response,
            BufferedIOResponseStream inputStream,
            String sParentThreadName)
    {
        // The parent thread name may be null, and start then falls back to a numbered name.
        if (   request == null
                || response == null
                || inputStream == null )
        {
            throw new CCLRuntimeException ("Null parameter.");
        }

        m_request = request;
        m_response = response;
        m_inputStream = inputStream;
        m_sParentThreadName = sParentThreadName;
    }

    public void start()
    {
        // The shared counter advances on every call, even when a parent name replaces this name;
        // for example, parent "main" yields "main-ALPDriver".
        String sNewThreadName = "ExecuteThread-" +DispatcherAlpDriver._threadID++;
        if (m_sParentThreadName != null)
            sNewThreadName = m_sParentThreadName + "-ALPDriver";

        // binds thread to runnable, thread is not active
        m_requestThread = new Thread(this, sNewThreadName);
        m_requestThread.start();
    }

    public void close()
    {
        m_dispatcherAlpDriver.closeResponseStream(m_response);
    }
    
    @Override
    public void run()
    {
        // Cleared first, so the caller reads null after a successful run.
        m_runThrowable = null;
        try
        {
            m_dispatcherAlpDriver.m_alp.service(m_request, m_response);

            m_response.finishResponse();
            // Marked after finishResponse, so readers get all the writer held before end of stream.
            m_inputStream.markEndOfReceiverStream();
        }
        catch(Throwable th)
        {
        	LogControl.getInstance().logException(th);

            Exception alpEx = new CCLRuntimeException(th,
                    "in standalone ALP driver thread");
            // Recorded rather than rethrown, because the driver thread reports the failure: it
            // reads getRunThrowable after waiting for the commit.
            m_runThrowable = alpEx;

            // Make sure that the stream is terminated
            // even if finish response failed.
            try
            {
                // Retried so that a reader blocked on the buffered stream still sees its end when
                // the ALP failed.
                m_response.finishResponse();
                m_inputStream.markEndOfReceiverStream();
            }
            catch(Exception e)
            {
                // if rethrown, swallows the original
                Exception alpEx1 = new CCLRuntimeException(e,
                        "recovering from ALP thread exception");
                // Only printed, so the recorded ALP failure stays the one that is reported.
                alpEx1.printStackTrace();
            }
            finally
            {
                // Close down stream on the way out
                m_inputStream.markEndOfReceiverStream();
            }

        }
    }

    public Throwable getRunThrowable()
    {
        return m_runThrowable;
    }

}
