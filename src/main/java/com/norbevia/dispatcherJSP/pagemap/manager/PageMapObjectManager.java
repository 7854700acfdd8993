/*
 * Serves page lookups and JSP views by owning one MasterPageMap and one ViewManager built over it.
 * initialize must run first: it creates both once and loads the views, and getView, exists and
 * getPageInfo then delegate to them. When dynamic reload is on, reloadIfNecessary refreshes the
 * views only after the master map reports that it reloaded, and close drops both.
 */
package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.api.IPageInfo;
import com.norbevia.dispatcherJSP.api.IPageManager;
import com.norbevia.dispatcherJSP.view.views.JSPView;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class PageMapObjectManager implements IPageManager
{

    private MasterPageMap m_masterPageMap = null;
    private boolean m_dynamicPageMapReload = false;

    private ViewManager m_viewManager = null;

    public void initialize(String pageMapPath,
        boolean dynamicPageMapReload,
        ServletConfig servletConfig,
        ServletContext servletContext,
        String basePath)
    {
        if ((pageMapPath == null) || (servletConfig == null) || (servletContext == null)) {
            throw new CCLRuntimeException(
                "Null parameter passed to PageMapObjectManager initialize");
        }

        // Stored on every call, even though the map and views below are built only on the first
        // call.
        m_dynamicPageMapReload = dynamicPageMapReload;
        
        // load the page map
        try {
            // Because of the null check, repeat calls keep the existing map; any load failure is
            // rethrown with the path.
            if (m_masterPageMap == null) {
                m_masterPageMap = new MasterPageMap(pageMapPath,false,basePath);
            }
        }
        catch (Exception e){
            throw new CCLRuntimeException(e,"loading MasterPageMap file (" + pageMapPath + ")");
        }
        
        // create/load the view manager
        if (m_viewManager == null) {
            m_viewManager = new ViewManager(
                m_masterPageMap,
                dynamicPageMapReload,
                servletConfig,
                servletContext);
            // Views are loaded right after creation, so they are ready before the first getView.
            m_viewManager.load();
        }
    }

    public final JSPView getView(HttpServletRequest request, String pid) {
        if (m_viewManager == null) {
            throw new CCLRuntimeException("Attempting to use ViewManager when it has not yet been set");
        }

        return m_viewManager.getView(request, pid);
    }

    public final boolean exists(String pid) {
        if (m_masterPageMap == null) {
            return false;
        }
        return m_masterPageMap.exists(pid);
    }
    
    public void reloadIfNecessary(){
        
        // With dynamic reload off, file changes are never picked up after initialize.
        if (!m_dynamicPageMapReload){
            return;
        }

        try {
            boolean reloadedMaster = m_masterPageMap.reloadIfNecessary();
            
            // Views are rebuilt only when the master map actually reloaded.
            if (reloadedMaster){
                m_viewManager.forceReload();
            }
        }catch (Exception e) {
            // Errors are printed and swallowed, so the page map in use stays in place and callers
            // see no exception.
            System.out.println("Failed to reload page map");
            e.printStackTrace();
        }
    }
    /**
     * After close, getView throws and exists returns false until initialize runs again.
     */
    public void close() {
        m_masterPageMap = null;
        m_viewManager = null;
    }
    

    @Override
    public IPageInfo getPageInfo(String pid) {
        return m_masterPageMap.getPageMeta(pid);
    }

}
