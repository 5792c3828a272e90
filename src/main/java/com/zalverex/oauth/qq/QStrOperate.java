/*
 * True only for a non-null string that trim leaves non-empty.
 */
package com.zalverex.oauth.qq;

public class QStrOperate {

	public static boolean hasValue(String str) {
		return str != null && str.trim().length() > 0;
	}
}
