/*
 * Stand-in for the maker's com.fs.bean.misc.Trace (not served): console tracing,
 * with only the members that Back end calls.
 */
package com.fs.bean.misc;

public class Trace {

	public static void info(Object message) { print("INFO", null, message); }
	public static void info(Object caller, Object message) { print("INFO", caller, message); }
	public static void debug(Object message) { print("DEBUG", null, message); }
	public static void debug(Object caller, Object message) { print("DEBUG", caller, message); }
	public static void error(Object message) { print("ERROR", null, message); }
	public static void error(Object caller, Object message) { print("ERROR", caller, message); }

	private static void print(String level, Object caller, Object message) {
		String from = (caller == null) ? "" : caller.getClass().getName() + ": ";
		if (message instanceof Throwable) {
			System.err.println("[" + level + "] " + from + message);
			((Throwable) message).printStackTrace();
		} else {
			System.out.println("[" + level + "] " + from + message);
		}
	}
}
