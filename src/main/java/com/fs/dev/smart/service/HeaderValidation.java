/*
 * Checks the username and password of the current Axis SOAP call against user entries in
 * user_config.xml, and builds the XML reply packages used for results and errors. validate reads
 * the credentials and the servlet remote address from the MessageContext, then looks the username
 * up through a Configuration with tag user and directory property user.config. Setting the global
 * VALIDATE_ACCESSOR to false skips the lookup and accepts any caller.
 */
package com.fs.dev.smart.service;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanFormat;
import com.fs.bean.util.GlobalVariable;

import java.io.Serializable;
import java.util.Date;

import javax.servlet.ServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

public class HeaderValidation implements Serializable 
{
	private Configuration config = new Configuration("user","user_config.xml","user.config");
	public HeaderValidation(){	}
	
	/**
	 * Ampersands are replaced before < and >, so the entities added later are not escaped twice. A
	 * null message becomes the text null through String.valueOf, and a null package id becomes
	 * empty.
	 */
	public static String createPackage(String packageId, String errorMessage)
	{
		BeanFormat format = new BeanFormat();
		String date = format.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
		StringBuffer buf = new StringBuffer();
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buf.append("<packages>\n");
		buf.append("\t<error>" + String.valueOf(errorMessage).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;") + "</error>\n");
		buf.append("\t<package>\n");
		buf.append("\t\t<pid>" + (packageId==null? "":packageId) + "</pid>\n");
		buf.append("\t\t<date>" + date + "</date>\n");
		buf.append("\t</package>\n");
		buf.append("</packages>");
		return buf.toString();
	}
	
	public static String invalidAuthenticator()
	{
		return createPackage("","Invalid Authenticator");	
	}
	
	public Authenticator validate()
	{
		boolean validate = true;
		// Any other value, including no value at all, keeps validation on; the comparison ignores
		// case.
		String permit = (String)GlobalVariable.getVariable("VALIDATE_ACCESSOR");
		if(permit!=null && permit.equalsIgnoreCase("false"))
		{
			validate = false;
		}
		String uId = "";
		String uPwd = "";
		String uAddr = null;
		try
		{
			MessageContext context = MessageContext.getCurrentContext();
			if(context!=null)
			{
				uId = context.getUsername();
				uPwd= context.getPassword();
				if(context.containsProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST))
				{
					ServletRequest request = (ServletRequest)context.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
					if(request!=null)
					{
						uAddr = request.getRemoteAddr();
					}	
				}
			}	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Normalises null to empty, so the equals calls below cannot throw.
		if(uId==null || uId.equals(""))
		{
			uId ="";
		}
		if(uPwd==null || uPwd.equals(""))
		{
			uPwd="";
		}
		Trace.debug("remote address : " + uAddr + " : " + uId);	
		if(!validate)
			return new Authenticator((uId!=null && uId.length()>0?uId:"admin"),uPwd,uAddr);
		Authenticator authen = config.getAuthenticator(uId);
		// Both id and password must match exactly. An unknown user or a wrong password yields
		// null.
		if(authen!=null && uId.equals(authen.getId()) && uPwd.equals(authen.getPassword()))
		{
			return new Authenticator(uId,uPwd,uAddr);
		}
		return null;
	}
}
