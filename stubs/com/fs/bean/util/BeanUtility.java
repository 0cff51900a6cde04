/*
 * Stand-in for the maker's com.fs.bean.util.BeanUtility (not served): nativeToUnicode moves
 * Thai TIS-620 bytes carried as chars (0xA1-0xFB) to their Unicode letters (U+0E01-U+0E5B).
 */
package com.fs.bean.util;

public class BeanUtility {

	public static String nativeToUnicode(String text) {
		if (text == null) return null;
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] >= 0xA1 && chars[i] <= 0xFB) chars[i] += 0x0D60;
		}
		return new String(chars);
	}
}
