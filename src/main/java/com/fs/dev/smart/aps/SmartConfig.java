/*
 * Locates and opens a configuration file as an InputStream. getInputStream tries a given URL
 * first, then the smart.config system property (either a directory holding the file or the file
 * itself), then the context class loader's resources. An existing smart.config path takes
 * precedence over an already opened URL stream, which is closed first. The classpath lookup runs
 * only when no URL stream was opened. Instances carry just a file name, defaulting to
 * smart_config.xml, and a config name.
 */
package com.fs.dev.smart.aps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

public class SmartConfig implements Serializable {

	protected static String SMART_CONFIG	= "smart_config.xml";

	private String configName				= null;
	private String configFile				= SMART_CONFIG;

	public SmartConfig() {
	}

	public String getConfigFile() {
		return configFile;
	}

	public String getConfigName() {
		return configName;
	}

	protected InputStream getInputStream(URL url) {
		return getInputStream(url, getConfigFile());
	}

	/**
	 * Failures opening the URL are swallowed, so is stays null and the later steps take over;
	 * exceptions in the property branch are printed and control falls through.
	 */
	protected static InputStream getInputStream(URL url, String filename) {
		InputStream is = null;
		if (url != null) {
			try {
				is = url.openStream();
				System.out.println("loading " + url);
			} catch (Exception e) {
			}
		}

		String propname = "smart.config";
		String filedir = System.getProperty(propname);
		try {
			if (filedir != null) {
				File f = new File(filedir);
				if (f.exists()) {
					if (is != null) is.close();
					if (f.isDirectory()) {
						String fullfilename = filedir + System.getProperty("file.separator") + filename;
						System.out.println("loading " + fullfilename);
						return new FileInputStream(fullfilename);
					} else {
						System.out.println("loading " + filedir);
						return new FileInputStream(filedir);
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached when the URL was null or failed and the property named no existing path; if
		// getResource finds nothing, null is returned.
		if (is == null) {
			File file = getResource(filename);
			System.out.println("loading : " + file);
			if (file != null) {
				try {
					return new FileInputStream(file);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return is;
	}

	/**
	 * Tries the plain name, then a leading-slash form, then META-INF/ and /META-INF/ forms,
	 * stopping at the first hit; for example, a file present only under META-INF resolves on the
	 * third lookup. Returns null for a null or blank name or when nothing matches.
	 */
	public static File getResource(String filename) {
		if(filename==null || filename.trim().equals("")) return null;
		URL url = null;
		File file = null;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		url = classLoader.getResource(filename);
		if (url == null) {
			url = classLoader.getResource("/" + filename);
		}
		if (url == null) {
			url = classLoader.getResource("META-INF/" + filename);
		}
		if (url == null) {
			url = classLoader.getResource("/META-INF/" + filename);
		}
		if (url != null) {
			// Falls back to the URL's path text when the URL cannot be turned into a file URI,
			// such as a resource inside a jar.
			try { file = new File(url.toURI()); } catch (Exception ex) { file = new File(url.getFile()); }
		} else {
			file = null;
		}
		return file;
	}

	public void setConfigFile(String fileName) {
		this.configFile = fileName;
	}

	public void setConfigName(String configName) {
		this.configName = configName;
	}
}
