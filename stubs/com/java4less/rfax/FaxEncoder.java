/*
 * Plain stand-in for the fax library com.java4less.rfax (commercial, drives a serial modem; not served):
 * the page encoder's settings.
 */
package com.java4less.rfax;

public class FaxEncoder {
	public int scaleFactor = 1;
	public boolean centerImage = false;
}
