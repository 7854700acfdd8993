package com.norbevia.dispatcherJSP.api;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.dispatcher.DispatcherAlpDriver;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.pogo.pdk.MessageContext;

/**
 * A DispatcherJSPDriver provides access to DispatcherJSP functionality for
 * requests that are handed over as a MessageContext.
 */
public abstract class DispatcherJSPDriver {
  /**
   * Creates and initializes a new driver.
   * @param application The application instance to send
   * @return an initialized DispatcherJSPDriver
   */
	public static DispatcherJSPDriver getNewDispatcherDriver(IApplication application, String host, int port, String basePath, String serverInfo, String servletContextName) throws CCLException {
    // Never returned as null: every failure in construction or initialize leaves through the catch
    // below.
    DispatcherAlpDriver newDriver = null;
    
    // By default we return the Alp dispatcher driver
    try {
    	 newDriver = new DispatcherAlpDriver(application, host, port, basePath, serverInfo, servletContextName);
      newDriver.initialize();
    } catch (Throwable t) {
    	// Any Throwable, including Errors, is logged and then rethrown unchecked, so callers see a
    	// CCLRuntimeException rather than the declared CCLException.
    	LogControl.getInstance().logException(t);
      throw new CCLRuntimeException(t, "Error occured initiaizing dispathcerJSP");
    }
    
    return newDriver;
  }
		
  public abstract void service(MessageContext msgCtx);
  
  public abstract void dispose();
}
