/*
 * Writes a DBContent to the database on its own thread, using a connection from the TRACKER
 * section with auto-commit on. The static track methods set the style on SmartContentLogger
 * content, start a new tracker thread and return the logger key fixed before the start. For
 * INSERT_STYLE they wait for the thread to finish, while any other style returns at once and lets
 * the write run in the background. Failures during the write are only traced.
 */
package com.fs.dev.smart.aps;

import com.fs.bean.misc.DBConnection;
import com.fs.bean.misc.DBContent;
import com.fs.bean.misc.DBContentLogger;
import com.fs.bean.misc.Trace;
import com.fs.dev.smart.interfaces.SmartInterface;

import java.sql.Connection;

public class SmartTracker extends Thread {
	
	/**
	 * Styles are passed on to SmartContentLogger; only INSERT_STYLE makes track wait for the
	 * write.
	 */
	public static int INSERT_STYLE = 1;
	public static int UPDATE_STYLE = 2;
	
	private DBContent content = null;

	public SmartTracker() {
		this("SmartTracker-Thread");
	}
	
	public SmartTracker(String name) {
		super(name);
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	private Connection getConnection() throws Exception {
		return DBConnection.getConnection("TRACKER");
	}
	
	public void run() {
		// Without content the thread ends immediately.
		if (content != null) {
			Connection conn = null;

			try {
				conn = getConnection();
				if (conn != null) conn.setAutoCommit(true);

				content.execute(conn);

				conn.close();
				conn = null;
			} catch (Exception ex) {
				Trace.error(ex);
			} finally {
				if (conn != null) {
					try {
						conn.close();
						conn = null;
					} catch (Throwable ig) {;}
				}
			}
		}

		stop();
	}
	
	public static String track(DBContent content) {
		return track(content, INSERT_STYLE);
	}
	
	public static String track(DBContent content, int style) {
		if (content == null) return null;
		if (content instanceof SmartContentLogger) 
			((SmartContentLogger)content).setStyle(style);

		SmartTracker tracker = new SmartTracker();
		String key = tracker.tracking(content);
		// the row is inserted before the send goes on, so that its update finds it
		if (style == INSERT_STYLE) try { tracker.join(); } catch (InterruptedException ig) {;}
		return key;
	}
	
	public static String track(SmartInterface adapter) {
		return track(adapter, INSERT_STYLE);
	}
	
	public static String track(SmartInterface adapter, int style) {
		// The adapter must not be null, unlike the content accepted by the overload it calls.
		return track(adapter.getDBContent(), style);
	}
	
	public String tracking(DBContent content) {		
		this.content = content;

		// the key is fixed before the thread inserts the row under it
		String key = null;
		// Content that is not a DBContentLogger yields a null key.
		if (this.content instanceof DBContentLogger) {
			DBContentLogger logger = (DBContentLogger)content;
			key = logger.getKey();
			logger.setKey(key);
		}

		start();

		return key;
	}
}
