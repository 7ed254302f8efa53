/*
 * Turns a null string into an empty one; other strings pass through unchanged.
 */
package com.fendelix.inmama.util;

public class StringValues {
	 public static String valueOf(String str) {
	        return str == null ? "" : str;
	    }
}
