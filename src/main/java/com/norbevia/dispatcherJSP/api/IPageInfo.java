package com.norbevia.dispatcherJSP.api;

import org.dom4j.Element;

/**
 * An interface to page information stored in a PageMap file
 */
public interface IPageInfo {
  /**
   * Returns the PID of the page.
   * @return null if no PID is associated with this page
   */
  public String getPID(); 

  /**
   * @return the XML Element from the dispatcherJSP namespace that is
   * the custom data. Null if none is provided. 
   */
  public Element getCustomData();
}
