/*
 * Stand-in for the maker's com.fs.bean.misc.DBConnection (not served): opens a JDBC
 * connection from the settings <section>.driver, .url, .user and .password.
 */
package com.fs.bean.misc;

import com.fs.bean.util.GlobalVariable;

import java.sql.Connection;
import java.sql.DriverManager;

public class DBConnection {

	/** opens the section that the setting DEFAULT_CONNECTION names */
	public static Connection getConnection() throws Exception {
		return getConnection((String) GlobalVariable.getVariable("DEFAULT_CONNECTION"));
	}

	public static Connection getConnection(String section) throws Exception {
		String url = (String) GlobalVariable.getVariable(section + ".url");
		if (url == null) throw new Exception("Connection section '" + section + "' is undefined");
		String driver = (String) GlobalVariable.getVariable(section + ".driver");
		if (driver != null) Class.forName(driver);
		return DriverManager.getConnection(url,
				(String) GlobalVariable.getVariable(section + ".user"),
				(String) GlobalVariable.getVariable(section + ".password"));
	}
}
