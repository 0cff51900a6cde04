package com.fs.dev.smart.service;

import org.w3c.dom.Element;

/**
 * one user of user_config.xml : &lt;user id="..." password="..." address="..."/&gt;
 */
public class ClientAuthenticator extends Authenticator
{
	public ClientAuthenticator(Element user)
	{
		super(user.getAttribute("id"), user.getAttribute("password"), user.getAttribute("address"));
	}
}
