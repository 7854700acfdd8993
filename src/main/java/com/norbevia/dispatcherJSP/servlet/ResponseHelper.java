/*
 * Static helpers that reset, commit or obtain a writer for a servlet response. They treat
 * StandaloneHttpServletResponse specially and fall back to the standard servlet API for other
 * responses.
 */
package com.norbevia.dispatcherJSP.servlet;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ResponseHelper {
	
	/**
	 * Null does nothing. A standalone response has its buffered output cleared and is committed at
	 * once, and I/O errors are ignored. Any other response is reset, and one that is already
	 * committed (IllegalStateException) is left as it is.
	 */
	public static void resetResponse(HttpServletResponse response)
    {
		if( response == null )
			return;
		StandaloneHttpServletResponse standaloneResponse = null;
		if (response instanceof StandaloneHttpServletResponse){
			standaloneResponse = (StandaloneHttpServletResponse)response;
            try
            {
            	standaloneResponse.resetBuffer();
            	standaloneResponse.commitResponse();            	
            }catch (IOException ioex){
            		
            }
		}else{
			try{
				response.reset();
			}	
			catch(IllegalStateException ise){
				//response already committed
			}
		}
    }

    /**
     * Assumes a StandaloneHttpServletResponse: any other type fails the cast, and that failure,
     * like any commit failure, is rethrown as CCLRuntimeException.
     */
    public static void commitResponse(HttpServletRequest request, HttpServletResponse response)
    {   	
    	try{
    		StandaloneHttpServletResponse standaloneResponse = (StandaloneHttpServletResponse)response;
    		standaloneResponse.commitResponse();
    	}catch (Exception ioex){
    		throw new CCLRuntimeException(ioex , "Committing response");
		}
    }

	
    /**
     * Prefers response.getWriter(); if that throws, it wraps getOutputStream() in a PrintWriter.
     * On that fallback path an uncommitted response is reset and, when writeDefaultHeaders is
     * true, header-style lines and a blank line are printed into the body stream. If the fallback
     * also fails, both errors are reported in one CCLRuntimeException.
     */
    public static Writer getWriter(HttpServletResponse response, boolean writeDefaultHeaders) throws IOException
    {
        PrintWriter writer = null;
        try
        {
            writer = response.getWriter();
        } catch (Throwable t)
        {
            try
            {
                OutputStream outputStream = response.getOutputStream();
                if( outputStream == null )
                {
                    // A null stream becomes an exception that the outer catch rewraps with the
                    // original getWriter failure as cause.
                    throw new CCLRuntimeException( t, "getting PrintWriter from response" );
                }
                writer = new PrintWriter( outputStream );
                //dynamic content -> assume Length is -1, encoding is not
                if( !response.isCommitted() )
                {
                    try
                    {
                        response.reset();
                    }
                    catch (Throwable t2)
                    {
                        // need to swallow this exception because it is safe to ignore
                        // and it means that we are trying to use the
                        // PrintWriter on the response after we already called
                        // ServletResponse.getOutputStream().
                    }
                    if( writeDefaultHeaders )
                    {
                        writer.println( "Content-Type: text/html; charset=UTF-8" );
                        writer.println( "Content-Length: -1" );
                        writer.println( "encoding: UTF-8" );
                        writer.println( "" );
                    }
                }
            } catch (Throwable t2)
            {              
                throw new CCLRuntimeException( t, "getting OutputStream from response"
                    + " which failed due to: "
                    + t2 );
            }
        }

        return writer;
    }
}
