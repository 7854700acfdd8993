package com.norbevia.dispatcherJSP.api;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Represents an application that can make use of the 
 * DispatcherJSP.
 * 
 */
public interface IApplication {  
	  /**
	   * The dispatcher compares the value from prepareForErrorPage against these with ==. Any
	   * other return value is treated like ERROR_BEHAVIOUR_CAUSE_FAULT, and the exception is
	   * rethrown.
	   */
	  public static final int ERROR_BEHAVIOUR_INVOKE_ERROR_PID = 1;
	  /**
	   * With this code the dispatcher only logs the exception and returns. Whatever the
	   * application already wrote to the response stays as the reply.
	   */
	  public static final int ERROR_BEHAVIOUR_ERROR_HANDLED = 2;
	  /**
	   * Runtime exceptions are rethrown as they are. Other Throwables are wrapped in a
	   * CCLRuntimeException that names the pid.
	   */
	  public static final int ERROR_BEHAVIOUR_CAUSE_FAULT = 3;
	    
 /**
  * Initializes the application. Called to provide an opportunity to
  * initialize state information used by the application.
  * @param pageManager provides access to the page information for all pages
  * available within the application.
    @throws CCLException if any error occurs during initialization.
 */
 public void initialize(IPageManager pageManager) throws CCLException;

 /**
  * @return boolean indicating whether the application has been initialized
  */
 public boolean isInitialized();
  
 /**
  * @return the path to the page map that configures this application.
  */
 public String getPageMapPath();
 
 /**
  * Informs the application that a new HttpServletRequest is starting. The application can
  * perform any setup needed for the new request.
  */
 public void startRequest(HttpServletRequest request);
 
 /**
  * Processes a request before any view code is run
  * for the request. It is typical for an application to perform request
  * specific processing such as authentication here rather than in the
  * <code>startRequest</code> method since this method is called within
  * an exception hadling block which is not the case for startRequest.
  * @param request 
  * @param response
  * @return boolean indicating if the requested page should be executed.
  * If this is false, processing of the view is not done.
  */			
  public boolean processRequest(HttpServletRequest request, HttpServletResponse response) throws CCLException;
 
 /**
  * Informs the application that the current HttpServletRequest is done.
  * The application should clean up state which is specific to this request.
  */
 public void endRequest(HttpServletRequest request);
 
 /**
  * Called to allow the application a chance at the request when an exception is caught processing an
  * application/view request.
  * @param pid is the pid where the error occurred.
  * @param t the thrown exception.
  * @return one of the constants ERROR_BEHAVIOUR_INVOKE_ERROR_PID, ERROR_BEHAVIOUR_ERROR_HANDLED, or 
  * ERROR_BEHAVIOUR_CAUSE_FAULT to indicate what the dispatcher should do with the exception/handling.
  * INVOKE_ERROR_PID means that the pid returned by getErrorPageID should be executed to handle the error.
  * ERROR_HANDLED means that the exception has been handled so the dispatcher can just return
  * CAUSE_FAULT indicates that the dispatcher should rethrow the exception.
  */
 public int prepareForErrorPage(String pid, Throwable t, HttpServletRequest request, HttpServletResponse response);
 
 /**
  * Returns the pid of the error page that the dispatcher invokes when the application returns
  * ERROR_BEHAVIOUR_INVOKE_ERROR_PID from method prepareForErrorPage.
  * @param request
  * @return null if there is no error page and dispatcher should just rethrow the exception.
  * @throws CCLRuntimeException if the application can't return an approriate pid to call
  */
 public String getErrorPageID(HttpServletRequest request) throws CCLRuntimeException;

 /**
  * Closes any resources held by the application.
  */
 public void close();
 
}
