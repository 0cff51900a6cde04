/*
 * Collects the addresses for up to four channels, mail, fax, sms and im, each held as the text of
 * a same-named child of a channels element. init copies each recognised child's text into its
 * field. createElement(Document) writes the non-null fields back as children in the fixed order
 * mail, fax, sms, im. Each address field is independent, and setting one never touches another.
 */
package com.fs.dev.smart.bean;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ChannelsElement extends SmartElement implements Cloneable,Serializable {
	private String mail  = null;
	private String sms   = null;
	private String fax   = null;
	private String im    = null;
	
	public ChannelsElement() {
		super();
	}
	
	public ChannelsElement(SmartElement parent,Element root) {
		super(parent,root);
		init(root);
	}
	
	public Object clone() {
		try {
			ChannelsElement my = (ChannelsElement)super.clone();
			return my;
		}
		catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public SmartElement createElement() { return new ChannelElement(this,null); }
	
	public Element createElement(Document doc) throws Exception {
		if (doc == null) return null;
		Element element = doc.createElement("channels");
		
		// A null field produces no child, while an empty string still produces a child with empty
		// text.
		if (mail != null) {
			Element node = doc.createElement("mail");
			Text text = doc.createTextNode(this.mail);
			node.appendChild(text);
			element.appendChild(node);
		}
		if (fax != null) {
			Element node = doc.createElement("fax");
			Text text = doc.createTextNode(this.fax);
			node.appendChild(text);
			element.appendChild(node);
		}
		if (sms != null) {
			Element node = doc.createElement("sms");
			Text text = doc.createTextNode(this.sms);
			node.appendChild(text);
			element.appendChild(node);
		}
		if (im != null) {
			Element node = doc.createElement("im");
			Text text = doc.createTextNode(this.im);
			node.appendChild(text);
			element.appendChild(node);
		}
		
		return element;
	}
	
	public String getFax() { return fax; }
	public String getIm() { return im; }
	public String getMail() { return mail; }
	public String getSms() { return sms; }
	
	protected void init(Element root) {
		if (root == null) return;
		initAttributes(root);
		NodeList nodelist = root.getChildNodes();
		Node node = null;
		// Only element children are examined, so text between them is ignored, and element names
		// other than the four are skipped. A child with no content leaves its field unchanged, and
		// a repeated name overwrites the earlier one, so the last occurrence wins.
		for (int i=0;i<nodelist.getLength();i++) {
			node = nodelist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("mail")) {
					if (node.getFirstChild() != null) {
						// Only the first child's value is taken, so text split by a comment or
						// CDATA section keeps just its first piece.
						setMail(node.getFirstChild().getNodeValue());
					}
				}
				else if (node.getNodeName().equals("fax")) {
					if (node.getFirstChild() != null) {
						setFax(node.getFirstChild().getNodeValue());
					}
				}
				else if (node.getNodeName().equals("sms")) {
					if (node.getFirstChild() != null) {
						setSms(node.getFirstChild().getNodeValue());
					}
				}
				else if (node.getNodeName().equals("im")) {
					if (node.getFirstChild() != null) {
						setIm(node.getFirstChild().getNodeValue());
					}
				}
			}
		}
	}
	
	protected void initAttributes(Element root) {
		if (root == null) return;
	}
	
	public void setFax(String fax) { this.fax = fax; }
	public void setIm(String im) { this.im = im; }
	public void setMail(String mail) { this.mail = mail; }
	public void setSms(String sms) { this.sms = sms; }
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("{mail=").append(mail);
		buf.append(",fax=").append(fax);
		buf.append(",sms=").append(sms);
		buf.append(",im=").append(im);
		buf.append("}");
		return buf.toString();
	}
	
}
