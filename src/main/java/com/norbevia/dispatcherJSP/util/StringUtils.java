package com.norbevia.dispatcherJSP.util;

import com.norbevia.ccl4j.diagnostics.CCLCheck;
import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.util.CCLStringUtils;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* String Utilities
*/
public class StringUtils {
 /**
  * Determine if a String contains ASCII or Unicode values
  */
  public static boolean isAscii(String string){
    char[] chars = new char[string.length()];
    boolean isAscii = true;
    string.getChars(0, string.length(), chars, 0);
    for (int i=0; isAscii && i < chars.length; i++) {
      if (chars[i] > 127 || chars[i] < 0)
        isAscii = false;
    }
    return isAscii;
  }

 /**
  * This method looks as the name of the CRN parameter , if any and will return either the
  *  value or a dummy value, based on the name of the parameter
  */
  public static String getSafeCRNParamVal(Object objValue, String name){
    String retVal = null;
    String value = null;
    String [] sUnaccepted = { "ticket", "passport", "password", "pwd"};

    try{
      if (objValue instanceof String){
        value = (String)objValue;
      } else {
        value = objValue.toString();
      }

      if (name != null && name.length() > 0){
        retVal = checkName(sUnaccepted, value, name);
      }

      // checkValue still runs when the name did not match, because checkName then returns the
      // unchanged value.
      if (retVal == null || retVal.equalsIgnoreCase(value)){
        retVal = checkValue(sUnaccepted, value);
      }

    } catch (Exception e){
      retVal = null;
    }

    return retVal;
  }

  private static String checkName(String[] sUnaccepted, String oldVal, String name){
    String newVal = null;
    String item = null;
    for (int i=0; i<sUnaccepted.length; i++){
      item = sUnaccepted[i];
      if (name.toLowerCase().indexOf(item) > -1){
        newVal = "xxx";
        break;
      }
    }
    if (newVal == null && oldVal != null) {
      newVal = oldVal;
    }

    return newVal;
  }

  private static String checkValue(String[] sUnaccepted, String oldVal){
    String tempVal = oldVal;
    for (int i=0; i<sUnaccepted.length; i++){

      String item = sUnaccepted[i];
      // A value that is exactly one of the words, ignoring case, becomes "xxx" and skips all
      // further words.
      if (item.equalsIgnoreCase(tempVal)){
        tempVal = "xxx";
        break;
      }
      StringBuffer sb = new StringBuffer("");
      int pos = 0;
      int start_pos = 0;
      int last_pos =0;
      do{
        // loop thru string and search
        // look for pattern
        // then grab until break point
        pos = tempVal.toLowerCase().indexOf(item, start_pos);
        if (pos > -1){
          start_pos = pos+item.length(); // new start pos
          sb.append(tempVal.substring(last_pos, start_pos)); // add to this substring

          // this next string is the nth value to be closed until space or comma or ;
          if (start_pos < tempVal.length() && tempVal.charAt(start_pos) == ' ')
          {
            start_pos++;
          }

          if (start_pos < tempVal.length() && tempVal.charAt(start_pos) == '='){
            sb.append("=");
            start_pos++;
          }

          if (start_pos < tempVal.length() && tempVal.charAt(start_pos) == ' '){
            start_pos++;
          }

          int comma_pos = tempVal.indexOf(",", start_pos);
          int semicolon_pos = tempVal.indexOf(";", start_pos);
          int space_pos = tempVal.indexOf(" ", start_pos);

          // min becomes the nearest of comma, semicolon or space after the value. In "pwd=abc, x",
          // the comma gives the result "pwd=xxx, x".
          int  min= -1;

          if (comma_pos > -1){
            min = comma_pos;
          }

          if (semicolon_pos > -1 && min > -1 && semicolon_pos < min){
            min = semicolon_pos;
          } else if (semicolon_pos > -1 && min == -1){
            min = semicolon_pos;
          }

          if (space_pos > -1 && min > -1 && space_pos < min){
            min = space_pos;
          } else if (space_pos > -1 && min == -1){
            min = space_pos;
          }

          if (min > start_pos){
            // found something to replace
            last_pos = min;
            sb.append("xxx");
            start_pos = last_pos + 1;

            // When the delimiter is the last character, it is dropped.
            if (start_pos < tempVal.length()){
              // put in comma or ; and copy the rest from after it
              sb.append(tempVal.charAt(last_pos));
              last_pos = start_pos;
            }
          } else {
            // no delimited value follows: mask and keep nothing of the rest
            sb.append("xxx");
            break;
          }

        } else {
          sb.append(tempVal.substring(start_pos));
        }

      } while (pos > -1);

      // Each word is applied to the output of the previous one, so masks build on one another.
      tempVal = sb.toString();

    }

    return tempVal;
  }

  public static String enumerationToString(Enumeration enumParam) {
    if (enumParam == null) {
      return "<null_enumeration>";
    }
    Object elem = null;
    String retStr = "{ ";
    boolean firstElement = true;
    while (enumParam.hasMoreElements()) {
      if (firstElement == false) {
        retStr = retStr + ", ";
      }
      else {
        firstElement = false;
      }
      elem = enumParam.nextElement();
      if (elem == null) {
        retStr = retStr + "<null>";
      }
      else {
        retStr = retStr + elem.toString();
      }
    }
    retStr = retStr + " }";
    return retStr;
  }

  /**
   * bQuote is not read; a non-null value is always wrapped in single quotes.
   */
  public static void _valueToSB(StringBuffer sb, String sName, String sValue, boolean bQuote) {
    if (sName != null) {
      sb.append(sName);
      sb.append("=");
    }
    if (sValue != null) {
      sb.append("'").append(sValue).append("'");
    }
    else {
      sb.append("<null>");
    }
  }

 /**
  * Given a string, search for a set of strings and replace them with a corresponding set of strings
  *
  * @args  origStr  The string to look through for replacements
  *        oldStrs  An array of strings that might need to be replaced. This array and the newStrs array are linked. That is, the nth string in this array is replaced by the nth string in the newStrs array.
  *        newStrs  The string array of replacement strings
  * @return modified string
  */
  public static String replaceStrings(String origStr, String[] oldStrs, String[] newStrs) {

    if ((origStr == null) || (oldStrs == null) || (newStrs == null)) {
      return origStr;
    }
    int origLen = origStr.length();
    if (origLen == 0) {
      return origStr;
    }

    int oldCount = oldStrs.length;
    int newCount = newStrs.length;

    if ((oldCount == 0) || (newCount == 0)) {
      return origStr;
    }

    if (oldCount != newCount) {
      throw new IllegalArgumentException("Parameters 'oldStrs' and 'newStrs' must have the same number of elements");
    }

    String retStr = origStr;

    for (int i=0; i<oldCount; i++) {
      // Replacements run one after another, so text from an earlier replacement can be matched by
      // a later old string.
      retStr = CCLStringUtils.replaceAll(retStr, oldStrs[i], newStrs[i]);
    }

    return retStr;
  }

  /**
   * Given a string, look for and return the part of the string that is between the start delimiter and the end delimiter
   *
   * @param inputString A string that contains the start/end delimitors
   * @param startDelimiter start delimitor
   * @param endDelimiter end delimitor
   * @return substring of the text starting with startDelimiter and ending one character past the start of
   *         endDelimiter, or the rest of the text if endDelimiter is not found
   */
   public static String getDelimitedString( String inputString, String startDelimiter, String endDelimiter)
   {
     if (startDelimiter == null)
       throw new IllegalArgumentException("Null parameter.");

     if (inputString == null)
       return null;
     int startIndex = inputString.indexOf(startDelimiter);
     int endIndex = -1;
     if (startIndex < 0)
       return null;

     if (endDelimiter != null)
       endIndex = inputString.indexOf(endDelimiter, startIndex);

     if (endIndex < 0)
       return inputString.substring(startIndex);
     return inputString.substring(startIndex, endIndex+1);
   }

  public static void valueToSB(StringBuffer sb, String sName, boolean b) {
    _valueToSB(sb, sName, b ? "true" : "false", false);
  }

  public static void valueToSB(StringBuffer sb, String sName, int n) {
    _valueToSB(sb, sName, Integer.toString(n), false);
  }

  public static void valueToSB(StringBuffer sb, String sName, String sValue) {
    // A null value appears as "'<null>'", quoted, because the placeholder is passed on as a
    // non-null value.
    _valueToSB(sb, sName, (sValue == null ? "<null>" : sValue), (sValue != null));
  }

  /**
   * The newline comes first and each indent level adds two spaces.
   */
  public static void indentToSB(StringBuffer sb, int nIndent, boolean bNewLine) {
    if (bNewLine) sb.append(SystemUtil.lineSeparator);
    if (nIndent > 0) {
      for (int i=0;i<nIndent;i++) {
        sb.append("  ");
      }
    }
  }
  public static Vector getValues(String strValues){
    // StringTokenizer skips empty tokens, so "a,,b" gives two elements. A null argument throws
    // NullPointerException.
    StringTokenizer strTokens = new StringTokenizer(strValues,",");
    Vector results = new Vector();
    while (strTokens.hasMoreElements()) {
      String name =  strTokens.nextToken();
      results.add(name);
    }
    return results;
  }
  public static String not_null(String strCheckme) {
    final String EMPTY = "";
    return(strCheckme==null ? EMPTY : strCheckme);
  }
  public static String not_null(String strCheckme, String strReturnMeIfNull) {
    return(strCheckme==null ? strReturnMeIfNull : strCheckme);
  }

  /**
   * Empty, bad or non-numeric input all give 0, so a result of 0 cannot be told apart from failed
   * parsing.
   */
  public static int extendedParseInt( String strNumber )
  {
    if ( CCLCheck.isBadString( strNumber ) == true )
       return 0;

    int iNumber = 0;
    try
    {
    	iNumber = Integer.parseInt( strNumber );
    }
    catch (NumberFormatException nfe)
    {
    }

    return iNumber;
   }

  /**
   * Empty or unparsable input gives 0.0; whitespace is not rejected ahead of parsing.
   */
  public static double extendedParseDouble( String strNumber )
  {
	  double dRet = 0;
	  if (( strNumber != null ) && ( strNumber.length() > 0 ))
	  {
		  try
		  {
			  dRet = Double.parseDouble(strNumber);
		  }
		  catch ( NumberFormatException nfe )
		  {
		  }
	  }
	  return dRet;
  }
  /**
   * Given an iterator, step through on the list of elements returning the object as a String
   * until maxCount is reached.  Each query item is separated by a ','.
   * @param iter iterator
   * @param buffer the string buffer to add results
   * @param maxCount the number of entries to be added
   */
  public static void addQueryItems(Iterator iter, StringBuffer buffer, int maxCount) {
    String listSep = "";
    // Stops at maxCount items or at the end of the iterator; elements are joined with commas and a
    // null element throws NullPointerException.
    for (int i=0;i<maxCount&&iter.hasNext();i++) {
      buffer.append(listSep).append(iter.next().toString());
      listSep = ",";
    }
  }
  /**
   * Method to repeat a string 'count' times
   *
   * @param strToRepeat   string to be repeated
   * @param count number to repeat
   * @return String repeated
   * @exception CCLException
   */
  public static String repeat(String strToRepeat, int count) throws CCLException {
    if (CCLCheck.isBadString(strToRepeat))
      throw new CCLException("String to repeat must be provided");
    if (count < 0)
      throw new CCLException("Value for count must be >= 0");
    StringBuffer rc = new StringBuffer();
    for (int i=0; i < count; i++) {
      rc.append(strToRepeat);
    }
    return rc.toString();
  }
  /**
   * Method to right justify a String to a specified length
   * Padding char is SPACE.  Check performed to ensure that strToPad.length >= newLength.
   *
   * @param strToPad   String to be right justified
   * @param newLength length of the String
   * @return String right justified
   * @exception CCLException
   */
  public static String rightJustify(String strToPad, int newLength) throws CCLException {
    return rightJustify(strToPad, newLength, " ");
  }
  /**
   * Method to right justify a String to a specified length using a supplied padding String
   * Check performed to ensure that strToPad.length >= newLength.
   *
   * @param strToPad   String to be right justified
   * @param newLength length of the String
   * @param strToPadWith   String  to pad the String with
   * @return String right justified
   * @exception CCLException
   */
  public static String rightJustify(String strToPad, int newLength,
                                    String strToPadWith) throws CCLException {
    if (CCLCheck.isBadString(strToPadWith))
      throw new CCLException("Padding string must be provided");
    if (CCLCheck.isBadString(strToPad))
      throw new CCLException("Input string must be provided");
    // A string longer than newLength is returned untouched and never truncated.
    if (newLength < strToPad.length())
      return strToPad;

    StringBuffer sb = new StringBuffer();
    int lenPadString = newLength - strToPad.length();
    // repeat may give more than lenPadString characters for a multi-character pad, so it is
    // trimmed; "ab" padding 3 gives "aba".
    String padding = repeat(strToPadWith, lenPadString);
    sb.append(padding.substring(0, lenPadString));
    sb.append(strToPad);
    return sb.toString();
  }
  /**
   * Method to left justify a String to a specified length
   * Padding char is SPACE
   *
   * @param strToPad   String to be left justified
   * @param newLength length of the String
   * @return String left justified
   * @exception CCLException
   */
  public static String leftJustify(String strToPad, int newLength) throws CCLException {
    return leftJustify(strToPad, newLength, " ");
  }
    /**
   * Method to left justify a String to a specified length using a supplied padding String
   *
   * @param strToPad   String to be left justified
   * @param newLength length of the String
   * @param strToPadWith String to be used to pad up to the specified length
   * @return String left justified
   * @exception CCLException
   */
public static String leftJustify(String strToPad, int newLength,
                                 String strToPadWith) throws CCLException {
  if (CCLCheck.isBadString(strToPadWith))
    throw new CCLException("Padding string must be provided");
  if (CCLCheck.isBadString(strToPad))
    throw new CCLException("Input string must be provided");
  if (newLength < strToPad.length())
    return strToPad;

  int lenPadString = newLength - strToPad.length();
  String padding = repeat(strToPadWith, lenPadString);
  StringBuffer sb = new StringBuffer(strToPad);
  sb.append(padding.substring(0, lenPadString));
  return sb.toString();
}

  /**
   * Method to center a String based on the given line size.
   *
   * @param strToCenter   String to be centered
   * @param lineSize Length of the line that the String is to be centered in
   * @return String centered
   * @exception CCLException
   */
public static String center(String strToCenter, int lineSize) throws CCLException {
  if (CCLCheck.isBadString(strToCenter))
    throw new CCLException("String to be centered cannot be empty");
  if (lineSize < 0)
    throw new CCLException("Invalid linesize");
  // This cannot hold once isBadString has passed above.
  if ((strToCenter == null) || (strToCenter.length() == 0))
    return (strToCenter);

  // Calculate the number of spaces to pad to the left of the string to camter it
  int spacesToLeft = (lineSize - strToCenter.length()) / 2;

  // Right justify strToCenter to the correct length based on spacesToLeft,
  // then left justify the line size
  return leftJustify(rightJustify(strToCenter, spacesToLeft + strToCenter.length(), " "), lineSize, " ");
}
}
