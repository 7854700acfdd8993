/*
 * Stand-in for the message-bus host's API (pogo), which no registry serves: URL encoding,
 * handed on to java.net.URLEncoder.
 */
package com.norbevia.pogo.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLEncoderDecoder
{
    public static String encode(String sText, String sEncoding) throws UnsupportedEncodingException
    {
        return URLEncoder.encode(sText, sEncoding);
    }
}
