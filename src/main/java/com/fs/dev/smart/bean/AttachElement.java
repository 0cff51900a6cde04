/*
 * Holds one attachment file name taken from an attach XML element and writes it back as such an
 * element. The (parent, root) constructor runs init, which reads the name from the element's text,
 * and createElement(Document) emits the name as the element's only text child.
 */
package com.fs.dev.smart.bean;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class AttachElement extends SmartElement implements Cloneable,Serializable {
	private String filename = null;
	
	public AttachElement() {
		super();
	}
	
	public AttachElement(SmartElement parent,Element root) {
		super(parent,root);
		init(root);
	}
	
	public Object clone() {
		try {
			AttachElement my = (AttachElement)super.clone();
			return my;
		}
		catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public SmartElement createElement() { return new AttachElement(this,null); }
	
	public Element createElement(Document doc) throws Exception {
		if (doc == null) return null;
		Element element = doc.createElement("attach");
		// A null file name yields an empty attach element with no text child.
		if (filename != null) {
			Text text = doc.createTextNode(filename);
			element.appendChild(text);
		}
		return element;
	}
	
	public String getFileName() { return filename; }
	
	/**
	 * Visits every direct child in order: a text node gives its own value and an element gives its
	 * first child's value. Each match overwrites the last, so the final match in document order
	 * wins, whitespace-only text included; a null root leaves the name untouched.
	 */
	protected void init(Element root) {
		if (root == null) return;
		initAttributes(root);
		NodeList nodelist = root.getChildNodes();
		Node node = null;
		for (int i=0;i<nodelist.getLength();i++) {
			node = nodelist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getFirstChild() != null) {
					setFileName(node.getFirstChild().getNodeValue());
				}
			}
			else if (node.getNodeType() == Node.TEXT_NODE) {
				setFileName(node.getNodeValue());
			}
		}
	}
	
	protected void initAttributes(Element root) {
	}
	
	public void setFileName(String filename) { this.filename = filename; }
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("{filename=").append(this.filename).append("}");
		return buf.toString();
	}
	
}
