/*
 * Tests the standalone HTTP request class: parameters come from a map of string arrays and keep
 * repeated values, the query string encodes them and can be parsed back into such a map, and
 * headers added from InternetHeaders are matched without regard to case, parsed as integers and
 * dates, and supply the cookies. request builds each request with the same fixed config, context
 * and connection values, so that only the parameter map varies.
 */
package com.norbevia.dispatcherJSP.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;

import org.junit.Test;

public class StandaloneHttpServletRequestTest
{
    /**
     * The map is raw because the request takes parameter names to String arrays.
     */
    private static StandaloneHttpServletRequest request(Map parameters)
    {
        StandaloneServletConfig config = new StandaloneServletConfig("test");
        StandaloneServletContext context = new StandaloneServletContext("/tmp", "info", "ctx", config);
        config.setServletContext(context);
        return new StandaloneHttpServletRequest("host", 80, "uri", "ctx", "/tmp", "servlet", "", "HTTP/1.1",
                parameters, config, context);
    }

    @Test
    public void parametersComeFromTheMapAndRepeatedNamesKeepAllValues()
    {
        HashMap parameters = new HashMap();
        parameters.put("pid", new String[] { "hello" });
        parameters.put("name", new String[] { "Ann", "Bo" });
        StandaloneHttpServletRequest request = request(parameters);

        assertEquals("hello", request.getParameter("pid"));
        assertEquals("Ann", request.getParameter("name"));
        assertArrayEquals(new String[] { "Ann", "Bo" }, request.getParameterValues("name"));
        // A name that is not in the map gives null rather than throwing.
        assertNull(request.getParameter("missing"));
        assertEquals(2, Collections.list(request.getParameterNames()).size());
    }

    @Test
    public void queryStringRoundTripKeepsRepeatedValuesAndEncoding()
    {
        // A LinkedHashMap keeps pid before name, so the expected query string has a fixed order.
        LinkedHashMap parameters = new LinkedHashMap();
        parameters.put("pid", new String[] { "a b&c" });
        parameters.put("name", new String[] { "Ann", "B\u00f6" });
        String query = request(parameters).getQueryString();

        // A space becomes "+", "&" becomes %26, ö is encoded as its UTF-8 bytes %C3%B6, and each
        // value of a repeated name gets its own pair.
        assertEquals("pid=a+b%26c&name=Ann&name=B%C3%B6", query);
        // With a null encoding the query decodes back to the same values, including ö, so UTF-8 is
        // the default here.
        Map back = StandaloneHttpServletRequest.queryStringToParameterMap(query, null);
        assertArrayEquals(new String[] { "a b&c" }, (String[]) back.get("pid"));
        assertArrayEquals(new String[] { "Ann", "B\u00f6" }, (String[]) back.get("name"));
        // With ISO-8859-1, the single byte %E9 decodes to é.
        assertArrayEquals(new String[] { "\u00e9" },
                (String[]) StandaloneHttpServletRequest.queryStringToParameterMap("x=%E9", "ISO-8859-1").get("x"));
    }

    @Test
    public void headersMatchWithoutCaseAndCookiesComeFromTheCookieHeader() throws Exception
    {
        // A request with no parameters and no Cookie header has null cookies, and adding null
        // headers is accepted without error.
        StandaloneHttpServletRequest request = request(null);
        assertNull(request.getCookies());
        request.addInternetHeaders(null);

        InternetHeaders headers = new InternetHeaders();
        headers.addHeader("Accept", "text/html");
        headers.addHeader("accept", "text/plain");
        headers.addHeader("Content-Length", "42");
        headers.addHeader("If-Modified-Since", "Sun, 06 Nov 1994 08:49:37 GMT");
        headers.addHeader("Cookie", "user=ann; theme=dark");
        request.addInternetHeaders(headers);

        // Lookup ignores case, and getHeader returns the first of the two Accept values.
        assertEquals("text/html", request.getHeader("ACCEPT"));
        assertEquals(2, Collections.list(request.getHeaders("Accept")).size());
        assertEquals(42, request.getIntHeader("content-length"));
        // A missing header gives -1 from getIntHeader.
        assertEquals(-1, request.getIntHeader("missing"));
        // The RFC 1123 date is returned as milliseconds since the epoch.
        assertEquals(784111777000L, request.getDateHeader("If-Modified-Since"));
        Cookie[] cookies = request.getCookies();
        assertEquals(2, cookies.length);
        assertEquals("user", cookies[0].getName());
        assertEquals("ann", cookies[0].getValue());
        // A clone with new parameters keeps the headers, so its second cookie is still theme=dark.
        assertEquals("dark", request.cloneWithParameters(new HashMap()).getCookies()[1].getValue());
    }
}
