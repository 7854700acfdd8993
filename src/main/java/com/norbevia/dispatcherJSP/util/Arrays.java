package com.norbevia.dispatcherJSP.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * Useful functions to work with arrays 
 *
 */
public class Arrays {
	
	/**
	 * Converts an ArrayList containing Strings to a String array.
	 * @param aList
	 * @return String[], or null if aList is null
	 */
	public static String[] arrayListToStringArray(ArrayList aList){
		// Null in gives null out, unlike the other converters here, which return an empty array
		// for null input.
		String[] returnArray = null;
		if(aList==null) return returnArray;
		int nValues = aList.size();
		if(nValues<=0) return new String[0];
		returnArray = new String[nValues];
		// toArray throws ArrayStoreException if any element is not a String, and null elements
		// stay null.
		aList.toArray(returnArray);
		return returnArray;
	}

	/**
	 * convert an array of objects holding Strings to an array of Strings,
	 * casting each element to String
	 */
	public static String[] objectArrayToStringArray(Object[] objArr) {
		if(objArr==null) return new String[0];
		int len = objArr.length;
		if(len==0) return new String[0];
		String[] array = new String[len];
		for(int i=0; i< len; i++) {
			// Any non-String element throws ClassCastException; null elements pass through as
			// null.
			array[i] = (String)objArr[i];
		}
		return array;
	}


	/**
	 * convert an array of objects containing Integers into an array
	 * of ints.
	 */
	public static int[] integerArrayToIntArray(Object[] integers) {
		if(integers==null) return new int[0];
		int len = integers.length;
		if(len==0) return new int[0];
		int[] array = new int[len];
		for(int i=0; i< len; i++) {
			// A null element throws NullPointerException and a non-Integer element throws
			// ClassCastException.
			array[i] = ((Integer)integers[i]).intValue();
		}
		return array;
	}


	/**
	 * Appends the printed values of the elements of the array to the StringBuffer argument.
	 * (Only the values are appended, not any keys or indices... that would be the job of nameValueArraysToSB() )
	 * @param sb	where the values are appended
	 * @param nIndent	the number of indentations
	 * @param bNewLine	whether the values are placed on separate lines
	 * @param values	the values to print
	 */
	public static void arrayToSB(StringBuffer sb, int nIndent, boolean bNewLine, Object[] values) {
		// Passing null names selects the bracketed array form; showNulls is always true here.
		nameValueArraysToSB(sb, null, values, true, bNewLine, nIndent);
	}

	/**
	 * @return a String representation of the given boolean array.
	 */
	public static String booleanArrayToString(boolean[] values) {
		if(values==null) return "<null_array>";
		int len = values.length;
		if(len==0) return "[]";
		String string = "[ ";
		for(int i=0; i< len; i++) {
			// Each value is followed by one space, so {true,false} gives "[ true false ]".
			string += (values[i]+" ");
		}
		return string +"]";
	}
	
	/**
	 * 
	 * (Only the values are appended, not any keys or indices... that would be the job of nameValueArraysToSB() )
	 * Returns a bracketed array representation of the given array of type Object[]
	 * where each element has been converted to a String using toString().
	 */
	public static String arrayToString(Object[] values) {
		return nameValueArraysToString(null, values, true, true);
		}

	/**
	 * @param values	the byte array to convert to a String
	 * @return a String representation of the byte array, with each byte converted to a char.
	 */
	public static String byteArrayToString(byte[] values){
		return byteArrayToString(values, -1);
	}

	/**
	 * @return A String representation of the given byte array, with each byte converted to a char.
	 * @param values	the byte array to convert to a String
	 * @param showLen	the max number of bytes to convert. If showLen < 0, then all bytes are converted.
	 */
	public static String byteArrayToString(byte[] values, int showLen){
		return byteArrayToString(values, 0, showLen);
	}

	/**
	 * @return A String representation of the given byte array, with each byte converted to a char.
	 * @param values	the byte array to convert to a String
	 * @param startIndex the array index to start at
	 * @param showLen	the max number of bytes to convert. If showLen < 0, then all bytes are converted.
	 */
	public static String byteArrayToString(byte[] values, int startIndex, int showLen){
		if(values==null) return "<null_array>";
		// A negative start index is clamped to 0, not reported.
		if(startIndex < 0) startIndex = 0;

		int maxLen = values.length;
		int len = maxLen;

		if(showLen >= 0) len = showLen;
		// len becomes an exclusive end index, for example startIndex 2 and showLen 3 give an end
		// of 5, capped at the array length.
		len += startIndex;
		if(len > maxLen)  len = maxLen;

		// Also covers an empty array with startIndex 0, so the len==0 check below is reached only
		// when startIndex is 0 and len is 0.
		if(showLen == 0) return "[]";
		if(startIndex >= len)
			return "[error startindex("+startIndex+") exceeds maximum valid index ("+(len-1)+")]";
		if(len==0) return "[]";
		String string = "[ ";
		for(int i=startIndex; i< len; i++) {
			// Each byte is cast directly to a char with sign extension, so negative bytes map to
			// chars above 0xFF rather than being decoded.
			string += (char)values[i];
		}
		// The note is only added when showLen is positive, even if the array was shorter than
		// showLen.
		return string +"]"+(showLen > 0 ? (" - limited to ("+showLen+") bytes") : "");
	}

	public static String stringArrayToSqlList(String[] stringArray)
	{
		// Null or empty input gives null rather than "()", so callers must check before building
		// an IN clause.
		if (stringArray == null) return null;
		int len = stringArray.length;
		if (len == 0) return null;
		StringBuffer sb = new StringBuffer(len * 5 + 5);
		String string = null;
		sb.append("(");
		for (int i = 0; i < len; i++) 
		{
			string = stringArray[i];
			if (string != null)
			{
				// the separator goes before every element but the first one written
				if (sb.length() > 1) sb.append(", ");
				sb.append("'");
				// escape embedded quotes so the value stays a single SQL literal
				sb.append(string.replace("'", "''"));
				sb.append("'");
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Diagnostic print of the contents of an object array;
	 * @param values the Object array
	 */
	public static void debugArray(Object[] values) {
		String string = nameValueArraysToString(null, values, true, true);
		System.out.println("Array: "+string);
	}

	/**
	 * Returns a name value string representation of the given two arrays, is typically of the form "{name1=value1, name2=value2, name3=value3}"
	 * @param names		the array containing tags for the values
	 * @param values	an array of values, with corresponding names or tags in name[]
	 * @param showNulls	passed on when printing nested arrays
	 * @param breakLines	a flag to determine whether to put the pairs on separate lines
	 * @return	a name value string representation of the given two arrays
	 * @see StringUtils#valueToSB(StringBuffer, String, String)
	 */
	public static String nameValueArraysToString(Object[] names, Object[] values, boolean showNulls, boolean breakLines)
	{
		StringBuffer sb = new StringBuffer(800);
		nameValueArraysToSB(sb, names, values, showNulls, breakLines, 0);
		String sRet = sb.toString();
		return sRet;
	}

	/**
	 * Appends a name value string representation of the given two arrays, may be of the form "{name1=value1, name2=value2, name3=value3}"
	 * @param sb	where the name-value pairs are appended
	 * @param names	the array containing tags for the values
	 * @param values	an array of values, with corresponding names or tags in names[]
	 * @param showNulls	passed on when printing nested arrays
	 * @param breakLines	a flag to determine whether to put the pairs on separate lines
	 * @param nIndent	the number of indentations
	 * @see StringUtils#valueToSB(StringBuffer, String, String)
	 */
	public static void nameValueArraysToSB(StringBuffer sb, Object[] names, Object[] values, boolean showNulls, boolean breakLines, int nIndent)
	{
		int nNextIndent = nIndent + 1; // indentation used for nested arrays
		boolean bShowNames = false;
		boolean array = true;
		String prefix = "[";
		String suffix = "]";
		if(names!=null){
			prefix = "{";
			suffix = "}";
			array = false;
			bShowNames = true;
		}
		sb.append(prefix);
		if(values==null)
		{
			sb.append(array ? "<null_array>" : "<null_values_array>");
			sb.append(suffix);
			return;
		}
		int numValues = values.length;
		if(names!=null)
		{
			int numNames = names.length;
			// An empty names array is treated as no names, yet the braces chosen above are kept.
			if(numNames==0)
				names = null;  // make it consistent
			else if(numNames!=numValues){
				sb.append("<Mismatched sizes on names and values arrays>");
				sb.append(suffix);
				return;
			}
		}
		int count=0;
		for(int i=0; i< numValues; i++)
		{
			// Indentation and line breaks are applied only when there is more than one value, so
			// single-element arrays print inline.
			if(numValues>1) StringUtils.indentToSB(sb, nIndent, breakLines);
			Object name = null;
			Object value = null;
			if(names!=null) name = names[i];
			value = values[i];

			if(value==null){
				if(name!=null){
					sb.append(name); sb.append("=<null>");
				}
				else sb.append("<null>");
				// Only null values get an explicit comma here; separators for non-null values are
				// left to StringUtils.valueToSB.
				if(i < (numValues-1) && !breakLines) sb.append(", ");
			}
			else{
				if(value instanceof Object[]){
					if(name!=null){
						sb.append(name); sb.append("=");
					}
					// Nested arrays are printed without names at one deeper indent; the recursion
					// has no depth limit, so a self-containing array overflows the stack.
					nameValueArraysToSB(sb, null, (Object[])value, showNulls, breakLines, nNextIndent);
				}
				else{
					String sName = null;
					if(name!=null) sName = name.toString();
					String sValue = null;
					if(value!=null) sValue = value.toString();
					StringUtils.valueToSB(sb, sName, sValue);
				}
				count++;
			}
		}
		if(numValues > 1)
			StringUtils.indentToSB(sb, (nIndent-1), breakLines);
		sb.append(suffix);
	}


	/** Converts a vector containing String values to an array of String */
	public static String[] vectorToStringArray(Vector vector){
		if(vector==null) return new String[0];
		Object element = null;
		int count = vector.size();
		String[] stringValues = new String[count];
		String stringValue = null;
		for(int i=0; i< count; i++) {
			element = vector.get(i);
			if(element==null) stringValue = null;
			else stringValue = String.valueOf(element);
			stringValues[i] = stringValue;
		}
		return stringValues;
	}

	public static int[] makeIntArray(String commaSeparatedNumbers) {
		StringTokenizer tokens;
		// Null input throws NullPointerException; empty tokens from ",," are skipped by
		// StringTokenizer, so "1,,2" gives {1,2}.
		tokens = new StringTokenizer( commaSeparatedNumbers, ",");
		int[] numbers = new int[ tokens.countTokens() ];
		int i = 0;
		while ( tokens.hasMoreTokens())
			numbers[i++] = Integer.parseInt( tokens.nextToken());
		return numbers;
	}

	public static String[] stringToStringArray(String listString, String separator)
		throws Exception {
		ArrayList al = new ArrayList();

		int next = 0;
		// Null input throws NullPointerException before the try block.
		int first = listString.indexOf(separator);

		try {
			if (first == -1) //only one element in list
				al.add(listString);
			else {
				// A leading separator produces no empty first element.
				if (first > 0) { //get first element (it has no leading separator)
					String s = listString.substring(0, first);
					al.add(s);
				}

				while (first >= 0) {
					String s = null;
					next = listString.indexOf(separator, first + separator.length());
					if (next > -1) {
						s = listString.substring(first + separator.length(), next);
					} else {
						s = listString.substring(first + separator.length());
					}

					first = next;
					// A trailing separator adds an empty string as the last element.
					al.add(s.trim());
				}
			}
		}catch (Exception e){}

		String[] strArray = new String[al.size()];
		Iterator it = al.iterator();
		int i = 0;
		while (it.hasNext()) {
			strArray[i++] = ((String)it.next()).trim();
		}

		return strArray;
	}

}
