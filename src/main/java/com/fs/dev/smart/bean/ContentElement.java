/*
 * Holds a piece of message content under a caller-chosen element name, given either inline as the
 * element's text or fetched at read time from a template. The three-argument constructor sets the
 * tag and then calls init, which reads the template, encoding and section attributes and the body
 * text. getContent resolves the final text: a template with a section is looked up in a database
 * table, a template without one is read as a file, and otherwise the inline body is returned.
 * createElement(Document) writes the tag with template and encoding attributes and the body as
 * text.
 */
package com.fs.dev.smart.bean;

import com.fs.bean.misc.DBConnection;
import com.fs.bean.misc.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ContentElement extends SmartElement implements Cloneable,Serializable {
	private String template = null;
	private String encoding = null;
	private String    body = null;
	/**
	 * Element name used by createElement(Document); the constructors that take a tag replace this
	 * default with their argument.
	 */
	private String     tag = "content";
	private String section = null;
	
	public ContentElement() {
		super();
	}
	
	public ContentElement(SmartElement parent,String tag) {
		this(parent,tag,null);
	}
	
	public ContentElement(SmartElement parent,String tag,Element root) {
		super(parent,root);
		setTag(tag);
		init(root);
	}
	
	public Object clone() {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	public SmartElement createElement() { return new ContentElement(this,null); }
	
	public Element createElement(Document doc) throws Exception {
		if (doc == null) return null;
		Element element = doc.createElement(getTag());
		if (template != null) element.setAttribute("template",this.template);
		if (encoding != null) element.setAttribute("encoding",this.encoding);
		// Always appends a text node, using an empty string when body is null, so the written
		// element always has text.
		Text text = doc.createTextNode((body == null)?"":body);
		element.appendChild(text);
		return element;
	}
	
	public String getBody() { return body; }
	
	public String getContent() throws Exception { return getContent("\n"); }
	
	/**
	 * Example: with a template "mail.txt", no section and newline "\n", a file holding the lines
	 * "Hi" and "Bye" yields "Hi\nBye\n", because every line, the last one included, gets the
	 * separator. A blank template, or one that names no existing regular file, falls through to
	 * the inline body.
	 */
	protected String getContent(String newline) throws Exception {
		if (getTemplate() != null && getTemplate().trim().length() > 0) {
			if (getSection() != null && getSection().trim().length() > 0) {
				return getContentFromPersistence(getTemplate(),getSection());
			}
			File file = new File(getTemplate());
			if (file.exists() && file.isFile()) {
				StringBuffer body = new StringBuffer();
				FileInputStream fin = new FileInputStream(file);
				try {
					BufferedReader br = null;
					// A blank or absent encoding reads with the platform default charset.
					if (getEncoding() != null && !getEncoding().trim().equals("")) {
						br = new BufferedReader(new InputStreamReader(fin,getEncoding()));
					}
					else {
						br = new BufferedReader(new InputStreamReader(fin));
					}
					String line = br.readLine();
					while (line != null) {
						body.append(line).append(newline);
						line = br.readLine();
					}
					return body.toString();
				}
				finally {
					fin.close();
				}
			}
		}
		return body;
	}
	
	/**
	 * Opens a connection chosen by section through DBConnection and reads the contents column of
	 * the first tmpl row whose template matches. It returns null when no row matches. Errors while
	 * closing are swallowed so they do not replace the query result.
	 */
	public String getContentFromPersistence(String template,String section)
		throws Exception {
		String content = null;
		StringBuffer sql = new StringBuffer();
		sql.append("select contents from tmpl where template=? ");
		Trace.info(this,sql);
		Connection con = DBConnection.getConnection(section);
		PreparedStatement stm = null;
		ResultSet rs = null;
		try {
			stm = con.prepareStatement(sql.toString());
			stm.setString(1,template);
			rs = stm.executeQuery();
			if (rs.next()) {
				content = rs.getString("contents");
			}
		}
		finally {
			try {
				if (rs != null) rs.close();
				rs = null;
				if (stm != null) stm.close();
				con.close();
				con = null;
			}
			catch (Exception e) {}
		}
		
		return content;
	}
	
	public String getEncoding() { return encoding; }
	public String getSection() { return section; }
	public String getTag() { return tag; }
	public String getTemplate() { return template; }
	
	/**
	 * Each text child, or an element child's first child value, overwrites body, so the last one
	 * in document order wins.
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
					setBody(node.getFirstChild().getNodeValue());
				}
			}
			else if (node.getNodeType() == Node.TEXT_NODE) {
				setBody(node.getNodeValue());
			}
		}
	}
	
	protected void initAttributes(Element root) {
		if (root == null) return;
		String str = null;
		str = root.getAttribute("template");
		if (str != null && !str.equals("")) {
			this.template = str;
		}
		
		str = root.getAttribute("encoding");
		if (str != null && !str.equals("")) {
			this.encoding = str;
		}
		
		str = root.getAttribute("section");
		if (str != null && !str.equals("")) {
			this.section = str;
		}
	}
	
	public void setBody(String body) { this.body = body; }
	public void setEncoding(String encoding) { this.encoding = encoding; }
	public void setSection(String section) { this.section = section; }
	public void setTag(String tag) { this.tag = tag; }
	public void setTemplate(String template) { this.template = template; }
	
}
