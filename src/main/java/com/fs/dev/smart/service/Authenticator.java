/*
 * holds an id, password and address set at construction and only read through getters, since there
 * are no setters.
 */
package com.fs.dev.smart.service;

import java.io.Serializable;

public class Authenticator implements Serializable
{
	private String id = null;
	private String password = null;
	private String address = null;
	public Authenticator(String id, String password, String address)
	{
		this.id = id;
		this.password = password;
		this.address = address;
	}
	public String getAddress()
	{
		return address;
	}
	public String getId()
	{
		return id;
	}
	public String getPassword()
	{
		return password;
	}
}
