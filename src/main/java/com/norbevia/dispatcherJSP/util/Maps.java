package com.norbevia.dispatcherJSP.util;

import com.norbevia.ccl4j.exceptions.CCLRuntimeException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that render maps as text, pull keys or values into arrays, merge maps and check
 * String maps against allowed keys and values.
 */
public class Maps {
  public static String mapToString(Map map) {
    return mapToString(map, true);
  }
  /**
   * Appends the map to sb; a null map gives "<null map>" and an empty one "{ <empty map> }".
   */
  public static void mapToSB(StringBuffer sb, int nIndent, boolean bNewLine, Map map) {
    if (map == null) {
      sb.append("<null map>");
      return;
    }
    int size = map.size();
    if (size == 0) {
      sb.append("{ <empty map> }");
      return;
    }
    Set keySet = map.keySet();
    Iterator iter = keySet.iterator();
    String[] names = new String[size];
    int y = 0;
    Object key = null;
    Integer integer = null;

    // Keys must be String or Integer; any other key type makes the Integer cast throw
    // ClassCastException.
    while (iter.hasNext()) {
      key = iter.next();
      try {
        names[y] = (String)key;
      }
      catch (ClassCastException cce) {
        integer = (Integer)key;
        names[y] = String.valueOf(integer);
      }
      y++;
    }

    // Keys and values are read by two separate iterations, so they line up by index only if the
    // map yields values in the same order as keys.
    Collection collect = map.values();
    iter = collect.iterator();
    Object[] values = new Object[size];
    int valIndex = 0;
    while (iter.hasNext()) {
      values[valIndex] = iter.next();
      valIndex++;
    }

    Arrays.nameValueArraysToSB(sb, names, values, true, bNewLine, nIndent);
  }

  public static String mapToString(Map map, boolean breakLines) {
    StringBuffer sb = new StringBuffer(500);

    Maps.mapToSB(sb, 0, breakLines, map);

    String s = sb.toString();
    return s;
  }

  public static String mapKeysToString(Map map) {
    StringBuffer sb = new StringBuffer(500);

    Maps.mapKeysToSB(sb, 0, true, map);

    String s = sb.toString();
    return s;
  }
  /**
   * Unlike mapToSB, every key here must be a String or the cast throws ClassCastException.
   */
  public static void mapKeysToSB(StringBuffer sb, int nIndent, boolean bNewLine, Map map) {
    if (map == null) {
      sb.append("<null map>");
      return;
    }
    int size = map.size();
    if (size == 0) {
      sb.append("{ <empty map> }");
      return;
    }
    Set keySet = map.keySet();
    Iterator iter = keySet.iterator();
    String[] names = new String[size];
    int y = 0;
    while (iter.hasNext()) {
      names[y] = (String)iter.next();
      y++;
    }
    sb.append("{");
    StringUtils.indentToSB(sb, nIndent, bNewLine);
    Arrays.arrayToSB(sb, nIndent, bNewLine, names);
    sb.append("}");
  }

  /**
  * Return the keys as an array
  */
  public static Object[] mapKeysToArray(Map map) {
    if (map == null) {
      return (new Object[0]);
    }
    int size = map.size();
    if (size == 0) {
      return (new Object[0]);
    }
    Object[] array = new Object[size];

    Collection keys = map.keySet();
    Iterator iter = keys.iterator();
    int i=0;
    while (iter.hasNext()) {
      array[i] = iter.next();
      i++;
    }
    return array;
  }

  /**
  * Return the keys as a String array - only use if all keys are of type String
  */
  public static String[] mapKeysToStringArray(Map map) {
    if (map == null) {
      return (new String[0]);
    }
    int size = map.size();
    if (size == 0) {
      return (new String[0]);
    }
    String[] array = new String[size];

    Collection keys = map.keySet();
    Iterator iter = keys.iterator();
    int index=0;
    try {
      // Throws ClassCastException if the keys are not all String objects
    while (iter.hasNext()) {
      // On failure, index is the position of the first non-String key, which the message reports.
      array[index] = (String)iter.next();
      index++;
    }
    }
    catch (ClassCastException cce) {
      throw new CCLRuntimeException("Map key at index '"+index+"' is not of type String. Use mapKeysToArray()");
    }
    return array;
  }

  /**
  * Return the values as an array
  */
  public static Object[] mapValuesToArray(Map map) {
    if (map == null) {
      return (new Object[0]);
    }
    int size = map.size();
    if (size == 0) {
      return (new Object[0]);
    }
    Object[] array = new Object[size];

    Collection values = map.values();
    Iterator iter = values.iterator();
    int i=0;
    while (iter.hasNext()) {
      array[i] = iter.next();
      i++;
    }
    return array;
  }
  /**
  * Return the values as a String.
  */
  public static String mapValuesToString(Map map) {
    if (map == null) {
      return "Null map.";
    }
    int size = map.size();
    if (size == 0) {
      return "Empty map.";
    }
    Collection collect = map.values();
    Iterator iter = collect.iterator();
    Object[] values = new Object[size];
    int i=0;
    while (iter.hasNext()) {
      values[i] = iter.next();
      i++;
    }
    // The suffix warns that element order follows the map's iteration order, not insertion or key
    // order.
    return (Arrays.arrayToString(values)+" - (Not in order!)");
  }
  /**
  * Given a map who's keys are Strings and values are Integers and an integer value.
  * Go through the list to search for a matching value.
  * @args    map       HashMap to search through
  *          intValue  int value to look for in the map
  * @returns         The Key for the map entry whose value matches 'intValue'
  */
  public static Object findKeyWhoseValueMatchesIntValue(Map map, int intValue) {
    if (map == null) {
      return null;
    }
    int size = map.size();
    if (size == 0) {
      return null;
    }

    Object[] valuesArr = mapValuesToArray(map);
    int[] intArr = Arrays.integerArrayToIntArray(valuesArr);
    Object[] keyArr = mapKeysToArray(map);

    // intArr and keyArr are both built by iterating the same map, and the match relies on their
    // indexes pairing each key with its value.
    for (int i=0; i<size; i++) {
      if (intArr[i] == intValue)
        return (keyArr[i]);
    }
    return null;
  }

  /**
  * Copies the key/value pairs of the second map into the first map.
  * For duplicate keys, this method takes the value of the second map
  *
  * @args   targetMap the target map (could be null). On return, it has all the values of the source map added in to it
  *         addMap    the source map
  */
  public static void addMapToMap(HashMap targetMap, HashMap addMap, boolean replaceDuplicates) throws Exception {

    if ((targetMap == null) || (addMap == null)) {
      return;
    }

    Set keySet = addMap.keySet();
    Iterator iter = keySet.iterator();
    Object key = null;
    Object prevValue = null;

    while (iter.hasNext()) {
      key = iter.next();
      // The duplicate check comes before the put, so the existing value stays; keys copied before
      // the exception are kept.
      prevValue = targetMap.get(key);
      // A duplicate key whose previous value is null is silently overwritten even when
      // replaceDuplicates is false.
      if ((replaceDuplicates == false) && (prevValue != null)) {
        throw new Exception("addMapToMap: Cannot override an existing non-null value for key ("+key+"), unless the replaceDuplicates parameter is set to true.");
      }
      targetMap.put(key, addMap.get(key));
    }
  }
  /**
  * This utility function verifies the values in a String HashMap where
  * both the keys and the values are String values
  *
  * @args    map         The Map
  *          allowedKeysArray  The list of keys that can exist in the map.
  *                            If null or empty, the map must have no keys.
  *          allowedValuesArrays      If null, then do not check the values.
  *                            If non-null, then this is an array of arrays, one
  *                            array for each key of the allowedKeysArray above.
  *                            The values in each array element are the list of
  *                            acceptable values for the corresponding key.
  * @returns void. Throws a CCLRuntimeException if an error is encountered.
  */

  public static void verifyStringMap(HashMap map, String[] allowedKeysArray, String[][] allowedValuesArrays, String keyErrorMessage, String keyAlias, String valueErrorMessage) {
    if (map == null) {
      return;
    }
    if ((keyErrorMessage == null) || (keyErrorMessage.trim().length() <= 0))
      keyErrorMessage = "Invalid key of";

    if (keyAlias == null)
      keyAlias = "key";

    if ((valueErrorMessage == null) || (valueErrorMessage.trim().length() <= 0))
      valueErrorMessage = "Invalid value of";

    Collection keys = map.keySet();
    Iterator iter = keys.iterator();
    String key = null;
    String allowedKey = null;
    String value = null;
    String allowedValue = null;
    String[] allowedValuesArray = null;
    int allowedValuesArrayLen = 0;
    boolean allowed = false;
    int allowedKeysLen=0;
    int allowedValuesArraysLen=0;

    if (allowedKeysArray != null) {
      allowedKeysLen = allowedKeysArray.length;
    }
    if (allowedValuesArrays != null) {
      allowedValuesArraysLen = allowedValuesArrays.length;
      // The value lists pair with allowedKeysArray by index, so the two lengths must match.
      if (allowedValuesArraysLen != allowedKeysLen) {
        throw new CCLRuntimeException("The 'allowedKeysArray' array contains '"+allowedKeysLen+"' elements but the 'allowValues' array contains '"+allowedValuesArraysLen+"' elements - they must match if they are both specified.");
      }
    }

    int i=0;
    int j=0;
    int k=0;
    int allowedValuesArrayIndex = 0;
    while (iter.hasNext()) {
      key = (String)iter.next();

      if (key == null) {
        continue;
      }

      // An empty allowed-key list rejects the first non-null key found.
      if (allowedKeysLen <= 0) {
        throw new CCLRuntimeException(keyErrorMessage+" '"+key+"'. No values are allowed.");
      }

      allowed = false;

      allowedValuesArrayIndex=0;
      // verify the key
      for (j=0; j<allowedKeysLen; j++) {
        allowedKey = allowedKeysArray[j];

        if (allowedKey != null) {
          if (key.equalsIgnoreCase(allowedKey)) {
            allowed = true;
            allowedValuesArrayIndex = j;
            break;
          }
        }
      }

      if (allowed == true) {
        // verify the value
        allowedValuesArray = (allowedValuesArrays == null) ? null : allowedValuesArrays[allowedValuesArrayIndex];
        if (allowedValuesArray == null) {
          continue;
        }

        allowedValuesArrayLen = allowedValuesArray.length;
        value = (String)map.get(key);
        if (value == null) {
          throw new CCLRuntimeException(valueErrorMessage+" null for "+keyAlias+" '"+key+"'. Must be one of: "+Arrays.arrayToString(allowedValuesArray));
        }

        allowed = false;
        for (k=0; k<allowedValuesArrayLen; k++) {
          // This check sits inside a loop that runs only when the length is positive, so an empty
          // value list reaches the "Must be one of" error below instead.
          if (allowedValuesArrayLen <= 0) {
            throw new CCLRuntimeException(valueErrorMessage+" '"+value+"'. No values are allowed for "+keyAlias+" '"+key+"'");
          }
          allowedValue = allowedValuesArray[k];
          if (allowedValue != null) {
            if (value.equalsIgnoreCase(allowedValue)) {
              allowed = true;
              break;
            }
          }
        }
        if (allowed == false) {
          throw new CCLRuntimeException(valueErrorMessage+" '"+value+"' for "+keyAlias+" '"+key+"'. Must be one of: "+Arrays.arrayToString(allowedValuesArray));
        }
      }
      else {
        throw new CCLRuntimeException(keyErrorMessage+" '"+key+"'. Must be one of: "+Arrays.arrayToString(allowedKeysArray));
      }
    }
  }
}
