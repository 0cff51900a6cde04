/*
 * holds one delivery entry: a form name, subject, body, cc, bcc and attachment text, a list of
 * channels and name/value properties. init fills it from a delivery DOM element and createElement
 * writes it back as a new element. isAlreadyDone reads the done flag of each channel, and undone
 * resets each channel for another run.
 */
package com.fs.dev.smart.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DeliveryElement extends SmartElement implements Serializable {
	private String form = null;
	private String subject = null;
	private String body = null;
	private String copier = null;
	private String blinder = null;
	private String attachs = null;
	/**
	 * stays null until the first addElement, so channels() may return null.
	 */
	private Vector channels = null;
	/**
	 * stays null until the first setProperty.
	 */
	private Map properties = null;

	/**
	 * init runs after the parent constructor; a null root leaves every field null.
	 */
	public DeliveryElement(SmartElement parent,Element root) {
		super(parent,root);
		init(root);
	}

	public void addElement(ChannelElement channel) {
		if (channels == null) channels = new Vector();
		channels.addElement(channel);
	}

	public Vector channels() { return channels; }

	/**
	 * the new channel has no source element and is not added to channels; the caller must pass it
	 * to addElement.
	 */
	public ChannelElement createChannel() { return new ChannelElement(this,null); }

	/**
	 * writes the form attribute first, then channel children, then properties, then the text tags;
	 * null fields are left out.
	 */
	public Element createElement(Document doc) throws Exception {
		if (doc == null) return null;
		Element element = doc.createElement("delivery");
		if (form != null) element.setAttribute("form",form);
		if (channels != null) {
			for (int i=0;i<channels.size();i++) {
				element.appendChild(((ChannelElement)channels.elementAt(i)).createElement(doc));
			}
		}
		if (properties != null) {
			Element props = doc.createElement("properties");
			// HashMap order, so the written properties may come out in a different order than they
			// were read.
			for (Object key : properties.keySet()) {
				Element prop = doc.createElement("property");
				prop.setAttribute("name",(String)key);
				prop.setAttribute("value",(String)properties.get(key));
				props.appendChild(prop);
			}
			element.appendChild(props);
		}
		appendText(doc,element,"subject",subject);
		appendText(doc,element,"body",body);
		appendText(doc,element,"cc",copier);
		appendText(doc,element,"bcc",blinder);
		appendText(doc,element,"attachs",attachs);
		return element;
	}

	/**
	 * a null value writes no tag, while an empty string writes an empty element.
	 */
	private void appendText(Document doc,Element element,String tag,String value) {
		if (value == null) return;
		Element node = doc.createElement(tag);
		node.appendChild(doc.createTextNode(value));
		element.appendChild(node);
	}

	public String getAttachs() { return attachs; }
	public String getBlinder() { return blinder; }
	public String getBody() { return body; }
	public String getCopier() { return copier; }
	public String getForm() { return form; }
	public Map getProperties() { return properties; }
	public String getSubject() { return subject; }

	protected void init(Element root) {
		if (root == null) return;
		String str = root.getAttribute("form");
		// getAttribute gives "" for a missing attribute, so form stays null rather than empty.
		if (!str.equals("")) form = str;
		NodeList nodelist = root.getChildNodes();
		for (int i=0;i<nodelist.getLength();i++) {
			Node node = nodelist.item(i);
			// text and comment nodes between tags are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			String name = node.getNodeName();
			String text = node.getTextContent();
			if (name.equals("channel")) addElement(new ChannelElement(this,(Element)node));
			else if (name.equals("properties")) {
				// finds property elements at any depth below properties.
				NodeList props = ((Element)node).getElementsByTagName("property");
				for (int j=0;j<props.getLength();j++) {
					Element prop = (Element)props.item(j);
					// a repeated name overwrites the earlier value; a missing attribute is stored
					// as "".
					setProperty(prop.getAttribute("name"),prop.getAttribute("value"));
				}
			}
			else if (name.equals("subject")) subject = text;
			else if (name.equals("body")) body = text;
			else if (name.equals("cc")) copier = text;
			else if (name.equals("bcc")) blinder = text;
			else if (name.equals("attachs")) attachs = text;
		}
	}

	/**
	 * no channels counts as done; with two channels where only one is done, the result is false.
	 */
	public boolean isAlreadyDone() {
		if (channels == null) return true;
		for (int i=0;i<channels.size();i++) {
			if (!((ChannelElement)channels.elementAt(i)).isDone()) return false;
		}
		return true;
	}

	public void setAttachs(String attachs) { this.attachs = attachs; }
	public void setBlinder(String blinder) { this.blinder = blinder; }
	public void setBody(String body) { this.body = body; }
	public void setCopier(String copier) { this.copier = copier; }
	public void setForm(String form) { this.form = form; }

	public void setProperty(String name,String value) {
		if (properties == null) properties = new HashMap();
		properties.put(name,value);
	}

	public void setSubject(String subject) { this.subject = subject; }

	public String toString() {
		return super.toString() + "{form=" + form + ",channels=" + channels + ",properties=" + properties + "}";
	}

	/**
	 * each channel is marked not done, stamped with the current time and cleared of any throwable;
	 * does nothing when there are no channels.
	 */
	public void undone() {
		if (channels == null) return;
		for (int i=0;i<channels.size();i++) {
			ChannelElement channel = (ChannelElement)channels.elementAt(i);
			channel.setDone(false);
			channel.setTiming(System.currentTimeMillis());
			channel.setThrowable(null);
		}
	}
}
