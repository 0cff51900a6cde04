/*
 * Plain stand-in for the fax library com.java4less.rfax (commercial, drives a serial modem; not served):
 * a producer holds the pages to send.
 */
package com.java4less.rfax;

import java.util.Vector;

public abstract class FaxProducer {
	protected Vector pages = new Vector();
}
