/*
 * Reads and writes a delivery configuration: an XML document whose top element holds delivery
 * elements, each turned into a DeliveryElement kept in a list. The load overloads narrow a file
 * name, file or XML string down to load(InputStream), which parses the input and appends to the
 * list. The save overloads narrow down to save(Document, OutputStream), which builds a root
 * element from the list and writes it with DOMWriter. isAlreadyDone and undone act across every
 * listed delivery, and main offers a command-line load, an optional save and a print.
 */
package com.fs.dev.smart.bean;

import com.fs.dom.DOMReader;
import com.fs.dom.DOMWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeliveryDocument extends SmartElement implements Serializable {
	private String  configfile = null;
	/**
	 * Created on the first addElement call; null means nothing has been loaded or added, which
	 * isAlreadyDone treats as finished.
	 */
	private Vector       lists = null;
	
	public DeliveryDocument() {
		super();
	}
	
	public void addElement(DeliveryElement element) {
		if (lists == null) lists = new Vector();
		lists.addElement(element);
	}
	
	public SmartElement createElement() { return new DeliveryElement(this,null); }
	
	public Element createElement(Document doc) throws Exception {
		if (doc == null) return null;
		Element element = doc.createElement("root");
		if (lists != null) {
			DeliveryElement delivery = null;
			Element node = null;
			int size = lists.size();
			for (int i=0;i<size;i++) {
				delivery = (DeliveryElement)lists.elementAt(i);
				if (delivery != null) {
					node = delivery.createElement(doc);
					if (node != null) element.appendChild(node);
				}
			}
		}
		return element;
	}
	
	public String getFileName() { return configfile; }
	
	/**
	 * True when the list is absent or empty or every non-null delivery reports done; the first
	 * unfinished delivery returns false at once.
	 */
	public boolean isAlreadyDone() {
		if (lists == null) return true;
		int size = lists.size();
		DeliveryElement element = null;
		for (int i=0;i<size;i++) {
			element = (DeliveryElement)lists.elementAt(i);
			if (element != null && !element.isAlreadyDone()) return false;
		}
		return true;
	}
	
	public Vector lists() { return lists; }
	
	public void load() throws Exception { load(getFileName()); }
	
	public void load(File file) throws Exception {
		if (file == null) return;
		System.out.println("loading " + file);
		// A missing file is skipped after the message is printed, leaving the list as it was.
		if (!file.exists()) return;
		try (FileInputStream is = new FileInputStream(file)) {
			load(is);
		}
	}
	
	public void load(InputStream is) throws Exception {
		if (is == null) return;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = null;
		try {
			// keep external entities and DTDs out of the parsed document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			db = dbf.newDocumentBuilder();
		}
		catch (ParserConfigurationException pce) {
			throw new SAXException("Error creating document builder",pce);
		}
		Document doc = db.parse(is);
		Element root = doc.getDocumentElement();
		
		// Only direct children named delivery are read, whatever the top element is called, and
		// each is built with a null parent. Entries are appended to the existing list, so loading
		// twice keeps both sets.
		NodeList nodelist = root.getChildNodes();
		Node node = null;
		for (int i=0;i<nodelist.getLength();i++) {
			node = nodelist.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("delivery")) {
					addElement(new DeliveryElement(null,(Element)node));
				}
			}
		}
	}
	
	public void load(String fileName) throws Exception {
		if (fileName == null) return;
		File file = new File(fileName);
		load(file);
	}
	
	public void loadXML(String xml) throws Exception {
		if (xml == null) return;
		// The string is encoded with the platform default charset before parsing.
		load( new ByteArrayInputStream(xml.getBytes()) );
	}
	
	public static void main(String[] args) {
		try {
			DeliveryDocument config = null;
			String           filename = null;
			String outfile = null;
			
			// -f names the file to load and -s the file to save to. Both flags are
			// case-insensitive, a flag without a following argument is ignored, and a repeated
			// flag keeps its last value. Without -f nothing is loaded, saved or printed.
			if (args.length > 0) {
				String para = null;
				for (int i=0,size=args.length;i<size;i++) {
					para = args[i];
					if (para.equalsIgnoreCase("-f")) {
						if (args.length > i+1) {
							filename = args[i+1];
						}
					}
					else if (para.equalsIgnoreCase("-s")) {
						if (args.length > i+1) {
							outfile = args[i+1];
						}
					}
				}
			}
			
			if (filename != null) {
				config = new DeliveryDocument();
				config.load(filename);
			}
			
			if (config != null) {
				if (outfile != null) config.save(outfile);
				System.out.println(config.lists());
				System.out.println(config.toXML());
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void save() throws Exception { save(getFileName()); }
	
	public void save(File file) throws Exception {
		if (file == null) return;
		System.out.println("saving as : " + file);
		try (FileOutputStream fos = new FileOutputStream(file)) {
			save(fos);
		}
	}
	
	public void save(OutputStream os) throws Exception {
		if (os == null) return;
		// Builds a fresh document on each call, since save(Document, OutputStream) adds the root
		// element to whatever document it receives.
		Document doc = DOMReader.createDocument();
		save(doc,os);
	}
	
	public void save(String fileName) throws Exception {
		if (fileName == null) return;
		System.out.println("saving as : " + fileName);
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			save(fos);
		}
	}
	
	public void save(Document doc,File file) throws Exception {
		if (doc == null) return;
		if (file == null) return;
		try (FileOutputStream fos = new FileOutputStream(file)) {
			save(doc,fos);
		}
	}
	
	public void save(Document doc,OutputStream os) throws Exception {
		if (doc == null) return;
		if (os == null) return;
		// DOM allows a document only one document element, so the passed document must not already
		// have one.
		Element element = createElement(doc);
		doc.appendChild(element);
		DOMWriter writer = new DOMWriter();
		writer.setOutputStream(os);
		writer.write(doc);
	}
	
	public void setFileName(String filename) { this.configfile = filename; }
	
	/**
	 * Returns null instead of throwing when building or writing the document fails.
	 */
	public String toXML() {
		try {
			Document doc = DOMReader.createDocument();
			Element element = createElement(doc);
			doc.appendChild(element);
			
			StringWriter sw = new StringWriter();
			DOMWriter writer = new DOMWriter();
			writer.writeContent(doc,sw);
			
			return sw.toString();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Calls undone on each non-null delivery in list order; a null list does nothing.
	 */
	public void undone() {
		if (lists == null) return;
		int size = lists.size();
		DeliveryElement element = null;
		for (int i=0;i<size;i++) {
			element = (DeliveryElement)lists.elementAt(i);
			if (element != null) element.undone();
		}
	}
	
}
