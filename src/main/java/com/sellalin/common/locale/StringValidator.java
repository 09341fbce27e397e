/*
 * A string counts as non-empty unless it is null or of length 0, so whitespace passes. allNotEmpty
 * is true when given no arguments.
 */
package com.sellalin.common.locale;

public class StringValidator {

	public static boolean allNotEmpty(String... strings) {
		for (String string : strings) {
           if ( ! isNotEmpty(string)) {
        	   return false;    
           }
        }
		return true;
	}
	
	public static boolean isNotEmpty(String str) {
		return ((str != null) && (str.length() > 0));
	}
}
