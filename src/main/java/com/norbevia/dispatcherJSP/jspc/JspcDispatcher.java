/*
 * Runs a JSPC page for a request and handles includes. dispatch takes a new page from JspcControl
 * when none is supplied, sets it up as a top-level page and renders it. include either copies a
 * file's text into the response or, for a path that starts with '?', runs the request again
 * through the DispatcherJSP stored on it, with new parameters. getParametersFromString turns that
 * query text into the map the cloned request takes.
 */
package com.norbevia.dispatcherJSP.jspc;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.control.DispatcherJSP;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/*
 *  Dispatches and includes JSPC pages.
 */

public class JspcDispatcher {
    
    /**
     * Each call yields a new page instance from JspcControl, which throws if initialization did
     * not succeed.
     */
    public static JspcPageBase getJspcPage(String url) {
        return JspcControl.getJspcPageForURL( url );
    }

    public static void dispatch(JspcPageBase jspcPage, 
                                ServletConfig servletConfig, 
                                ServletContext servletContext,
                                HttpServletRequest request,
                                HttpServletResponse response,
                                String url) 
    {
        // Every argument except the page must be non-null; a null page is replaced by a new one
        // for url.
        if (servletConfig == null ||
            servletContext == null ||
            request == null ||
            response == null ||
            url == null)
        {
            throw new IllegalArgumentException("Null parameter.");
        }
        if (jspcPage == null) 
        {
            jspcPage = getJspcPage(url);
        }

        try{
            // renderPage calls _jspService with the request and response stored by
            // prepForService_base, so all of this setup has to come before rendering.
            jspcPage.init(servletConfig, servletContext);
            jspcPage.setPageURL(url);
            jspcPage.setIsIncluded(false);
            jspcPage.setPageURLRoot(JspcClassGenerator.getURLRoot(url));
            // A null writer tells prepForService_base to take the writer from the new page context
            // instead.
            JspWriter out = null;
            jspcPage.prepForService_base(request, response, out);
            jspcPage.prepForService(request, response, out);
            jspcPage.renderPage();
        }
        catch (RuntimeException rt) {
            // Runtime exceptions pass through as they are; checked ones are wrapped with the URL.
            throw rt;
        } catch (Exception e) {
            String msg = "executing JSPC for url '" + url + "'";
            throw new CCLRuntimeException(e, msg);
        }
    }


    public static void include(ServletContext context, 
                               HttpServletRequest request,
                               HttpServletResponse response,
                               String sRelativePath) 
    {
        FileReader fr = null;
        try {
            // A leading '?' means the include runs the dispatcher again with new parameters rather
            // than reading a file.
            if( sRelativePath.startsWith("?") ) 
            {
                DispatcherJSP jspDispatcher = (DispatcherJSP)request.getAttribute(DispatcherJSP.ID_DISPATCHER_JSP);
                // Only a StandaloneHttpServletRequest is cloned with new parameters; for any other
                // request this branch writes nothing.
                if(request instanceof StandaloneHttpServletRequest)
                {
                    StandaloneHttpServletRequest sa = (StandaloneHttpServletRequest)request;
                    // Because the path starts with '?', the index is 0. '?pid=7&view=a' gives
                    // sParameters 'pid=7&view=a' and an empty sRelativePath.
                    int nIdx = sRelativePath.indexOf("?");
                    String sParameters = null;
                    if( nIdx > -1 ) 
                    {
                        sParameters = sRelativePath.substring(nIdx+1);
                        sRelativePath = sRelativePath.substring( 0, nIdx );
                    } 
                    HashMap mParameters = getParametersFromString(sParameters); 
                    StandaloneHttpServletRequest cloned = sa.cloneWithParameters(mParameters);
                    // The pid attribute receives the map value as stored, which is a one-element
                    // String array, not a String.
                    cloned.setAttribute(DispatcherJSP.PARAM_PAGE_ID, mParameters != null ? mParameters.get(DispatcherJSP.PARAM_PAGE_ID) : null);
                    jspDispatcher.service(cloned, response);        
                }
            } 
            else 
            {
                // copy the file contents straight into the response writer
                fr = new FileReader(context.getRealPath(sRelativePath));
                PrintWriter writer = response.getWriter();
                char[] buffer = new char[1024];
                int read = -1;
                // The file, found through the context's real path, is copied as characters into
                // the response writer. Each read asks for at most 1023 characters, the buffer
                // length minus one.
                while( (read = fr.read(buffer,0,buffer.length-1)) != -1) 
                {
                    writer.write(buffer, 0, read);
                }
            }
        } catch (Exception e) {
            // Any failure in either branch, including a missing file, surfaces as a
            // CCLRuntimeException naming the path. The finally block still closes the reader.
            String msg = "Error attempting to include file: " + sRelativePath;
            throw new CCLRuntimeException(e, msg);
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
     
    private static String getNormalizedURL( String sURL ) {
        String sRet = null;

        ArrayList vSegments = new ArrayList();
        StringTokenizer st = new StringTokenizer(sURL, "/");
        
        while(st.hasMoreTokens()) {
            String sTok = st.nextToken();
            vSegments.add(sTok);
        }

        // make a sentinel at the end...
        vSegments.add("");

        StringBuffer sb = new StringBuffer(200);
        int i;
        String s;
        String sNext;
        
        for(i=0;true;) {
            s = (String)vSegments.get(i);
            if( s.length() == 0 )
                break;
            sNext = (String)vSegments.get(i+1);
            if( sNext.equals("..") || sNext.equals(".") ) {
                if( sNext.equals(".") ) {
                    sb.append("/");
                    sb.append(s);
                }

                i++;
                // bypass the next entry since it was a '.' or '..'
                // and is accounted for.
                i++;
            } else {
                sb.append("/");
                sb.append(s);

                // iterate only *once* if we weren't bypassing the next entry.
                i++;
            }
        }

        sRet = sb.toString();

        return sRet;
    }

    /**
     * Splits 'key=value&key=value' text, without URL decoding, into a map from each key to a
     * one-element String array. For example 'pid=7&view=a' gives pid -> {'7'} and view -> {'a'}. A
     * repeated key keeps only its last value, and null or empty input returns null rather than an
     * empty map.
     */
    private static HashMap getParametersFromString(String s) {
        HashMap mRet = null;

        if( s != null && s.length() > 0 ) {
            mRet = new HashMap();

            int nIdxStart = 0;
            int nIdxEqual = -1;
            int nIdxAmp = -1;
            String sKey;
            String sValue;
            while(true) {
                nIdxEqual = s.indexOf("=", nIdxStart);
                nIdxAmp = s.indexOf("&", nIdxStart);
                // a name without '=' ends at the next '&' or the end, and gets an empty value
                if( nIdxEqual < 0 || ( nIdxAmp > -1 && nIdxAmp < nIdxEqual ) )
                    nIdxEqual = nIdxAmp > -1 ? nIdxAmp : s.length();
                sKey = s.substring(nIdxStart, nIdxEqual);

                if( nIdxAmp > -1 ) {
                    sValue = s.substring(Math.min(nIdxEqual+1, nIdxAmp), nIdxAmp);
                } else {
                    sValue = s.substring(Math.min(nIdxEqual+1, s.length()));
                }
                String[] vValue = new String[1];
                vValue[0] = sValue;
                
                mRet.put(sKey, vValue);

                if( nIdxAmp > -1 ) {
                    nIdxStart = nIdxAmp + 1;
                } else {
                    break;
                }
            }
        }
 
        return mRet;
    }
}
