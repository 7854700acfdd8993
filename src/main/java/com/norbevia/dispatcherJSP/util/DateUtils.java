package com.norbevia.dispatcherJSP.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils
{
	public static final Locale LOCALE_US = Locale.US;
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone("GMT");

  /**
   * yyyy formats the year with four digits, for example 2024.
   */
  public static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";
  private static final String rfc1036Pattern = "EEEEEEEEE, dd-MMM-yy HH:mm:ss z";
  private static final String asctimePattern = "EEE MMM d HH:mm:ss yyyy";
  public static final String OLD_COOKIE_PATTERN = "EEE, dd-MMM-yyyy HH:mm:ss z";
  
  /** DateFormat to be used to format dates */
  public static final DateFormat rfc1123Format = new SimpleDateFormat(RFC1123_PATTERN, LOCALE_US);
  public static final DateFormat oldCookieFormat = new SimpleDateFormat(OLD_COOKIE_PATTERN, LOCALE_US);
  public static final DateFormat rfc1036Format = new SimpleDateFormat(rfc1036Pattern, LOCALE_US);
  public static final DateFormat asctimeFormat = new SimpleDateFormat(asctimePattern, LOCALE_US);

  static
  {
    // HTTP and cookie dates are always in GMT, whether or not a DateUtils instance is created.
    new DateUtils();
  }
	
  public DateUtils()
  {
    synchronized(rfc1123Format) { rfc1123Format.setTimeZone(GMT_ZONE); }
    synchronized(oldCookieFormat) { oldCookieFormat.setTimeZone(GMT_ZONE); }
    synchronized(rfc1036Format) { rfc1036Format.setTimeZone(GMT_ZONE); }
    synchronized(asctimeFormat) { asctimeFormat.setTimeZone(GMT_ZONE); }
	}
	
	/**
	 * Convert the string (jdbcDateString) to a Date, using the given calendar
	 * @param calendar	a calendar used to build the date value
	 * @param jdbcDateString	a string representation of the date value. The format should be (yyyy-mm-dd hh:mm:ss.milli)
	 * @return	a Date
	 */
	public static Date jdbcDateStringToDate(Calendar calendar, String jdbcDateString)
	{
		if (calendar == null) throw new IllegalArgumentException("Null parameter.");
		if (jdbcDateString == null) return null;
		// (yyyy-mm-dd hh:mm:ss.milli)
		int firstDash = -1;
		int secondDash = -1;
		int space = -1;
		int firstColon = -1;
		firstDash = jdbcDateString.indexOf('-');
		// Each search starts after the previous delimiter and runs only if it was found, so
		// missing parts stay -1.
		if(firstDash > 0) secondDash = jdbcDateString.indexOf('-', firstDash+1);
		if(secondDash > 0) space = jdbcDateString.indexOf(' ', secondDash+1);
		if(space > 0) firstColon = jdbcDateString.indexOf(':', space+1);
		int length = jdbcDateString.length();
	
		// Requires non-empty year and at least one character after the second dash.
		if(firstDash<=0 || secondDash<=0 || secondDash>=(length-1)) 
			throw new IllegalArgumentException("input jdbcDateString ("+jdbcDateString+") must be of format (yyyy-mm-dd hh:mm:ss.milliseconds)");
	
		int year = Integer.parseInt(jdbcDateString.substring(0, firstDash));
		// Calendar months are zero-based, so "2024-03-05" sets month 2.
		int month = Integer.parseInt(jdbcDateString.substring(firstDash+1, secondDash))-1;
		int day;
		int hours;
		int minutes;
		int seconds;
		// Without a time part the rest is parsed as the day, so trailing text throws
		// NumberFormatException.
		if(space > 0) day = Integer.parseInt(jdbcDateString.substring(secondDash+1, space));
		else day = Integer.parseInt(jdbcDateString.substring(secondDash+1));
		// fields that are not set below, the time of a date-only string among them, are 0
		calendar.clear();
		if(firstColon > 0){
			int secondColon = jdbcDateString.indexOf(':', firstColon+1);
			int dot = -1;
			if(secondColon > 0)	dot = jdbcDateString.indexOf('.', secondColon+1);
			if(secondColon<=0 || secondColon>=(length-1)) 
				throw new IllegalArgumentException("input jdbcDateString ("+jdbcDateString+") must be of format (yyyy-mm-dd hh:mm:ss.milliseconds)");
			hours = Integer.parseInt(jdbcDateString.substring(space+1, firstColon));
			minutes = Integer.parseInt(jdbcDateString.substring(firstColon+1, secondColon));
			if(dot > 0) seconds = Integer.parseInt(jdbcDateString.substring(secondColon+1, dot));
			else seconds = Integer.parseInt(jdbcDateString.substring(secondColon+1));
			// milliseconds after the dot are never parsed: they stay 0, as cleared above
			calendar.set(year, month, day, hours, minutes, seconds);
		}
		else
			calendar.set(year, month, day);
	
		return calendar.getTime();
	}

	/**
	 * As an inner non-static class it needs a DateUtils instance to be created.
	 */
	public class ConvertFormat {
	    private SimpleDateFormat sourceForm;
	    private SimpleDateFormat targetForm;
	    public Date date = new Date();
	
	    public ConvertFormat(String sourceFormat, String targetFormat) {
	        sourceForm = new SimpleDateFormat (sourceFormat);
	        sourceForm.setTimeZone(TimeZone.getDefault());
	        targetForm = new SimpleDateFormat (targetFormat);
	        targetForm.setTimeZone(TimeZone.getDefault());
	    }
	
	    Date getDate() { return date; }
	
	    public String toTarget() {
	        return targetForm.format(date);
	    }
	
	    public String toSource() {
	        return sourceForm.format(date);
	    }
	
	    /**
	     *  Format sourceDate with the target format
	     *
	     * @param sourceDate  the date to format (java.util.Date)
	     * @return String targetDate, or "" if sourceDate is null
	     */
	    public String sourceToTarget(java.util.Date sourceDate) throws Exception {
	        if (sourceDate==null)
	          return "";
	        return targetForm.format(sourceDate);
	    }
	    
	    /**
	     *  Format sourceDate with the source format
	     *
	     * @param sourceDate  the date to format (java.sql.Date)
	     * @return String sourceDate
	     */
	    public String targetToSource(java.sql.Date sourceDate) throws Exception {
	        // Unlike sourceToTarget, null is not handled here and formatting fails.
	        return sourceForm.format(sourceDate);
	    }
	}


}
