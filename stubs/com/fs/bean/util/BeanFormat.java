/*
 * Stand-in for the maker's com.fs.bean.util.BeanFormat (not served): date formatting.
 */
package com.fs.bean.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BeanFormat {

	public String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
