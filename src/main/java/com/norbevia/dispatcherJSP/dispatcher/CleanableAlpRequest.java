/*
 * Adds a clean hook to a threaded request: the driver stores it in the message context as
 * "response.cleanable", and the host calls clean once it has read the reply.
 */
package com.norbevia.dispatcherJSP.dispatcher;

import com.norbevia.dispatcherJSP.servlet.BufferedIOResponseStream;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletResponse;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;

class CleanableAlpRequest extends RunnableAlpRequest implements Cleanable
{

    public CleanableAlpRequest(
            DispatcherAlpDriver dispatcherAlpDriver,
            StandaloneHttpServletRequest request,
            StandaloneHttpServletResponse response,
            BufferedIOResponseStream inputStream,
            String sParentThreadName
            )
    {
        super(dispatcherAlpDriver, request, response, inputStream, sParentThreadName);
    }

    public void clean(MessageContext mc)
    {
        // Cleaning closes the response output stream through the driver, whatever context is
        // passed in.
        super.close();

    }

}
