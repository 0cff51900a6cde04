/*
 * Stand-in for the maker's com.fs.bean.misc.DBContentLogger (not served):
 * the logged row's table, key, process, time, owner and content; subclasses write the row.
 */
package com.fs.bean.misc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Random;

public abstract class DBContentLogger implements DBContent {
	protected static Random random = new Random();
	protected String keyid = null;
	private String tableName = null;
	private String process = null;
	private long time = 0;
	private String owner = null;
	private String content = null;

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public String getKey() { return keyid; }
	public void setKey(String key) { this.keyid = key; }
	public String getProcess() { return process; }
	public void setProcess(String process) { this.process = process; }
	public long getTime() { return time; }
	public void setTime(long time) { this.time = time; }
	public String getOwner() { return owner; }
	public void setOwner(String owner) { this.owner = owner; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }

	public int insert(Connection connection) throws SQLException {
		return insert(connection, System.currentTimeMillis());
	}

	public abstract int insert(Connection connection, long curtime) throws SQLException;
}
