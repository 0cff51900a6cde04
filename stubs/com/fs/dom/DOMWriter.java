/*
 * Stand-in for the maker's com.fs.dom.DOMWriter (not served): writes a DOM document as XML text.
 */
package com.fs.dom;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class DOMWriter {
	private OutputStream os = null;

	public void setOutputStream(OutputStream os) { this.os = os; }

	public void write(Document doc) throws Exception {
		transform(doc, new StreamResult(os));
		os.flush();
	}

	public void writeContent(Document doc, Writer writer) throws Exception {
		transform(doc, new StreamResult(writer));
	}

	private void transform(Document doc, Result result) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(new DOMSource(doc), result);
	}
}
