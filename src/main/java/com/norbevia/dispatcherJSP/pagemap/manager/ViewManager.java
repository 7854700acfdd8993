/*
 * Supplies the JSPView for each page of the master page map. createInstance and getObjectCount
 * override hooks of AbstractPageObjectManager, and getView fetches through its getPageObject and
 * casts the result to JSPView. Each view is initialized with the servlet config and context stored
 * here, its JSP source path and its page ID.
 */
package com.norbevia.dispatcherJSP.pagemap.manager;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.PageMeta;
import com.norbevia.dispatcherJSP.pagemap.meta.tags.ViewMeta;
import com.norbevia.dispatcherJSP.util.RuntimeInitializationParameters;
import com.norbevia.dispatcherJSP.view.views.JSPView;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class ViewManager extends AbstractPageObjectManager
{
    public static final String JSP_EXTENSION=".jsp";
    public static final String JSP_EXTENSION_UPPER=".JSP";

    private ServletConfig _servletConfig = null;
    private ServletContext _servletContext = null;

    protected ViewManager(MasterPageMap masterPageMap,
        boolean dynamicPageMapReload,
        ServletConfig servletConfig,
        ServletContext servletContext)
    {
        super(masterPageMap,dynamicPageMapReload);
        // Both are required because every JSPView built in createInstance is initialized with
        // them.
        if ((servletConfig == null) || (servletContext == null)) {
            throw new CCLRuntimeException(
                "Missing parameters required by the JSPView class.");
        }

        _servletConfig = servletConfig;
        _servletContext = servletContext;
    }

    @Override
    protected int getObjectCount() {
        // Taken from the view count summed over all loaded pages.
        return getMasterPageMap().getViewCount();
    }

    public JSPView getView(HttpServletRequest request, String pid) {
        // The cast holds because createInstance only produces JSPView objects or null.
        return (JSPView)getPageObject(pid);
    }


    @Override
    protected Object createInstance(PageMeta pageMeta) throws ClassNotFoundException {
        JSPView instance = null;
        ViewMeta viewMeta = pageMeta.getViewMeta();
        // A page without view metadata yields null instead of a view.
        if (viewMeta != null) {       
            instance = new JSPView();
            RuntimeInitializationParameters initParams = new RuntimeInitializationParameters();
            // The view's class value is used as the JSP source path, for example
            // class="/pages/home.jsp" becomes that path.
            initParams.m_jspSourcePath = viewMeta.getClassName(); 
            initParams.m_servletConfig = _servletConfig;
            initParams.m_servletContext = _servletContext;
            // Taken from the ViewMeta, which was given the owning page's ID when it was built.
            initParams.m_pid = viewMeta.getPageID();
            instance.initialize(initParams);
            
        }
        return instance;
    }

}
