/*
 * Writes log rows for handler events into a database table, trxlog by default, through the
 * DBContentLogger base. execute picks the statement by style. INSERT_STYLE adds a full row of key,
 * times, parties, process, attachments, reference, note and content bytes. UPDATE_STYLE changes
 * only status and remark on the row with the same key. getKey makes the key lazily and keeps it in
 * the inherited keyid, so an insert and a later update from the same object hit the same row.
 * Status and remark are written only by update.
 */
package com.fs.dev.smart.aps;

import com.fs.bean.misc.DBContentLogger;
import com.fs.bean.misc.Trace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SmartContentLogger extends DBContentLogger {

	/**
	 * Values for setStyle; any value other than UPDATE_STYLE makes execute insert.
	 */
	static public int INSERT_STYLE = 1;
	static public int UPDATE_STYLE = 2;

	private String attachs = null;
	private String status = null;
	private String remark = null;
	private String refer = null;
	private String caller = null;
	private String sender = null;
	private String notation = null;
	private int style = INSERT_STYLE;

	public SmartContentLogger() {
		this("trxlog");
	}

	public SmartContentLogger(String tablename) {
		super();
		super.setTableName(tablename);
	}

	/**
	 * Joins this object's hash code, the current millisecond time and the absolute value of a long
	 * from the inherited random, separated by dashes, giving a form like hash-millis-number.
	 */
	public String createKey() {
		StringBuffer sb = new StringBuffer();
		sb.append(this.hashCode());
		sb.append("-");
		sb.append(System.currentTimeMillis());
		sb.append("-");
		sb.append(Math.abs(random.nextLong()));
		return sb.toString();
	}

	public int execute(Connection connection) throws SQLException {

		if (getStyle() == UPDATE_STYLE)
			return update(connection);
		else
			return insert(connection);
	}

	public String getAttachs() {
		return attachs;
	}

	public String getCaller() {
		return caller;
	}

	/**
	 * Creates the key on first use and caches it in keyid, so later calls, including the SQL binds
	 * and the trace lines, all see the same value.
	 */
	public String getKey() {
		if (super.keyid == null)
			return super.keyid = createKey();
		else
			return super.keyid;
	}

	public String getNotation() {
		return notation;
	}

	public String getRefer() {
		return refer;
	}

	public String getRemark() {
		return remark;
	}

	public String getSender() {
		return sender;
	}

	public String getStatus() {
		return status;
	}

	public int getStyle() {
		return style;
	}

	/**
	 * curtime is stored twice, as a long in curtime and as a Timestamp in edittime, while trxtime
	 * takes getTime(). The twelve placeholders are bound 1 to 12 in the order of the column list,
	 * so a column added to the list needs a bind at the same position.
	 */
	public int insert(Connection connection, long curtime) throws SQLException {

		Timestamp timestamp = new Timestamp(curtime);

		StringBuffer sql = new StringBuffer("insert into " + getTableName() + " ");
		sql.append("(keyid,curtime,trxtime,edittime,");
		sql.append("caller,sender,owner,process,");
		sql.append("attachs,refer,note,contents) ");
		sql.append("values(?,?,?,?,?,?,?,?,?,?,?,?)");
		Trace.info(sql);
		Trace.info("1=" + getKey());
		Trace.info("2=" + curtime);
		Trace.info("3=" + getTime());
		Trace.info("4=" + timestamp);
		Trace.info("5=" + getCaller());
		Trace.info("6=" + getSender());
		Trace.info("7=" + getOwner());
		Trace.info("8=" + getProcess());
		Trace.info("9=" + getAttachs());
		Trace.info("10=" + getRefer());
		Trace.info("11=" + getNotation());
		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, getKey());
		ps.setLong(2, curtime);
		ps.setLong(3, getTime());
		ps.setTimestamp(4, timestamp);

		ps.setString(5, getCaller());
		ps.setString(6, getSender());
		ps.setString(7, getOwner());
		ps.setString(8, getProcess());
		ps.setString(9, getAttachs());
		ps.setString(10, getRefer());
		ps.setString(11, getNotation());
		// Content goes in as bytes from stringToBytes; a null content passes null.
		ps.setBytes(12, stringToBytes(getContent()));

		// The statement is closed whether or not executeUpdate throws; the result is the affected
		// row count.
		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	public void setAttachs(String attachs) {
		this.attachs = attachs;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public void setNotation(String notation) {
		this.notation = notation;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Uses the platform default charset, so the stored bytes depend on the JVM's settings.
	 */
	protected byte[] stringToBytes(String values) {
		if (values == null) return null;
		return values.getBytes();
	}

	public int update(Connection connection) throws SQLException {
		return update(connection, System.currentTimeMillis());
	}

	/**
	 * The row is matched on keyid from getKey alone; if no row carries that key, executeUpdate
	 * returns 0 and nothing changes.
	 */
	public int update(Connection connection, long curtime) throws SQLException {

		Timestamp timestamp = new Timestamp(curtime);
		StringBuffer sql = new StringBuffer("update " + getTableName() + " ");
		sql.append("set status=?, remark=? where keyid=?");

		Trace.info(sql);
		Trace.info("1=" + getStatus());
		Trace.info("2=" + getRemark());
		Trace.info("3=" + getKey());

		PreparedStatement ps = connection.prepareStatement(sql.toString());
		ps.setString(1, getStatus());
		ps.setString(2, getRemark());
		ps.setString(3, getKey());

		try {
			return ps.executeUpdate();
		} finally {
			ps.close();
		}
	}
}
