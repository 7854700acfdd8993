package com.norbevia.dispatcherJSP.api;

/**
 * Manages page information stored in the page map.
 */
public interface IPageManager {
  /**
   * @param PID is the unique identifier of a page.
   * @return IPageInfo object associated with the page ID.  
   */
  public IPageInfo getPageInfo(String PID); 
}
