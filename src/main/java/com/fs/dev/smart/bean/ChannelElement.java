/*
 * Describes one delivery channel, read from the attributes of a channel element and written back
 * the same way. The constructor taking a root element fills the fields through init and
 * initAttributes, and createElement(Document) rebuilds the element, writing only values that
 * differ from their defaults. The done flag, timing and throwable are runtime state kept only in
 * the object and never put into XML.
 */
package com.fs.dev.smart.bean;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ChannelElement extends SmartElement implements Cloneable,Serializable {
	/**
	 * Channel type names, matching the child element names that ChannelsElement reads and writes.
	 */
	public static String MAIL_CHANNEL = "mail";
	public static String IM_CHANNEL = "im";
	public static String SMS_CHANNEL = "sms";
	public static String FAX_CHANNEL = "fax";
	
	private String         name = null;
	private String         type = null;
	private String       target = null;
	private int             retry = 0;
	private int          interval = 0;
	private boolean          done = false;
	/**
	 * Set to the creation time in milliseconds unless setTiming replaces it; it is neither read
	 * from nor written to XML.
	 */
	private long           timing = System.currentTimeMillis();
	private Throwable throwable = null;
	private boolean     tracking = true;
	private String          refer = null;
	private String         sender = null;
	
	public ChannelElement() {
		super();
	}
	
	public ChannelElement(SmartElement parent,Element root) {
		super(parent,root);
		init(root);
	}
	
	public Object clone() {
		try {
			ChannelElement my = (ChannelElement)super.clone();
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
		Element element = doc.createElement("channel");
		if (type != null) element.setAttribute("type",this.type);
		if (name != null) element.setAttribute("name",this.name);
		
		if (target != null) element.setAttribute("target",this.target);
		// Zero or negative retry and interval values are left out, and tracking is written only
		// when false, so reloading the element restores the same defaults (0, 0, true).
		if (retry > 0) element.setAttribute("retry",""+this.retry);
		if (interval > 0) element.setAttribute("interval",""+this.interval);
		if (refer != null) element.setAttribute("refer",this.refer);
		if (sender != null) element.setAttribute("sender",this.sender);
		if (!tracking) element.setAttribute("tracking","false");
		return element;
	}
	
	public int getInterval() { return interval; }
	public String getName() { return name; }
	public String getRefer() { return refer; }
	public int getRetry() { return retry; }
	public String getSender() { return sender; }
	public String getTarget() { return target; }
	public Throwable getThrowable() { return throwable; }
	public long getTiming() { return timing; }
	public String getType() { return type; }
	
	protected void init(Element root) {
		if (root == null) return;
		initAttributes(root);
	}
	
	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so each check keeps the
	 * current field value when the attribute is missing or blank.
	 */
	protected void initAttributes(Element root) {
		if (root == null) return;
		String str = null;
		str = root.getAttribute("type");
		if (str != null && !str.equals("")) {
			this.type = str;
		}
		str = root.getAttribute("name");
		if (str != null && !str.equals("")) {
			this.name = str;
		}
		str = root.getAttribute("sender");
		if (str != null && !str.equals("")) {
			this.sender = str;
		}
		str = root.getAttribute("target");
		if (str != null && !str.equals("")) {
			this.target = str;
		}
		str = root.getAttribute("retry");
		if (str != null && !str.equals("")) {
			// A non-numeric value such as "3x" throws NumberFormatException, which is swallowed,
			// so retry keeps its previous value (0 by default); interval below is handled the same
			// way.
			try{ this.retry = Integer.parseInt(str); }catch (Exception e) {}
		}
		str = root.getAttribute("interval");
		if (str != null && !str.equals("")) {
			try{ this.interval = Integer.parseInt(str); }catch (Exception e) {}
		}
		str = root.getAttribute("tracking");
		if (str != null && !str.equals("")) {
			// Boolean.valueOf is true only for "true" in any letter case, so a value such as "yes"
			// or "1" turns tracking off.
			this.tracking = Boolean.valueOf(str).booleanValue();
		}
		str = root.getAttribute("refer");
		if (str != null && !str.equals("")) {
			this.refer = str;
		}
	}
	
	public boolean isDone() { return done; }
	public boolean isTracking() { return tracking; }
	
	public void setDone(boolean done) { this.done = done; }
	public void setInterval(int interval) { this.interval = interval; }
	public void setName(String name) { this.name = name; }
	public void setRefer(String refer) { this.refer = refer; }
	public void setRetry(int retry) { this.retry = retry; }
	public void setSender(String sender) { this.sender = sender; }
	public void setTarget(String target) { this.target = target; }
	
	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}
	
	public void setTiming(long timing) { this.timing = timing; }
	public void setTracking(boolean tracking) { this.tracking = tracking; }
	public void setType(String type) { this.type = type; }
	
	/**
	 * Shows only type, name, target, retry and interval; sender, refer, tracking and the runtime
	 * fields are left out.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(super.toString());
		buf.append("{type=").append(this.type);
		buf.append(",name=").append(this.name);
		buf.append(",target=").append(this.target);
		buf.append(",retry=").append(this.retry);
		buf.append(",interval=").append(this.interval);
		buf.append("}");
		return buf.toString();
	}
	
}
