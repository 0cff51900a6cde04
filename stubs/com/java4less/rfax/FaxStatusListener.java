/*
 * Plain stand-in for the fax library com.java4less.rfax (commercial, drives a serial modem; not served).
 */
package com.java4less.rfax;

public interface FaxStatusListener {
	void faxProgress(int status, int page);
}
