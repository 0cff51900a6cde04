/*
 * Models a mail-like form as a tree of beans that is read from and written back to a DOM "form"
 * element. init reads the name, type and title attributes and the child elements, filling plain
 * strings, three ContentElement parts and three vectors of AttachElement or ChannelElement.
 * createElement(Document) writes the same names back in a fixed order, so its output can be fed
 * again to init. The channel vectors also carry run state: isRequestDone and isResponseDone read
 * each channel's done flag, and undone resets them for another attempt.
 */
package com.fs.dev.smart.bean;

import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class FormElement extends SmartElement implements Cloneable, Serializable {

    /**
     * name, type and title map to attributes of the form element; the rest map to child text
     * elements, with copier stored under "cc" and blinder under "bcc".
     */
    private String name, type, title, target, encoding, subject,
                    copier, blinder;
    /**
     * Each part is built either from a child element in init or lazily by its setter; null means
     * the part is absent and is not written.
     */
    private ContentElement body, postscript, disclaimer;
    private String contenttype, sender;
    
    /**
     * attaches holds AttachElement and the other two hold ChannelElement; they are filled only by
     * init and stay null until a matching wrapper element is read.
     */
    private Vector attaches, requesters, responsers;

    public FormElement() {
        name = null; type = null; title = null;
        target = null; encoding = null; subject = null;
        copier = null; blinder = null;
        body = null; postscript = null;	disclaimer = null;
        contenttype = null; sender = null;
        attaches = null; requesters = null; responsers = null;
    }

    /**
     * Fields are nulled before init runs, so with a null element the object keeps only its parent
     * and every field stays null.
     */
    public FormElement(SmartElement parent, Element element) {
        super(parent, element);
        name = null; type = null; title = null;
        target = null; encoding = null; subject = null;
        copier = null; blinder = null;
        body = null; postscript = null;
        disclaimer = null; contenttype = null;
        sender = null;
        attaches = null; requesters = null; responsers = null;
        init(element);
    }

    /**
     * Returns the live vector, so changes made through it show in this form; it may be null.
     */
    public Vector attaches() { return attaches; }

    /**
     * super.clone copies the fields, then each vector is replaced by Vector.clone, which copies
     * only element references, so clone and original share the same AttachElement and
     * ChannelElement objects and undone on one resets channels seen by both. Content parts are
     * copied through their own clone.
     */
    public Object clone() {
        try {
            FormElement form = (FormElement) super.clone();
            if ( attaches != null )
                form.attaches = (Vector) attaches.clone();
            if ( requesters != null )
                form.requesters = (Vector) requesters.clone();
            if ( responsers != null )
                form.responsers = (Vector) responsers.clone();
            if ( body != null )
                form.body = (ContentElement) body.clone();
            if ( postscript != null )
                form.postscript = (ContentElement) postscript.clone();
            if ( disclaimer != null )
                form.disclaimer = (ContentElement) disclaimer.clone();
            return form;
        }
        catch (CloneNotSupportedException e) {
            // The failure is printed and null is returned, so callers must check the result.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Only direct child elements named exactly "attach" are kept; text, comments and other names
     * are skipped, and the result is an empty vector, never null, when none match.
     */
    protected Vector createAttachment(Element parent) {
        Vector buf = new Vector();
        NodeList list = parent.getChildNodes();
        for (int n=0; n<list.getLength(); n++) {
            Node node = list.item(n);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ( node.getNodeName().equals("attach") )
                    buf.addElement(new AttachElement(this, (Element) node));
            }
        }
        return buf;
    }

    /**
     * The new part is not stored in body, so getBody and createElement(Document) do not see it.
     */
    public ContentElement createBody() {
            return new ContentElement(this, "body", null);
    }

    /**
     * Shared by the request and response lists: collects direct children named "channel" in
     * document order.
     */
    protected Vector createChannels(Element element) {
        Vector buf = new Vector();
        NodeList list = element.getChildNodes();
        for (int n=0; n<list.getLength(); n++) {
            Node node = list.item(n);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ( node.getNodeName().equals("channel") )
                    buf.addElement(new ChannelElement(this, (Element) node));
            }
        }
        return buf;
    }

    public ContentElement createDisclaimer() {
            return new ContentElement(this, "disclaimer", null);
    }

    /**
     * Passing a null element makes init return at once, so the child form has this as parent and
     * all other fields null.
     */
    public SmartElement createElement() {
        return new FormElement(this, null);
    }

    /**
     * Children are written as sender, target, subject, encoding, contenttype, cc, bcc, body,
     * postscript, disclaimer, attachment, request-channel, response-channel; init accepts them in
     * any order.
     */
    public Element createElement(Document document) throws Exception {
        // A null document yields null rather than an exception.
        if (document == null)return null;
        Element form = document.createElement("form");
        if (name != null) form.setAttribute("name", name);
        if (type != null) form.setAttribute("type", type);
        if (title != null) form.setAttribute("title", title);
        if (sender != null) {
        	Element node = document.createElement("sender");
        	Text text = document.createTextNode(sender);
        	node.appendChild(text);
        	form.appendChild(node);
        }
        if (target!=null) {
            Element node = document.createElement("target");
            Text text = document.createTextNode(target);
            node.appendChild(text);
            form.appendChild(node);
        }
        if (subject != null) {
            Element node = document.createElement("subject");
            Text text = document.createTextNode(subject);
            node.appendChild(text);
            form.appendChild(node);
        }
        if (encoding!=null) {
            Element node = document.createElement("encoding");
            Text text = document.createTextNode(encoding);
            node.appendChild(text);
            form.appendChild(node);
        }
        if (contenttype != null) {
            Element node = document.createElement("contenttype");
            Text text = document.createTextNode(contenttype);
            node.appendChild(text);
            form.appendChild(node);
        }
        if (copier != null) {
            Element node = document.createElement("cc");
            Text text = document.createTextNode(copier);
            node.appendChild(text);
            form.appendChild(node);
        }
        if (blinder != null) {
            Element node = document.createElement("bcc");
            Text text = document.createTextNode(blinder);
            node.appendChild(text);
            form.appendChild(node);
        }
        if (body != null) {
            form.appendChild(body.createElement(document));
        }
        if (postscript != null) {
            form.appendChild(postscript.createElement(document));
        }
        if (disclaimer != null) {
            form.appendChild(disclaimer.createElement(document));
        }
        // The wrapper is written only for a non-empty list and null entries are skipped, so an
        // empty vector produces no "attachment" element and reparsing gives null instead of an
        // empty vector.
        if (attaches!=null && attaches.size()>0) {
            Element node = document.createElement("attachment");
            int size = attaches.size();
            for (int n=0;n<size;n++) {
                AttachElement ae = (AttachElement) attaches.elementAt(n);
                if (ae!=null) {
                    Element child = ae.createElement(document);
                    node.appendChild(child);
                }
            }
            if (node!=null)form.appendChild(node);
        }
        // Request and response channels go under separate wrappers so init can put them back into
        // requesters and responsers respectively.
        if (requesters!=null && requesters.size()>0) {
            Element node = document.createElement("request-channel");
            int size = requesters.size();
            for (int n=0;n<size;n++) {
                ChannelElement ce = (ChannelElement) requesters.elementAt(n);
                if (ce!=null) {
                    Element child = ce.createElement(document);
                    node.appendChild(child);
                }
            }
            if (node!=null)form.appendChild(node);
        }
        if (responsers!=null && responsers.size()>0) {
            Element node = document.createElement("response-channel");
            int size = responsers.size();
            for (int n=0;n<size;n++) {
                ChannelElement ce = (ChannelElement) responsers.elementAt(n);
                if (ce!=null) {
                    Element child = ce.createElement(document);
                    node.appendChild(child);
                }
            }
            if (node!=null)form.appendChild(node);
        }
        return form;
    }

    public ContentElement createPostscript() {
            return new ContentElement(this, "postscript", null);
    }

	public String getBlinder() { return blinder; }
    public ContentElement getBody() {
        return body;
    }
    
    public String getContentType() { return contenttype; }
    public String getCopier() { return copier; }
    public ContentElement getDisclaimer() { return disclaimer; }
    public String getEncoding() { return encoding; }
    public String getName() { return name; }
    public ContentElement getPostScript() { return postscript; }
    public String getSender() { return sender; }
    public String getSubject() { return subject; }
    public String getTarget() { return target; }
    public String getTitle() { return title; }
    public String getType() { return type; }

    /**
     * Each child element is matched by name; unknown names are ignored and a repeated name
     * overwrites the earlier value, so with two "subject" children the last wins.
     */
    protected void init(Element element) {
        if (element==null)return ;
        initAttributes(element);
        NodeList list = element.getChildNodes();
        for (int n=0; n<list.getLength(); n++) {
            Node node = list.item(n);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if ( node.getNodeName().equals("sender") ) {
                	// Only the first child node's value is taken: for <sender>a</sender> the
                	// sender becomes "a", while an empty element has no child and leaves the field
                	// unchanged.
                	if (node.getFirstChild() != null)
                		setSender(node.getFirstChild().getNodeValue());
                }
				else if ( node.getNodeName().equals("target") ) {
				    if (node.getFirstChild() != null)
				        setTarget(node.getFirstChild().getNodeValue());
				}
                else if ( node.getNodeName().equals("subject") ) {
                    if (node.getFirstChild() != null)
                        setSubject(node.getFirstChild().getNodeValue());
                }
                else if ( node.getNodeName().equals("encoding") ) {
                    if (node.getFirstChild() != null)
                        setEncoding(node.getFirstChild().getNodeValue());
                }
                else if ( node.getNodeName().equals("body") ) {
                    // A later "body" element replaces any body built earlier.
                    body = new ContentElement(this, "body", (Element) node);
                }
                else if ( node.getNodeName().equals("cc") ) {
                    if (node.getFirstChild() != null)
                        setCopier(node.getFirstChild().getNodeValue());
                }
                else if ( node.getNodeName().equals("bcc") ) {
                    if (node.getFirstChild() != null)
                        setBlinder(node.getFirstChild().getNodeValue());
                }
                else if ( node.getNodeName().equals("postscript") ) {
                    postscript = new ContentElement(this, "postscript",
                                                    (Element) node);
                }
                else if ( node.getNodeName().equals("disclaimer") ) {
                    disclaimer = new ContentElement(this, "disclaimer",
                                                    (Element) node);
                }
                else if ( node.getNodeName().equals("contenttype") ) {
                    if (node.getFirstChild()!=null)
                        setContentType(node.getFirstChild().getNodeValue());
                }
                else if ( node.getNodeName().equals("attachment") ) {
                    // The whole attachment list is rebuilt, so a second "attachment" wrapper
                    // discards the first one's entries.
                    attaches = createAttachment((Element) node);
                }
                else if ( node.getNodeName().equals("request-channel") ) {
                    requesters = createChannels((Element) node);
                }
                else if ( node.getNodeName().equals("response-channel") ) {
                    responsers = createChannels((Element) node);
                }
            }
        }
    }

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so both absent and empty
     * attributes leave the field as it was, null after construction.
     */
    protected void initAttributes(Element element) {
        String buf = element.getAttribute("name");
        if (buf != null) {
            if (!buf.equals("")) name = buf;
        }
        buf = element.getAttribute("type");
        if (buf != null) {
            if (!buf.equals("")) type = buf;
        }
        buf = element.getAttribute("title");
        if (buf != null) {
            if (!buf.equals("")) title = buf;
        }
    }

    /**
     * Returns true for a null or empty list and skips null entries; for channels [done, null, not
     * done] it returns false when it reaches the third.
     */
    public boolean isAlreadyDone(Vector channels) {
        if (channels==null) return true;
        int size = channels.size();
        for (int n=0;n<size;n++) {
            ChannelElement channel = (ChannelElement) channels.elementAt(n);
            if (channel!=null) {
               if (!channel.isDone()) return false;
            }
        }
        return true;
    }

    public boolean isRequestDone() {
        return isAlreadyDone(requesters);
    }

    public boolean isResponseDone() {
        return isAlreadyDone(responsers);
    }

    public Vector requestChannels() {
        return requesters;
    }

    public Vector responseChannels() {
        return responsers;
    }

	public void setBlinder(String blinder) { this.blinder = blinder; }
    /**
     * The part is created on first use with the two-argument ContentElement constructor and then
     * only its content is changed, so repeated calls reuse the same part.
     */
    public void setBody(String content) {
        if (body==null) {
            body = new ContentElement(this, "body");
        }
        body.setBody(content);
    }

    public void setContentType(String contenttype) { this.contenttype = contenttype; }
    public void setCopier(String copier) { this.copier = copier; }
    public void setDisclaimer(String content) {
        if (disclaimer==null) {
            disclaimer = new ContentElement(this, "disclaimer");
        }
        disclaimer.setBody(content);
    }

    public void setEncoding(String encoding) { this.encoding = encoding; }
    public void setName(String name) { this.name = name; }
    public void setPostScript(String content) {
        if (postscript==null) {
            postscript = new ContentElement(this, "postscript");
        }
        postscript.setBody(content);
    }

    public void setSender(String sender) { this.sender = sender; }
    public void setSubject(String subject) { this.subject = subject; }
    public void setTarget(String target) { this.target = target; }
    public void setTitle(String title) { this.title = title; }
    public void setType(String type) { this.type = type; }

    /**
     * Only five fields are shown; type, encoding, copier, blinder and the parts are left out.
     */
    public String toString() {
        return super.toString() + "{" +
                "name=" + name +
                ",title=" + title +
                ",target=" + target +
                ",subject=" + subject +
                ",sender=" + sender +
                "}";
    }

    /**
     * Requests are reset before responses; a null list is skipped.
     */
    public void undone() {
        undone(requesters);
        undone(responsers);
    }

    /**
     * Each non-null channel gets done cleared, its error cleared and its timing set to the current
     * time, so channels reset in one call carry nearly the same timestamp.
     */
    public void undone(Vector channels) {
        if (channels == null) return;
        int size = channels.size();
        for (int n=0;n<size;n++) {
            ChannelElement channel = (ChannelElement) channels.elementAt(n);
            if (channel!=null) {
               channel.setDone(false);
               channel.setTiming(System.currentTimeMillis());
               channel.setThrowable(null);
            }
        }
    }
}
