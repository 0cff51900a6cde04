/*
 * Base thread for a delivery job. It carries connection settings, message fields, retry and loop
 * counts and outcome state, and reports to registered listeners. Listeners live in a lazily
 * created Vector, and firedSmartEvent notifies a copy of it. getDBContent turns the current state
 * into a SmartContentLogger row: finished maps to status C, otherwise the error flag to E,
 * otherwise R, and the throwable's message becomes the remark. connect, close and tracking are
 * empty hooks, with connect reporting success.
 */
package com.fs.dev.smart.aps;

import com.fs.bean.misc.DBContent;
import com.fs.dev.smart.event.SmartEvent;
import com.fs.dev.smart.event.SmartEventListener;

import java.util.Vector;

public class SmartHandler extends Thread {
	/**
	 * Null until the first listener is added; each method that reads it checks for null first.
	 */
	private Vector listeners = null;
	private String target = null;
	private String host = null;
	private String user = null;
	private String password = null;
	private String message = null;
	private int interval = 3000;
	private boolean error = false;                      // exception이 발생하지 않았다는 가정하게 에러이다.
	private Throwable throwable = null;
	private int looper = 10;
	private boolean finished = false;
	private String sender = null;
	private String title = null;
	private int retry = 0;
	private Object composer = null;
	private String key = null;
	private String type = null;
	private boolean tracking = true;
	private String refer=null;
	private String caller=null;
	private String notation=null;

	public SmartHandler() {
		this("SmartHandler-Threading");
	}

	public SmartHandler(String name) {
		super(name);
	}

	/**
	 * Null listeners are ignored, and a listener already present (compared with equals) is not
	 * added twice.
	 */
	public void addSmartEventListener(SmartEventListener listener) {
		if (listener == null) return;
		if (this.listeners == null) this.listeners = new Vector();
		synchronized (this.listeners) {
			if (listeners.contains(listener) == false)
				listeners.addElement(listener);
		}
	}

	public void close() throws Exception { }

	public boolean connect() throws Exception { return true; }

	/**
	 * Iterates a clone taken under the lock, so listeners run without the lock held and may add or
	 * remove listeners without disturbing the loop. A listener added during delivery is first
	 * notified on the next event.
	 */
	protected void firedSmartEvent(SmartEvent event) {
		if (listeners == null) return;
		Vector aList;
		synchronized (listeners) {
			aList = (Vector) listeners.clone();
		}
		for (int i = 0; i < aList.size(); i++) {
			((SmartEventListener) aList.elementAt(i)).notifyEvent(event);
		}
	}

	public String getCaller() {
		return this.caller;
	}

	public Object getComposer() {
		return this.composer;
	}

	/**
	 * Returns the message; getDBContent stores this as the row's content, so a subclass can
	 * override it to supply its service's own format.
	 */
	public String getContents() {
		return getMessage();
	}

	// Getting DB content
	public DBContent getDBContent() {
		// A new logger is built on every call, carrying this handler's key and a snapshot of its
		// current fields.
		SmartContentLogger content = new SmartContentLogger();
		content.setKey(this.getKey());
		content.setProcess(this.getType());
		content.setTime(System.currentTimeMillis());
		content.setCaller(getCaller());
		content.setSender(getSender());
		content.setOwner(getTarget());
		// Finished takes precedence over error, so a handler with both flags set is logged C. For
		// example, finished=false and error=true gives E, and both false gives R.
		content.setStatus((isFinished() == true) ? "C" : (isError() == true ? "E" : "R"));
		// The remark is null when no throwable was recorded; otherwise it is the throwable's
		// message, which can itself be null.
		content.setRemark((getThrowable() == null) ? null : getThrowable().getMessage());
		content.setRefer(getRefer());
		content.setNotation(getNotation());
		// Contents들은 각 서비스들의 형식을 그대로 갖고 있어야 한다.
		content.setContent(getContents());
		return content;
	}

	public String getHost() { return host; }
	public int getInterval() { return interval; }
	public String getKey() { return key; }
	public int getLooper() { return looper; }
	public String getMessage() { return message; }
	public String getNotation() { return notation; }
	public String getPassword() { return password; }
	public String getRefer() { return refer; }
	public int getRetry() { return retry; }
	public String getSender() { return sender; }
	public String getTarget() { return target; }
	public Throwable getThrowable() { return throwable; }
	public String getTitle() { return title; }
	public String getType() { return type; }
	public String getUser() { return user; }
	public boolean isError() { return error; }
	public boolean isFinished() { return finished; }
	public boolean isTracking() { return tracking; }

	/**
	 * Removal compares with equals; a listener that is not registered is ignored.
	 */
	public void removeSmartEventListener(SmartEventListener listener) {
		if (this.listeners == null) return;
		synchronized (this.listeners) {
			listeners.removeElement(listener);
		}
	}

	// Remove Events
	public void removeSmartEventListeners() {
		if (this.listeners == null) return;
		synchronized (this.listeners) {
			listeners.removeAllElements();
		}
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}

	public void setComposer(Object composer) {
		this.composer = composer;
	}

	/**
	 * Outcome setters are protected, so only subclasses and classes in this package can record
	 * state.
	 */
	protected void setError(boolean error) { this.error = error; }
	protected void setFinished(boolean finished) { this.finished = finished; }
	public void setHost(String host) {this.host = host;}
	public void setInterval(int interval) {this.interval = interval;}
	public void setKey(String key) { this.key = key; }
	public void setLooper(int counter) { looper = counter; }
	public void setMessage(String message) {this.message = message;}
	public void setNotation(String notation) {
		this.notation=notation;
	}

	public void setPassword(String password) {this.password = password;}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	public void setRetry(int retry) { this.retry = retry; }
	public void setSender(String sender) {this.sender = sender;}
	public void setTarget(String target) {this.target = target;}
	protected void setThrowable(Throwable throwable) { this.throwable = throwable; }
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTracking(boolean tracking) { this.tracking = tracking; }
	public void setType(String type) {
		this.type = type;
	}
	public void setUser(String user) {this.user = user;}
	/**
	 * Adds the hash code to Thread's own text, which tells apart handlers that share a name.
	 */
	public String toString() { return super.toString() + "@" + hashCode(); }

	// Updating DB entries according to the status
	// 실제적으로 상태 변화를 보여주기 위한 것이다.
	protected void tracking() {
	}
}
