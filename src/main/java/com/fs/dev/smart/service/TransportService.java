/*
 * Authenticates the current call through HeaderValidation and, if it passes, forwards the XML to
 * TransportImplement with the caller's id and remote address; otherwise it returns the
 * invalid-authenticator package.
 */
package com.fs.dev.smart.service;

import java.io.Serializable;

public class TransportService implements Serializable 
{
	private Authenticator caller = null;
	public TransportService(){	}
	public String transportData(String xmlDatas)
	{
		if(validHeader())
		{
			try 
			{
				TransportImplement impl = new TransportImplement(caller!=null?caller.getId():null);
				impl.setAnnotation(caller!=null?caller.getAddress():null);
				return impl.transportData(xmlDatas);
			} 
			catch (Throwable ex) 
			{
				ex.printStackTrace();
				// Catching Throwable turns even errors into an XML error package.
				return HeaderValidation.createPackage("", (ex.getMessage()==null? ex.getClass().getName() : ex.getMessage()));
			}
		}
		return HeaderValidation.invalidAuthenticator();
	}	
	private boolean validHeader()
	{
		HeaderValidation validator = new HeaderValidation();
		caller =  validator.validate();
		if(caller!=null)
		{
			return true;
		}
		return false;
	}
}
