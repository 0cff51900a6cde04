/*
 * Plain stand-in for the fax library com.java4less.rfax (commercial, drives a serial modem; not served):
 * prepare() cuts the text into pages of LINES_PER_PAGE lines.
 */
package com.java4less.rfax;

import java.awt.Image;

public class TextFaxProducer extends FaxProducer {
	public static final int LINES_PER_PAGE = 40;
	public String text = null;
	public Image pageImage = null;

	public void prepare() {
		pages.clear();
		String[] lines = (text == null ? "" : text).split("\n", -1);
		for (int first = 0; first < lines.length; first += LINES_PER_PAGE) {
			StringBuffer page = new StringBuffer();
			for (int i = first; i < lines.length && i < first + LINES_PER_PAGE; i++) page.append(lines[i]).append("\n");
			pages.addElement(page.toString());
		}
	}
}
