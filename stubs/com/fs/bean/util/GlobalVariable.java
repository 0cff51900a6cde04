/*
 * Stand-in for the maker's com.fs.bean.util.GlobalVariable (not served): a setting is the
 * system property of that name, else the entry of global_config.properties on the classpath.
 */
package com.fs.bean.util;

import java.io.InputStream;
import java.util.Properties;

public class GlobalVariable {
	private static Properties settings = null;

	public static Object getVariable(String name) {
		String value = System.getProperty(name);
		if (value != null) return value;
		return load().getProperty(name);
	}

	private static synchronized Properties load() {
		if (settings == null) {
			settings = new Properties();
			try (InputStream is = GlobalVariable.class.getClassLoader().getResourceAsStream("global_config.properties")) {
				if (is != null) settings.load(is);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return settings;
	}
}
