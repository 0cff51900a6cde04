/*
 * Exposes one static SmartLogger, created at class load for smart_logging.log.
 */
package com.fs.dev.smart.aps;

import java.io.Serializable;

public class LoggerManager implements Serializable {
	private LoggerManager() {
	}
	public static SmartLogger out = null;
	static {
		out = SmartLogger.getInstance("smart_logging.log");
	}
}
