package com.norbevia.dispatcherJSP.control;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IApplication;
import com.norbevia.dispatcherJSP.control.settings.ControlSettings;
import com.norbevia.dispatcherJSP.jspc.JspcControl;
import com.norbevia.dispatcherJSP.logging.LogControl;
import com.norbevia.dispatcherJSP.pagemap.manager.PageMapObjectManager;
import com.norbevia.dispatcherJSP.view.views.JSPView;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DispatcherJSP {
  public static final String ID_REQUEST_COMPLETE = "alp.request.done";
  public static final String ID_MSG_CONTEXT = "bibus.context";
  public static final String ID_DISPATCHER_JSP = "DispatcherJSP";
  public static final String PARAM_PAGE_ID = "pid";
  
  private ServletContext m_servletContext = null;
  private String m_basePath = null;
  private IApplication m_application = null;
  private PageMapObjectManager m_pageMapObjectManager = null;
  private boolean m_initialized = false;
  
  private static ControlSettings g_controlSettings = new ControlSettings(); 
	  
  public DispatcherJSP()
  {

  }
  
  public synchronized void initialize(IApplication application, ServletConfig servletConfig, ServletContext servletContext) throws CCLException
  {
	  // All three arguments must be non-null. Fields are assigned only after this check, so a
	  // rejected call leaves the previous state untouched.
	  if(application == null || servletConfig == null || servletContext == null)
		  throw new CCLRuntimeException("Null parameter passed to Alp initialize");
    
	  m_application = application;
	  m_servletContext = servletContext;
	  
	  // Form the base path
	  m_basePath = m_servletContext.getRealPath("/");

	  // prepare the JSPCs
    if( !JspcControl.isInitialized() )
      JspcControl.initialize(m_basePath, ControlSettings.getExecuteDynamicJSPCs());

    // The page map manager is built before the application is initialized, because
    // recoverableInitialize passes it to IApplication.initialize.
    String pageMapPath = m_application.getPageMapPath();
    
    m_pageMapObjectManager = new PageMapObjectManager();
    m_pageMapObjectManager.initialize(pageMapPath, ControlSettings.getPageMapDynamicReload(), servletConfig, servletContext, this.m_basePath);
    
    try {
      // A failure here is logged, not thrown. m_initialized stays false, so service retries the
      // initialization on each request until one succeeds.
      recoverableInitialize();
    } catch (Exception e) {
      // A failed initialization is retried on the next call to service
      String s = "Failed to initialize ALP. Will try again on demand. Caught Exception.";
      LogControl.getInstance().logException(new CCLRuntimeException(e, s));
    }  
  }
  
  /** initializes the application if that has not been done yet */
	protected synchronized void recoverableInitialize() throws Exception {
    // Once this is set, later calls skip the application entirely. It is reset only by dispose.
    if (m_initialized) {
      return;                             // do nothing if already initialized
    }
    Throwable throwable = null;
    try {
      // if needs initializing
      if(!m_application.isInitialized()) {
        // An application that reports itself initialized is not initialized again, even if it is
        // shared by several dispatchers.
        m_application.initialize(m_pageMapObjectManager);
      }
    } catch (Throwable t) {
      throwable = t;
    } finally {
      if (throwable != null) {
        // Every Throwable, including Errors, is wrapped, so the caller never sees m_initialized
        // set after a failure.
        throw new CCLRuntimeException(throwable, "Initializing the application");
      }
    }
    m_initialized = true;
  }
  
	public void service(HttpServletRequest request, HttpServletResponse response)
  {
    // The pid stays "" until it is read from the request. A failure before that point reports an
    // empty pid and still counts as differing from the error page pid below.
    String pid = "";
    boolean bShowDebugPage = false;
    
    try 
    {     
    	// Failures here or in the reload happen before startRequest, yet endRequest in the finally
    	// block still runs for them.
    	LogControl.getInstance().logHttpServletRequest(request);
    	
    	// Store ourselves in the request so that calls into us can get the
    	// official facilities that way.
    	request.setAttribute(ID_DISPATCHER_JSP, this);
    	
    	// Check if we need to reload the page map.
    	m_pageMapObjectManager.reloadIfNecessary();
    	
      // Now hand the application a chance at the request. 
      // We have to make sure endRequest gets called after each call to startRequest!
    	m_application.startRequest(request);
     
      // if a previous initialization failed, redo it and if successful, continue
      // otherwise throw the remembered throwable
      if (!m_initialized) {
     		Throwable throwable = null;
     		try {
     			recoverableInitialize();
     		} catch (Throwable t) {
     			throwable = t;
     		}
     		// The flag is checked instead of throwable because recoverableInitialize can return
     		// normally when it is already initialized.
     		if (!m_initialized) {
     			throw new CCLRuntimeException(throwable,"attempting to recover from previous initialization failure. Requested pid (" + pid + ")");
     		}
     	}

      // First, hand the application a chance at the request. If it returns false, it has
      // completed (or processed) the request and we can just return.
      // A false result means the application has produced the response itself, so no page is
      // executed. endRequest still runs in the finally block.
      boolean applicationProcessedOk = m_application.processRequest(request, response);
      
      if(!applicationProcessedOk)
      	return;
      
      // If processRequest was Ok, execute the requested page.
      pid = request.getParameter( PARAM_PAGE_ID );

      if (pid == null) {
      //  There was no pid, so there is no page to execute
        throw new CCLRuntimeException("Attempting to execute a page with a null page id (pid)");
      }

      executePage(pid, request, response);
    } 
    catch (Throwable t) 
    {
      // If the application has an error page other than the current page,
      // let the application decide how the error is handled.
    	String appErrorPid = m_application.getErrorPageID(request);
      boolean handled = false;
      
      // The error page is not invoked for a failure in the error page itself, which prevents
      // endless recursion. A null pid from the request also skips this path.
      if( pid != null && appErrorPid != null && !pid.equals(appErrorPid)) 
      {
      	int processingCode = m_application.prepareForErrorPage(pid, t, request, response);
      	if(processingCode == IApplication.ERROR_BEHAVIOUR_INVOKE_ERROR_PID) 
      	{
      		// the error page can only be shown if nothing has been sent yet
      		if(!response.isCommitted())
      		{
      			// Output already buffered by the failed page is discarded so it is not mixed with
      			// the error page. A committed response cannot be reset, so the exception is
      			// rethrown instead.
      			response.resetBuffer();
      			// An exception thrown by the error page propagates out of the catch block
      			// unhandled, with the original t lost.
      			executePage(appErrorPid, request, response);
      			handled = true;
      		}
      	}
      	else if(processingCode == IApplication.ERROR_BEHAVIOUR_ERROR_HANDLED)
      	{
      		handled = true;
      	}
      } 

      if (!handled )
      {
        // Errors and checked exceptions are wrapped. RuntimeExceptions keep their original type.
        if(t instanceof RuntimeException)
          throw (RuntimeException) t;
        else
          throw new CCLRuntimeException(t, "Exception occured processing pid " + pid);
      }
      else
      {
      	LogControl.getInstance().logException(t);
      }
    } 
    finally 
    {
      if( null != m_application )
      {
        // Runs on every path, including early returns and rethrows, so each startRequest is paired
        // with an endRequest.
        m_application.endRequest(request);
      }
    }
  }
  
  public void executePage(String pid, HttpServletRequest request, HttpServletResponse response)
  {    
    try 
    {
      if ( null == pid ||
    	   null == request ||
    	   null == response )
      {
    	  throw new CCLRuntimeException("Null request, response, or page id");
      }
     
      // Get the view and execute it 
      executeView(request, response, pid);
    } 
    finally 
    {
      // The completion marker is set even when the view throws, whenever the pid is non-null.
      // After a successful error page it holds the error page pid.
      if (pid != null) 
        request.setAttribute(ID_REQUEST_COMPLETE, pid); 
    }
  }

  private void executeView(HttpServletRequest request, HttpServletResponse response, String pid) 
  {
	if( (null == request) || (null == response) )
        return;

    final JSPView view = getView(request, pid);
    // A missing view is not an error. The request simply ends with whatever the response already
    // holds.
    if (view == null) {               // that's all there is!
      return;
    }
  
    // dispatch to the view
    try {
     // RuntimeExceptions pass through unchanged so service can rethrow them as they are. Checked
     // exceptions are wrapped with the pid.
     view.render(request, response, pid);
    } 
    catch (RuntimeException rt) 
    {
      throw rt;
    } 
    catch (Exception t) 
    {
      throw new CCLRuntimeException(t,"dispatching to pid '" + pid + "', view '" + view);
    }
  }
  
	final JSPView  getView(HttpServletRequest request, String pid) 
  {
	if( m_pageMapObjectManager == null )
		throw new CCLRuntimeException("Attempting to get PageMapObjectManager when it has not yet been set");
	  
    return m_pageMapObjectManager.getView(request, pid);
  }
  
  private static void throwPageNotFoundException(HttpServletRequest request, HttpServletResponse response) throws CCLRuntimeException
  {
    String sContext = request.getContextPath();
    String sURI = request.getRequestURI();
    String sPID = request.getParameter(PARAM_PAGE_ID);
    
    throw new CCLRuntimeException("Specified PID could not be found in the pagemap. URI='" + sURI + "'  PID='" + sPID + "' Context Path='" + sContext + "'");
  }
  
  public final IApplication getApplication()
  {
    return m_application;
  }
  
  public final boolean isInitialized()
  {
	return this.m_initialized;
  }
  
  /**
   * After this call the application and page map manager are gone. service would then fail, and
   * initialize must run again before any further use.
   */
  public final void dispose()
  {
    if( null != m_application )
    {
      m_application.close();
    }
    m_application = null;
    
    if( null != m_pageMapObjectManager )
    {
    	m_pageMapObjectManager.close();
    	m_pageMapObjectManager = null;
    }

    m_servletContext = null;
    
    m_initialized = false;
  }
}
