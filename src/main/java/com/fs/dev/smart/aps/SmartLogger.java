/*
 * Appends timestamped lines to a log file, opening it on the first log call. The INSTANT_LOG_PATH
 * global variable is prefixed to the file name. A non-blank INSTANT_LOG_FILE replaces the name
 * given to getInstance. Throwables skip the file and print their stack trace to standard error.
 */
package com.fs.dev.smart.aps;

import com.fs.bean.util.GlobalVariable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;

public class SmartLogger implements Serializable {
	private SmartLogger() { }

	private String filename = "smart.log";
	private PrintStream ps = null;
	public String getFileName() { return filename; }

	public static SmartLogger getInstance(String filename) {
		SmartLogger result = new SmartLogger();
		result.setFileName(filename);
		return result;
	}

	public void log(Object object) {
		if (object instanceof Throwable) {
			((Throwable) object).printStackTrace();
			return;
		}
		if (ps == null) traceOn();
		// If the file could not be opened, ps stays null, the line is dropped and the next call
		// tries again.
		if (ps != null) ps.println("[" + System.currentTimeMillis() + "]" + object);
	}

	public void setFileName(String filename) {
		this.filename = filename;
	}

	public void traceOn() {
		String tracepath=(String)GlobalVariable.getVariable("INSTANT_LOG_PATH");
		if (tracepath == null) tracepath = "";
		String tracefile=(String)GlobalVariable.getVariable("INSTANT_LOG_FILE");
		if(tracefile!=null && tracefile.trim().equals("")==false) {
			filename=tracefile;
		}
		traceOn(tracepath+filename);
	}

	public synchronized void traceOn(String filename) {
		if (this.ps == null) {
			FileOutputStream fileoutput = null;
			try {
				// Append mode keeps earlier lines when the file is reopened.
				fileoutput = new FileOutputStream(filename, true);
				this.ps = new PrintStream(fileoutput);
				System.out.println(filename + " opened ...");
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
