/*
 * Plain stand-in for the fax library com.java4less.rfax (commercial, drives a serial modem; not served).
 * It does not dial: sendFax writes the number dialled and each page's text into logStr and reports
 * progress to the listener; a number without digits is refused with lastError set.
 */
package com.java4less.rfax;

import java.util.Date;
import java.util.Vector;

public class FaxModem {
	public boolean directBitOrder = false;
	public boolean log = false;
	public boolean debug = false;
	public boolean AtFBOR = false;
	public int faxClass = 1;
	public int resolution = 0;
	public int timeout = 30;
	public int flowControl = 0;
	public int hangCode = 0;
	public String ATFlowControlRTSCTS = null;
	public String lastError = "";
	public String logStr = "";
	public FaxStatusListener listener = null;

	private FaxEncoder encoder = new FaxEncoder();
	private String portName = null;
	private String initString = null;
	private Vector pages = null;

	public FaxEncoder getEncoder() { return encoder; }
	public void setPortName(String portName) { this.portName = portName; }
	public void setInitString(String initString) { this.initString = initString; }

	public boolean open(FaxProducer producer) {
		progress(1, 0);
		pages = producer.pages;
		log(new Date() + " port " + portName + " opened, init " + initString + ", class " + faxClass);
		progress(2, 0);
		return true;
	}

	public boolean sendFax(String number) {
		progress(3, 0);
		String digits = (number == null) ? "" : number.replaceAll("[^0-9]", "");
		if (digits.length() == 0) {
			lastError = "number '" + number + "' has no digits to dial";
			log("ERROR " + lastError);
			return false;
		}
		log("ATDT" + digits);
		for (int i = 0; i < pages.size(); i++) {
			progress(4, i);
			log("page " + (i + 1) + ":\n" + pages.elementAt(i));
		}
		return true;
	}

	public void close() {
		progress(5, 0);
	}

	private void progress(int status, int page) {
		if (listener != null) listener.faxProgress(status, page);
	}

	private void log(String line) {
		if (log) logStr += line + "\n";
	}
}
