package com.norbevia.dispatcherJSP.util;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
* Represents all the runtime parameters retrieved/passed in when a servlet is intialized.
*
* Contains reference objects that points to the data you need.
*/
public class RuntimeInitializationParameters {
  /**
   * The path on the local file system of the base of JSP scripts being processed.
   */
  public String m_jspSourcePath = null;

  /**
   * Object representin dynamic ServletContext object
   */
  public ServletContext m_servletContext = null;

  /**
   * Object containing configuration information passed into the servlet by the servlet container
   */
  public ServletConfig m_servletConfig = null;

  /**
   * The nme of the class of the servlet.
   */
  public String m_className;

  /**
   * The page ID (pid) of the page that the view serves.
   */
  public String m_pid;
}
