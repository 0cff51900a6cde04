/*
 * Locates an XML configuration file and returns the first element with the configured tag name
 * whose id equals a requested id, wrapped as a ClientAuthenticator. The file is searched for in a
 * directory or file path taken from a system property (named by the property-name field) or,
 * failing that, the global CONFIG_PATH variable. If that path does not exist, the context
 * classloader is searched instead. Each getAuthenticator call reopens and reparses the file, so
 * file edits are seen on the next call.
 */
package com.fs.dev.smart.service;

import com.fs.bean.util.GlobalVariable;
import com.fs.dom.DOMReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Configuration implements Serializable
{
	/**
	 * File name appended to a configured directory or looked up on the classpath; null after the
	 * no-argument constructor until setFileName is called.
	 */
	private String clientFile = null;
	private String clientProp = null;
	private String tagName = null;
	public Configuration()
	{
	}

	public Configuration(String tagName)
	{
		this.tagName = tagName;
	}

	public Configuration(String tagName, String fileName, String propertyName)
	{
		this.tagName = tagName;
		clientFile = fileName;
		clientProp = propertyName;
	}

	/**
	 * Returns null when no stream is found, when no element matches, or when any exception is
	 * caught and printed, so callers cannot tell these cases apart.
	 */
	public Authenticator getAuthenticator(String id)
	{
		try
		{
			InputStream is = getInputStream();
			if(is!=null)
			{
				DOMReader dom = new DOMReader();
				Document document = dom.parseXML(is);
				Element root = document.getDocumentElement();
				// getElementsByTagName searches the whole subtree below the root, so nested
				// elements with this tag are candidates too.
				NodeList children = root.getElementsByTagName(getTagName());
				for(int i=0;i<children.getLength();i++)
				{
					Node child = children.item(i);
					ClientAuthenticator client = new ClientAuthenticator((Element)child);
					// The first element in document order wins, and later elements with the same
					// id are ignored.
					if(client.getId().equals(id))
					{
						return client;
					}
				}		
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public String getFileName()
	{
		return clientFile;
	}

	/**
	 * Example: if the property user.config is /etc/app and that is a directory,
	 * /etc/app/user_config.xml is opened. If it names an existing file, that file is opened
	 * whatever the file name field says. A missing file inside an existing directory throws from
	 * FileInputStream rather than falling back to the classpath.
	 */
	protected InputStream getInputStream() throws Exception 
	{
		String filename = getFileName();
		String propname = getPropertyName();
		// A set system property takes precedence over the CONFIG_PATH global.
		String filedir = (propname == null) ? null : System.getProperty(propname);
		if(filedir==null)
		{
			filedir =(String) GlobalVariable.getVariable("CONFIG_PATH");
		}
		InputStream is = null;
		boolean found = false;
		if(filedir!=null)
		{
			File f = new File(filedir);
			if(f.exists())
			{
				if(f.isDirectory())
				{
					String fullfilename = filedir + System.getProperty("file.separator") + filename;
					is = new FileInputStream(fullfilename);
					found = true;
				}
				else
				{
					is = new FileInputStream(filedir);
					found = true;
				}		
			}
		}
		// Reached only when no path is configured or the configured path does not exist.
		if(!found)
		{
			is = getInputStream((URL)null);
		}
		return is;
	}
	
	/**
	 * Tries the URL, then the context classloader with the bare name, a leading slash, META-INF/
	 * and /META-INF/, stopping at the first non-null stream. Each failure is swallowed, so the
	 * result is null if every attempt fails.
	 */
	private InputStream getInputStream(URL url) 
	{
		InputStream is = null;
		if (url != null) 
		{
			try 
			{
				is = url.openStream();
			} 
			catch (Exception e) 
			{
			}
		}
		// try to load from context classloader
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		String filename = getFileName();
		if (is == null) 
		{
			try 
			{
				is = classLoader.getResourceAsStream(filename);
			} 
			catch (Exception e) 
			{
			}
		}
		if (is == null) 
		{
			try 
			{
				is = classLoader.getResourceAsStream("/" + filename);
			} 
			catch (Exception e) 
			{
			}
		}
		if (is == null) 
		{
			try 
			{
				is = classLoader.getResourceAsStream("META-INF/" + filename);
			} 
			catch (Exception e) 
			{
			}
		}
		if (is == null) 
		{
			try 
			{
				is = classLoader.getResourceAsStream("/META-INF/" + filename);
			} 
			catch (Exception e) 
			{
			}
		}
		return is;
	}
	
	public String getPropertyName()
	{
		return clientProp;
	}

	/**
	 * Runs the same four-step classloader search but returns a File built from the resource URL's
	 * path. A null or blank name, or no match, gives null.
	 */
	public static File getResource(String filename)
	{
		if (filename == null || filename.trim().equals("")) 
		{
			return null;
		}
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		URL url = classLoader.getResource(filename);
		if (url == null) 
		{
			url = classLoader.getResource("/" + filename);
		}
		if (url == null) 
		{
			url = classLoader.getResource("META-INF/" + filename);
		}
		if (url == null) 
		{
			url = classLoader.getResource("/META-INF/" + filename);
		}
		if (url != null) 
		{
			return new File(url.getFile());
		}
		return null;
	}
	
	public String getTagName()
	{
		return tagName;
	}
	
	public void setFileName(String filename)
	{
		clientFile = filename;
	}
	public void setPropertyName(String propname)
	{
		clientProp = propname;
	}
}
