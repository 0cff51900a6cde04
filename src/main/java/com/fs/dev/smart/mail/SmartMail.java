/*
 * Finds a mail-sending implementation through a Spring XML bean factory and drives it from the
 * command line. The constructor chooses the config bean name, which defaults to "smartmail"; the
 * system properties smart.mail.name and smart.mail.file can override the name and file.
 * getSmartMailInterface opens the config file through SmartConfig.getInputStream, builds an
 * XmlBeanFactory from it and casts the named bean. main reads flag/value pairs, copies each given
 * value onto that interface, and then either sends at once or starts sending in the background.
 */
package com.fs.dev.smart.mail;

import com.fs.dev.smart.aps.SmartConfig;
import com.fs.dev.smart.interfaces.SmartMailInterface;

import java.io.Serializable;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.InputStreamResource;

public class SmartMail extends SmartConfig implements Serializable
{
	public SmartMail()
	{
		initialize();
	}
	public static String getDefaultConfig()
	{
		return "smartmail";
	}
	/**
	 * retrieve SmartMailInterface from SmartConfig.<br>
	 * It must be called after SmartConfig is initialized.
	 *
	 * @return current instance of SmartMailInterface
	 */
	public SmartMailInterface getSmartMailInterface()
	throws Exception
	{
		// Uses this instance's config name and file, so any setConfigName or setConfigFile call
		// must come first; main makes these calls while parsing, before it requests the interface.
		return getSmartMailInterface(getConfigName(),getConfigFile());
	}

	/**
	 * retrieve SmartMailInterface from SmartConfig.
	 * @param beanName the bean name of target SmartMailInterface to return
	 * @return SmartMailInterface target
	 */
	public static SmartMailInterface getSmartMailInterface(String beanName)
	throws Exception
	{
		// Falls back to the SMART_CONFIG file when no file is given.
		return getSmartMailInterface(beanName,SMART_CONFIG);
	}

	public static SmartMailInterface getSmartMailInterface(String beanName, String configfile)
	throws Exception
	{
		System.out.println("request interface of "+beanName+" on " + configfile);
		SmartMailInterface result=null;
		// Each call opens a new stream and builds a new factory, so the config file is read again
		// on every request.
		InputStreamResource resource=
			new InputStreamResource(
				SmartConfig.getInputStream(null,configfile)
				);
		BeanFactory factory=new XmlBeanFactory(resource);
		System.out.println(factory.getBean(beanName));
		// The bean is fetched a second time for the result; the cast throws ClassCastException if
		// the configured bean does not implement SmartMailInterface.
		result=(SmartMailInterface)factory.getBean(beanName);
		System.out.println("interface class("+beanName+") : "+result);
		return result;
	}

	private void initialize()
	{
		setConfigName(getDefaultConfig());
		String smartname = System.getProperty("smart.mail.name");
		String smartfile = System.getProperty("smart.mail.file");

		// A null, empty or whitespace-only property is ignored, so the default name stays, and the
		// file stays whatever SmartConfig already holds.
		if( smartname !=null && !smartname.trim().equals("") )
			setConfigName(smartname );

		if( smartfile !=null && !smartfile.trim().equals("") )
			setConfigFile(smartfile);
	}

	public static void main(String[] args)
	{
		try
		{
			if( args.length>0 )
			{
				String msg=null,target=null,host=null,sender=null;
				String subject=null,encoding=null,type=null,cc=null,bcc=null,file=null,user=null,password=null;
				boolean threading=false;
				SmartMail sm=new SmartMail();

				// A flag takes the next argument as its value only when one exists, and a flag
				// with no value is ignored. The loop does not skip that value, so it is also
				// tested as a flag. A repeated flag keeps its last value. For example, "-t a@b
				// -msg hi" sets target to a@b and msg to hi.
				for( int i=0,isz=args.length; i<isz ; i++)
				{
					String para = args[i];
					if( para.equalsIgnoreCase("-file") )
					{
						if( args.length>i+1 )
							sm.setConfigFile( args[i+1] );
					}
					else if( para.equalsIgnoreCase("-name") )
					{
						if( args.length>i+1 ) sm.setConfigName(args[i+1]);
					}
					else if( para.equalsIgnoreCase("-msg") )
					{
						if( args.length>i+1 ) msg = args[i+1];
					}
					else if( para.equalsIgnoreCase("-h") )
					{
						if( args.length>i+1 ) host=args[i+1];
					}
					else if( para.equalsIgnoreCase("-t") )
					{
						if( args.length>i+1 ) target=args[i+1];
					}
					else if( para.equalsIgnoreCase("-f") )
					{
						if( args.length>i+1 ) sender=args[i+1];
					}
					else if( para.equalsIgnoreCase("-s") )
					{
						if( args.length>i+1 ) subject=args[i+1];
					}
					else if( para.equalsIgnoreCase("-se") )
					{
						if( args.length>i+1 ) encoding=args[i+1];
					}
					else if( para.equalsIgnoreCase("-c") )
					{
						if( args.length>i+1 ) type=args[i+1];
					}
					else if( para.equalsIgnoreCase("-a") )
					{
						if( args.length>i+1 ) file=args[i+1];
					}
					else if( para.equalsIgnoreCase("-cc") )
					{
						if( args.length>i+1 ) cc=args[i+1];
					}
					else if( para.equalsIgnoreCase("-bcc") )
					{
						if( args.length>i+1 ) bcc=args[i+1];
					}
					else if( para.equalsIgnoreCase("-u") )
					{
						if( args.length>i+1 ) user=args[i+1];
					}
					else if( para.equalsIgnoreCase("-p") )
					{
						if( args.length>i+1 ) password=args[i+1];
					}
					else if( para.equalsIgnoreCase("-thread") )
					{
						threading=true;
					}
				}
				// Without -msg no interface is requested and nothing is sent, although the other
				// flags are still parsed.
				if( msg!=null )
				{
					SmartMailInterface si=sm.getSmartMailInterface();
					if(target!=null) si.setTarget(target);
					if(sender!=null) si.setSender(sender);
					if(host!=null) si.setHost(host);
					if(cc!=null) si.setCabonCopy(cc);
					if(bcc!=null) si.setBlindCabonCopy(bcc);
					if(type!=null) si.setContentType(type);
					if(encoding!=null) si.setSubjectEncoding(encoding);
					if(subject!=null) si.setSubject(subject);
					if(file!=null) si.attachFile(file);
					if(user!=null) si.setUser(user);
					if(password!=null) si.setPassword(password);
					// The message is also stored on the interface because start() takes no
					// argument, so background sending has to read it from there.
					si.setMessage(msg);
					if(threading)
					{
						si.start();
					}
					else
					{
						si.send(msg);
					}
					System.out.println("send : "+msg);
				}
			}
			else usage();
		}
		catch( Exception ex )
		{
			// Failures are only printed, and main then returns normally.
			ex.printStackTrace();
		}
		catch( Throwable ex )
		{
			ex.printStackTrace();
		}
	}

	public static void usage()
	{
		System.out.println("USAGE : "+SmartMail.class);
		System.out.println("\t-file config file name");
		System.out.println("\t-name config bean name");
		System.out.println("\t-h mail server or host");
		System.out.println("\t-t target or to address");
		System.out.println("\t-f from or sender");
		System.out.println("\t-s subject");
		System.out.println("\t-se subject encoding");
		System.out.println("\t-c content type");
		System.out.println("\t-msg message body");
		System.out.println("\t-a attach file");
		System.out.println("\t-cc cabon copy");
		System.out.println("\t-bcc blind cabon copy");
		System.out.println("\t-u user");
		System.out.println("\t-p password");
		System.out.println("\t-ff load content from file");
	}

}
