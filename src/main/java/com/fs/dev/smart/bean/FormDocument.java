/*
 * holds the configuration: one channels element and a list of form elements, filled by load from a
 * file name, a File or a stream. getInstance returns the configuration kept by SmartManager, and
 * getFormElement looks up a form by name.
 */
package com.fs.dev.smart.bean;

import com.fs.dev.smart.aps.SmartConfig;
import com.fs.dev.smart.aps.SmartManager;
import com.fs.dom.DOMReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormDocument extends SmartElement implements Serializable {
	private ChannelsElement channels = null;
	private Vector forms = null;

	public FormDocument() {
		super();
	}

	public ChannelsElement getChannelsElement() { return channels; }

	/**
	 * linear search; a null name or no loaded forms gives null.
	 */
	public FormElement getFormElement(String name) {
		if (name == null || forms == null) return null;
		int size = forms.size();
		for (int i=0;i<size;i++) {
			FormElement form = (FormElement)forms.elementAt(i);
			if (name.equals(form.getName())) return form;
		}
		return null;
	}

	public static FormDocument getInstance() {
		return SmartManager.getConfiguration();
	}

	public static File getResource(String filename) {
		return SmartConfig.getResource(filename);
	}

	/**
	 * a missing file returns quietly, after the loading message is printed.
	 */
	public void load(File file) throws Exception {
		if (file == null) return;
		System.out.println("loading " + file);
		if (!file.exists()) return;
		load(new FileInputStream(file));
	}

	/**
	 * the stream is closed in finally even when parsing fails; only direct children of the root
	 * element are read.
	 */
	public void load(InputStream is) throws Exception {
		if (is == null) return;
		Document doc = null;
		try {
			doc = new DOMReader().parseXML(is);
		}
		finally {
			is.close();
		}
		NodeList nodelist = doc.getDocumentElement().getChildNodes();
		for (int i=0;i<nodelist.getLength();i++) {
			Node node = nodelist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("channels")) {
					// a later channels element replaces any earlier one.
					channels = new ChannelsElement(this,(Element)node);
				}
				else if (node.getNodeName().equals("form")) {
					// forms pile up across load calls, and getFormElement returns the first form
					// with a matching name.
					if (forms == null) forms = new Vector();
					forms.addElement(new FormElement(this,(Element)node));
				}
			}
		}
	}

	public void load(String fileName) throws Exception {
		if (fileName == null) return;
		load(new File(fileName));
	}
}
