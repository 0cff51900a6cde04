/*
 * keeps a static cache of links keyed by bean name, creating each one on its first request from a
 * Spring XML bean factory read from SMART_CONFIG. unlink() closes every cached link and empties
 * the cache. Both methods are synchronized on the class, so a lookup never runs during teardown.
 */
package com.fs.dev.smart;

import com.fs.bean.misc.Trace;
import com.fs.dev.smart.aps.SmartConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.InputStreamResource;

/**
 * keeps one open link for each bean name of smart_config.xml until unlink().
 */
public class SmartLinkManager extends SmartConfig
{
	private static Map links = new HashMap();

	public static String getDefaultConfig()
	{
		return "smartlink";
	}

	public static synchronized SmartLinkInterface getSmartLinkInterface(String beanName) throws Exception
	{
		// a null or blank name falls back to "smartlink", so both calls share that one cached
		// link.
		if (beanName == null || beanName.trim().length() <= 0)
			beanName = getDefaultConfig();
		SmartLinkInterface result = (SmartLinkInterface)links.get(beanName);
		if (result == null)
		{
			System.out.println("request interface of "+beanName+" on "+SMART_CONFIG);
			// the config is read, and a new factory built, only when the name is not yet cached.
			BeanFactory factory = new XmlBeanFactory(new InputStreamResource(getInputStream(null, SMART_CONFIG)));
			result = (SmartLinkInterface)factory.getBean(beanName);
			links.put(beanName, result);
		}
		return result;
	}

	public static synchronized void unlink()
	{
		for (Iterator it = links.values().iterator(); it.hasNext();)
		{
			try
			{
				((SmartLinkInterface)it.next()).close();
			}
			catch (Exception ex)
			{
				Trace.error(ex);
			}
		}
		// the cache is cleared even when some close() failed, so the next request builds a new
		// bean.
		links.clear();
	}
}
