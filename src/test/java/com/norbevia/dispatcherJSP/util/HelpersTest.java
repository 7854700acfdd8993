/*
 * Tests static helpers that mask secrets, encode XML names and text, and read or remove URL query
 * parameters. Further tests cover parsing Cookie headers, parsing JDBC date strings, converting
 * between lists and arrays, merging maps, printing exceptions, padding strings, and rewriting a
 * request's query string. Each test fixes the expected output for small sample inputs, including
 * the null and empty cases.
 */
package com.norbevia.dispatcherJSP.util;

import static org.junit.Assert.*;

import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.exceptions.CCLRuntimeException;
import com.norbevia.dispatcherJSP.servlet.StandaloneHttpServletRequest;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.servlet.http.Cookie;

import org.junit.Test;

public class HelpersTest
{
    @Test
    public void getSafeCRNParamValMasksSecretsByNameAndInText()
    {
        // Masking is expected on two grounds: a name such as userPassword, or the value Ticket
        // itself even when no name is given.
        assertEquals("xxx", StringUtils.getSafeCRNParamVal("abc", "userPassword"));
        assertEquals("xxx", StringUtils.getSafeCRNParamVal("Ticket", null));
        // Inside free text only the value after pwd= or passport= is replaced, up to the next
        // comma or semicolon; the rest of the text is kept.
        assertEquals("pwd=xxx, x", StringUtils.getSafeCRNParamVal("pwd=abc, x", null));
        assertEquals("a passport=xxx;b", StringUtils.getSafeCRNParamVal("a passport=123;b", "note"));
        // A harmless name such as pid leaves the value untouched, and a null value stays null.
        assertEquals("plain", StringUtils.getSafeCRNParamVal("plain", "pid"));
        assertNull(StringUtils.getSafeCRNParamVal(null, "pid"));
    }

    @Test
    public void xmlEncodeMakesTagNamesOrEscapesText()
    {
        // In tag-name mode, a space and a colon each become _, = becomes eq and + becomes _plus_,
        // so "a b:c=d+e" gives a_b_ceqd_plus_e.
        assertEquals("a_b_ceqd_plus_e", WebUtil.xmlEncode("a b:c=d+e", true));
        // A leading digit and a hyphen each become _invalid_: "1x-" gives _invalid_ + x +
        // _invalid_.
        assertEquals("_invalid_x_invalid_", WebUtil.xmlEncode("1x-", true));
        assertEquals("_null_", WebUtil.xmlEncode(null, true));
        assertEquals("_", WebUtil.xmlEncode("", true));
        // The one-argument form escapes all five XML special characters and, unlike tag-name mode,
        // returns null for null.
        assertEquals("&lt;a b=&quot;&amp;&apos;&gt;", WebUtil.xmlEncode("<a b=\"&'>"));
        assertNull(WebUtil.xmlEncode(null));
    }

    @Test
    public void urlAttributesAreReadAndRemoved()
    {
        // The value is URL-decoded (%20 becomes a space), and the name must match a whole
        // parameter name.
        assertEquals("a c", WebUtil.getURLAttribute("x?x=0&b=a%20c&d=1", "b"));
        assertEquals("2", WebUtil.getURLAttribute("x?a=1&b=2", "b"));
        // An empty value gives "" while a missing parameter gives null, so callers can tell the
        // two apart.
        assertEquals("", WebUtil.getURLAttribute("x?a=1&b=&c=3", "b"));
        assertNull(WebUtil.getURLAttribute("x?a=1", "b"));
        // Removing a parameter also removes its joining &, whether it sits in the middle or at the
        // end; an absent name leaves the URL unchanged.
        assertEquals("x?a=1&c=3", WebUtil.removeURLAttribute("x?a=1&b=2&c=3", "b"));
        assertEquals("x?a=1", WebUtil.removeURLAttribute("x?a=1&b=2", "b"));
        assertEquals("x?a=1", WebUtil.removeURLAttribute("x?a=1", "b"));
    }

    @Test
    public void parseCookiesSplitsTheHeaderAndSkipsBadSegments()
    {
        // Names starting with $ are skipped as cookie attributes, spaces around name and value are
        // trimmed, and the bare segment c, which has no =, is dropped.
        Cookie[] cookies = HeaderUtils.parseCookies("a=1; $Path=/; b = 2 ;c");
        assertEquals(2, cookies.length);
        assertEquals("a", cookies[0].getName());
        assertEquals("1", cookies[0].getValue());
        assertEquals("b", cookies[1].getName());
        assertEquals("2", cookies[1].getValue());
        // A null header yields an empty array rather than null.
        assertEquals(0, HeaderUtils.parseCookies(null).length);
    }

    @Test
    public void jdbcDateStringToDateReadsDateAndTime()
    {
        // the calendar still holds the current time: none of it may leak into the result
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        Calendar expected = (Calendar) calendar.clone();
        expected.clear();
        expected.set(2024, Calendar.MARCH, 5, 14, 7, 9);
        // The .123 fraction is dropped: the expected time has zero milliseconds because clear()
        // reset them.
        assertEquals(expected.getTime(), DateUtils.jdbcDateStringToDate(calendar, "2024-03-05 14:07:09.123"));
        expected.set(2023, Calendar.DECEMBER, 31, 0, 0, 0);
        // A date without a time part maps to midnight GMT.
        assertEquals(expected.getTime(), DateUtils.jdbcDateStringToDate(calendar, "2023-12-31"));
        assertNull(DateUtils.jdbcDateStringToDate(calendar, null));
        try
        {
            // Year and month alone are rejected with an IllegalArgumentException whose message
            // names the required format.
            DateUtils.jdbcDateStringToDate(calendar, "2024-03");
            fail("a date without a day should fail");
        }
        catch (IllegalArgumentException e)
        {
            assertTrue(e.getMessage().contains("must be of format"));
        }
    }

    @Test
    public void listArrayAndMapHelpersKeepEveryValue() throws Exception
    {
        // The separator is the whole "::" string, and the leading space of " c" is trimmed away.
        assertArrayEquals(new String[] { "a", "b", "c" }, Arrays.stringToStringArray("a::b:: c", "::"));
        // Null entries are skipped, each value is single-quoted with inner quotes doubled (o'k
        // becomes 'o''k'), and the list is wrapped in parentheses.
        assertEquals("('a', 'o''k')", Arrays.stringArrayToSqlList(new String[] { null, "a", "o'k", null }));
        HashMap target = new HashMap();
        target.put("k", "old");
        HashMap add = new HashMap();
        add.put("k", "new");
        try
        {
            // With false, a key already in the target makes the merge throw, and the old value
            // stays in place.
            Maps.addMapToMap(target, add, false);
            fail("an existing value should not be overridden");
        }
        catch (Exception e)
        {
            assertEquals("old", target.get("k"));
        }
    }

    @Test
    public void throwableToStringPrintsTheRootCauseUpToMaxLen()
    {
        Throwable th = new CCLRuntimeException(new IOException("disk full"), "serving home");
        String s = Exceptions.throwableToString(th);
        // The printed text starts from the root cause, so the wrapper's own message is absent.
        assertTrue(s, s.startsWith("java.io.IOException: disk full"));
        assertFalse(s, s.contains("serving home"));
        // With a limit of 11, the text is cut to "java.io.IOE", exactly 11 characters, and "..."
        // is appended.
        assertEquals("java.io.IOE...", Exceptions.throwableToString(null, th, 11, false));
        assertEquals("null", Exceptions.throwableToString(null));
    }

    @Test
    public void justifyAndCenterPadWithSpacesAndRefuseMissingStrings() throws CCLException
    {
        // Centering "x" in width 5 puts two spaces on each side; right-justify pads on the left
        // and left-justify pads on the right.
        assertEquals("  x  ", StringUtils.center("x", 5));
        assertEquals("  7", StringUtils.rightJustify("7", 3));
        assertEquals("ab  ", StringUtils.leftJustify("ab", 4));
        try
        {
            // An empty string to repeat is refused with a checked CCLException, just as a null
            // string to justify is.
            StringUtils.repeat("", 2);
            fail("an empty string to repeat should be refused");
        }
        catch (CCLException e)
        {
            assertEquals("String to repeat must be provided", e.getMessage());
        }
        try
        {
            StringUtils.rightJustify(null, 3);
            fail("a null string to justify should be refused");
        }
        catch (CCLException e)
        {
            assertEquals("Input string must be provided", e.getMessage());
        }
    }

    @Test
    public void getModifiedQueryStringReplacesOrAddsParameters()
    {
        StandaloneHttpServletRequest request = new StandaloneHttpServletRequest("localhost", 80, "/p/b", "/p", ".",
                "", "", "HTTP/1.1", WebUtil.queryStringToMap("pid=a&x=1&y=2"), null, null);
        // A parameter that already exists is replaced in place and the order is kept; a new one is
        // appended at the end.
        assertEquals("pid=a&x=9&y=2",
                WebUtil.getModifiedQueryString(request, new String[] { "x" }, new String[] { "9" }));
        assertEquals("pid=a&x=1&y=2&z=3",
                WebUtil.getModifiedQueryString(request, new String[] { "z" }, new String[] { "3" }));
    }
}
