/*
 * Hands a delivery XML document to SmartManager for processing and returns an XML status package
 * from HeaderValidation.createPackage. transportData loads the configuration form, parses the text
 * into a DeliveryDocument, passes on the caller id and annotation, runs execute, and logs the
 * start time, the input and the elapsed time. main is a command-line driver that feeds
 * transportData a built-in sample, a file (-f, with optional -enc) or a document built through the
 * bean API (-doc).
 */
package com.fs.dev.smart.service;

import com.fs.dev.smart.aps.SmartLogger;
import com.fs.dev.smart.aps.SmartManager;
import com.fs.dev.smart.bean.ChannelElement;
import com.fs.dev.smart.bean.DeliveryDocument;
import com.fs.dev.smart.bean.DeliveryElement;
import com.fs.dev.smart.bean.FormDocument;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Date;

public class TransportImplement implements Serializable 
{
	/**
	 * Static, so every instance writes to the same transport.log logger.
	 */
	public static SmartLogger out = SmartLogger.getInstance("transport.log"); 
	/**
	 * Caller and annotation are forwarded to SmartManager unchanged. TransportService fills them
	 * with the authenticated user id and remote address.
	 */
	private String caller = null;
	private String annotation = null;
	public TransportImplement(){	}
	
	public TransportImplement(String caller) 
	{
		this.caller = caller;
	}
	public String getAnnotation() 
	{
		return annotation;
	}
	public String getCaller() 
	{
		return caller;
	}
	
	/**
	 * Options may appear in any order and match ignoring case; -f and -enc take the following
	 * argument as their value. A trailing -f with no value is ignored. With no arguments, usage is
	 * printed but execution continues with the built-in sample.
	 */
	public static void main(String args[]) 
	{
		if (args.length <= 0) 
		{
			usage();
		}
		try 
		{
			String filename = null;
			String encoding = "UTF-8";
			boolean docflag = false;
			for (int i = 0, isz = args.length; i < isz; i++) 
			{
				String para = args[i];
				if (para.equalsIgnoreCase("-f")) 
				{
					if (args.length > (i + 1)) 
					{
						filename = args[i + 1];
					}
				} 	
				else if (para.equalsIgnoreCase("-enc")) 
				{
					if (args.length > (i + 1)) 
					{
						encoding = args[i + 1];
					}
				}
				else if (para.equalsIgnoreCase("-doc")) 
				{
					docflag = true;
				}
			}
			// Default input used when neither -f nor -doc is given.
			StringBuffer buf = new StringBuffer();
			buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			buf.append("<root>");
			buf.append("\t<delivery form=\"TFSD005\">");
			buf.append("\t\t<channel type=\"mail\" name=\"smartmail\" target=\"user.one@mail.example\"/>");
			buf.append("\t\t<properties>");
			buf.append("\t\t\t<property name=\"owner\" value=\"TSO\"/>");
			buf.append("\t\t\t<property name=\"share\" value=\"BBL\"/>");
			buf.append("\t\t\t<property name=\"refer\" value=\"SE-20090410-00001\"/>");
			buf.append("\t\t</properties>");
			buf.append("\t</delivery>");
			buf.append("</root>");				
			// -f takes priority over -doc. Each line read is rejoined with the platform line
			// separator, and a read failure prints the error and returns without transporting.
			if (filename != null) 
			{
				buf = new StringBuffer();
				try (FileInputStream fin = new FileInputStream(filename))
				{
				    BufferedReader br = null;
				    // Only an explicitly blank -enc value falls back to the platform default
				    // charset, because the encoding starts as UTF-8.
				    if (encoding != null && !encoding.trim().equals("")) 
				    {
				      br = new BufferedReader(new InputStreamReader(fin, encoding));
				    } 
				    else 
				    {
				      br = new BufferedReader(new InputStreamReader(fin));
				    }
				    String line = null;
				    while ((line =br.readLine()) != null) 
				    {
				      buf.append(line + System.getProperty("line.separator"));
				    }
				}
				catch (IOException ex) 
				{
					ex.printStackTrace();
					return;
				}
			} 
			else if (docflag) 
			{
				DeliveryDocument doc = new DeliveryDocument();
				DeliveryElement delivery = (DeliveryElement) doc.createElement();
				ChannelElement channel = delivery.createChannel();
				channel.setType("mail");
				channel.setName("smartmail");
				channel.setTarget("user.one@mail.example,user.two@mail.example");
				delivery.setForm("TFSD005");
				delivery.setProperty("owner", "TSO");
	      		delivery.setProperty("share", "BBL");
	      		delivery.setProperty("refer", "SE-20090410-00001");
				delivery.addElement(channel);
				doc.addElement(delivery);			
				buf = new StringBuffer(doc.toXML());
				System.out.println(buf);
			}
			TransportImplement imp = new TransportImplement();
			String result = imp.transportData(buf.toString());			
			System.out.println("result = " + result);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	public void setAnnotation(String annotation) 
	{
		this.annotation = annotation;
	}
	public void setCaller(String caller) 
	{
		this.caller = caller;
	}
	/**
	 * A null input skips processing but still returns the success package. A missing configuration
	 * returns an error package. Any exception from parsing or execution is logged and returned as
	 * an error package carrying its message, or its class name when the message is null.
	 */
	public String transportData(String xmlDatas) throws Exception 
	{
		long st1 = System.currentTimeMillis();
		Date curdate = new Date();
		out.log("start transport @" + st1 + " - " + curdate);
		out.log(xmlDatas);		
		if (xmlDatas != null) 
		{
			FormDocument config = SmartManager.getConfiguration();
			if (config == null) 
			{
				return HeaderValidation.createPackage("", "Configuration not found");
			}
			try 
			{
				SmartManager man = new SmartManager(config);
				DeliveryDocument dd = new DeliveryDocument();
				dd.loadXML(xmlDatas);
				man.setDeliveryDocument(dd);
				man.setCaller(getCaller());
				man.setAnnotation(getAnnotation());
				man.execute();
			} 
			catch (Exception ex) 
			{
				out.log(ex);
				return HeaderValidation.createPackage("", (ex.getMessage()==null? ex.getClass().getName() : ex.getMessage()));
			}
		}
		long st2 = System.currentTimeMillis();
		// Elapsed time is end minus start in milliseconds; for example, 1000 and 1250 give 250
		// msecs. The line is labelled with the start time, not the end time.
		out.log("end transport @" + st1 + " response time " + (st2-st1) + " msecs.");
		return HeaderValidation.createPackage("success", "");
	}

	public static void usage() 
	{
		System.out.println("USAGE : " + TransportImplement.class);
		System.out.println("\t-f xml delivery file name");
		System.out.println("\t-enc file encoding");
	}
}
