/*
 * Base for views that render a response for a pid: initialize copies setup values and calls the
 * doInitialize hook, then render fetches a context through getContext and hands it to the abstract
 * doRender. Checked exceptions from either step are wrapped in CCLRuntimeException, and runtime
 * exceptions pass through unchanged. Subclasses supply the context and the rendering, and may
 * validate their parameters in doInitialize.
 */
package com.norbevia.dispatcherJSP.view;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.util.RuntimeInitializationParameters;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractView
   {
   // Fields
   //
   protected String        m_className                = null;
   /**
    * Set at the end of initialize, after the hook has run.
    */
   protected String        m_classPath                = null;
   protected String        m_pid                      = null;

   // Instance Methods
   //

   public void initialize(
                          RuntimeInitializationParameters parameters
                         )
      {
      // A null parameters object is accepted here and leaves the fields null; a subclass hook may
      // still reject it.
      if (parameters != null)
         {
         m_className = parameters.m_className;
         m_pid = parameters.m_pid;
         }

      // When the hook runs, m_className and m_pid are already set but m_classPath is still unset.
      doInitialize(parameters);

      if (parameters != null)
         {
         // Filled from parameters.m_className as well.
         m_classPath = parameters.m_className;
         }

      }

   protected void doInitialize(RuntimeInitializationParameters parameters)
      {
      // No-Op
      }


   /***********************************************************************************************
   ** render
   ***********************************************************************************************/
   public void render(HttpServletRequest request, HttpServletResponse response, String pid)
      {
      Object context = null;
      try
         {
         // The default getContext returns null, so doRender receives null unless a subclass
         // overrides it.
         context = getContext(request, response, pid);
         }
      catch (RuntimeException rt)
         {
         // Rethrown without wrapping, so runtime exceptions keep their original type.
         throw rt;
         }
      catch (Exception e)
         {
         throw new CCLRuntimeException(e, "Obtaining view context");
         }

      try
         {
         doRender(context, request, response, pid);
         }
      catch (RuntimeException rt)
         {
         throw rt;
         }
      catch (Exception e)
         {
         // The message carries the view class name and the pid for diagnosis.
         throw new CCLRuntimeException(e, "calling doRender method of the view class '" + 
                                       m_className + "' for pid '" + pid + "'");
         }
      }

   /***********************************************************************************************
   ** doRender
   ***********************************************************************************************/
   protected abstract void doRender(Object context, HttpServletRequest request, HttpServletResponse response, String pid)
         throws IOException;

   protected Object getContext(HttpServletRequest request, HttpServletResponse response, String pid)
      {
      return null;
      }

   /**
    * A null header leaves the response content type unchanged; the context argument is not used
    * here.
    */
   protected void setResponseContentType(Object context, HttpServletResponse response, String sHeader)
      {
      if (sHeader != null)
         {
         response.setContentType(sHeader);
         }
      }

   public String toString()
      {
      // Prints the class name followed by m_classPath in parentheses.
      return m_className + " - (" + m_classPath + ")";
      }
   }
