/*
 * Parses a Cookie request header into Cookie objects by splitting it on ';' and each piece at its
 * first '='. The name and value are trimmed. A piece without '=' or starting with '=' is skipped,
 * and a piece the Cookie constructor rejects is logged and skipped.
 */
package com.norbevia.dispatcherJSP.util;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

public class HeaderUtils
{
	
	public static Cookie[] parseCookies(String header)
	{	
		if(header==null || header.length()<1) return new Cookie[0];
	
		int cookieEnd;
		int semicolonIdx;

		ArrayList cookies;
	
		cookies = new ArrayList();

		int count = 0;

		int headerLen = header.length();

		while(headerLen > 0)
		{
			semicolonIdx = header.indexOf(';');
			cookieEnd = semicolonIdx < 0? headerLen : semicolonIdx;
 				// ';' is end-of-element marker
			if(cookieEnd==0) { header = header.substring(1); headerLen--; continue; }
			// For "a=1; b=2" the first token is "a=1" and the rest is " b=2".
			String token = header.substring(0, cookieEnd);
			if(cookieEnd < headerLen) header = header.substring(cookieEnd+1);
			else header = "";
			headerLen = header.length();

			Cookie c = null;

			try
			{
				int idx = token.indexOf('=');
				if(idx > 0) {

					String key = token.substring(0,idx).trim();
					String val = token.substring(idx+1).trim();

					c = new Cookie(key, val);

					cookies.add(c);

					count++;

				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	
		return (Cookie[])cookies.toArray(new Cookie[count]);
	}
}
