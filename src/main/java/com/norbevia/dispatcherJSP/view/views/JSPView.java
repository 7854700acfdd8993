/*
 * JSP-backed view: initialization requires a JSP source path and a ServletConfig from the runtime
 * parameters, and the ServletContext is optional. For each render, getContext looks up the
 * JspcPageBase for that path through JspcDispatcher, and doRender checks that context and
 * dispatches the page with the stored config, context, request and response. Checked dispatch
 * failures are wrapped with the JSP path and pid in the message.
 */
package com.norbevia.dispatcherJSP.view.views;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.jspc.JspcDispatcher;
import com.norbevia.dispatcherJSP.jspc.JspcPageBase;
import com.norbevia.dispatcherJSP.util.RuntimeInitializationParameters;
import com.norbevia.dispatcherJSP.view.AbstractView;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JSPView extends AbstractView
   {
   // Members
   //

   private String          m_jspPath                  = null;
   private ServletConfig   m_servletConfig            = null;
   private ServletContext  m_servletContext           = null;

   // Instance Methods
   //

   protected void doInitialize(RuntimeInitializationParameters parameters)
      {
      // Unlike the base initialize, a null parameters object is rejected here, and the exception
      // leaves the view uninitialized.
      if (parameters == null)
         throw new CCLRuntimeException("JSPView doInitialize: Expecting a 'JSP Parameter Arraylist'");

      m_jspPath = parameters.m_jspSourcePath;
      if (m_jspPath == null)
         throw new CCLRuntimeException("JSPView doInitialize: Expecting a non-null 'JSP Path'");
         
      // Both the path and the ServletConfig are required because doRender passes them to
      // JspcDispatcher.dispatch.
      m_servletConfig = parameters.m_servletConfig;
      if (m_servletConfig == null)
         throw new CCLRuntimeException("JSPView doInitialize: Expecting a non-null 'ServletConfig");
         
      m_servletContext = parameters.m_servletContext;  // may be null
      }

   

   /***********************************************************************************************
   ** render
   ***********************************************************************************************/
   protected void doRender(Object context, HttpServletRequest request, HttpServletResponse response, String pid)
      throws IOException
      {
      // A null response or pid makes the render return without output and without error; a null
      // request is still passed on.
      if (response == null || pid == null)
         {
         return;
         }
      
      // Fails with CCLRuntimeException before dispatch when the context is not a JspcPageBase.
      JspcPageBase jspcPage = getJspcPageBaseFromContext(context);
      
      try
         {
         JspcDispatcher.dispatch(jspcPage, m_servletConfig, m_servletContext, request, response, m_jspPath);
         }
      catch (RuntimeException rt)
         {
         throw rt;
         }
      catch (Exception e)
         {
         throw new CCLRuntimeException(e, "dispatching to jsp='" + m_jspPath + "', pid='" + pid + "'");
         }
  

      }

   protected Object getContext(HttpServletRequest request, HttpServletResponse response, String pid)
      {
      // Runs on every render, so the page object is looked up by path each time, not cached in
      // this view.
      return JspcDispatcher.getJspcPage(m_jspPath);
      }


   protected void commitResponse(Object context, HttpServletRequest request, HttpServletResponse response)
      {
      // Needs the same JspcPageBase context that getContext produces.
      JspcPageBase jspcPage = getJspcPageBaseFromContext(context);
      jspcPage.commitResponse();
      }


   private final JspcPageBase getJspcPageBaseFromContext(Object context)
      {
      CCLCheck.nonNull(context);
      
      JspcPageBase jspcPage = null;
      // Any other context type fails, and the message includes its toString.
      if (context instanceof JspcPageBase)
         {
         jspcPage = (JspcPageBase) context;
         }
      else
         {
         throw new CCLRuntimeException("JSPView requires JspcPageBase object as context, but recieved '" + context + "'");
         } 

      return jspcPage;
      }  
   
   
   // --------------------------------------------------
   // Accessors
   // 
   public final String getJSPPath()
      {
      return m_jspPath;
      }

   public final ServletConfig getServletConfig()
      {
      return m_servletConfig;
      }
      
   public final ServletContext getServletContext()
      {
      return m_servletContext;
      }
   }
