package com.norbevia.dispatcherJSP.util;

import com.norbevia.ccl4j.exceptions.ICCLExceptionHandling;
import com.norbevia.ccl4j.resource.CCLResource;
import com.norbevia.ccl4j.util.CCLExceptionHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;

/**
 * 
 * Utility class for converting Throwables to Strings.
 *
 */
public class Exceptions {
	
	public static String throwableToString(Throwable throwable){
		return throwableToString(null, throwable, 0, false);
	}
	
	public static String throwableToString(Throwable throwable, CCLResource res)
	{
		return throwableToString(null, throwable, 0, false, res);
	}
	
	/**
	 * @param msg	- an optional message printed before the stack trace
	 * @param throwable	- the Throwable to print
	 * @param maxLen	- the max number of characters to include in the stack trace (0 or less to disable)
	 * @param urlEncode	- the flag to determine whether to URL encode the result
	 * @return the contents of a Throwable as a String
	 */
	public static String throwableToString(String msg, Throwable throwable, int maxLen, boolean urlEncode){
		return throwableToString(msg, throwable, maxLen, urlEncode, null);
	}
	/**
	 * @param msg	- an optional message printed before the stack trace
	 * @param throwable	- the Throwable to print
	 * @param maxLen	- the max number of characters to include in the stack trace (0 or less to disable)
	 * @param urlEncode	- the flag to determine whether to URL encode the result
	 * @param res	- the CCLResource used to print client locale messages
	 * @return the contents of a Throwable as a String
	 */
	public static String throwableToString(String msg, Throwable throwable, int maxLen, boolean urlEncode, CCLResource res){
		String string = null;
		Throwable th = null;
		
		if(throwable != null){
		    // Errors that wrap a root exception are replaced by that root before printing, so the
		    // wrapper's own trace is not shown.
		    if(throwable instanceof ICCLExceptionHandling) {
		    	ICCLExceptionHandling icclex = (ICCLExceptionHandling) throwable;
		    	th = icclex.getRootException();
		    }
			if(th!=null)
				throwable = th;
			StringWriter stringWriter = new StringWriter(6000);
			PrintWriter printWriter = new PrintWriter(stringWriter, true);
			if(msg!=null) printWriter.println(msg);
		    CCLExceptionHelper.printLocalizedStackTrace(throwable, res, printWriter);
			string = stringWriter.toString(); 
		}
		// A null throwable yields the text "null", or the message is dropped even if given.
		if(string==null) string = "null";
		if(maxLen > 0){
			int len = string.length();
			if(len > maxLen){
				string = string.substring(0, maxLen);
				// The "..." is added after cutting, so the result can be maxLen plus three
				// characters.
				string += "...";
			}
		}
		// Uses the platform default encoding through the deprecated single-argument encode.
		if(urlEncode) string = URLEncoder.encode(string);
		return string;
	}

}
