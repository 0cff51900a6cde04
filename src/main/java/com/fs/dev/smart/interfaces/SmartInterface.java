package com.fs.dev.smart.interfaces;

import com.fs.bean.misc.DBContent;
import com.fs.dev.smart.event.SmartEventListener;

/**
 * define common properties of any smart interface.
 */
public interface SmartInterface
{
	/** 
	 * connect to target site.<br>
	 * It must be implement by sub-classes.
	 */
	public boolean connect() throws Exception;
	/** 
	 * close target site connection.<br>
	 * It must be implement by sub-classes.
	 */
	public void close() throws Exception;
	/**
	 * execute sending command immediately (nonthreading).<br>
	 * It must be implement by sub-classes.
	 * @param msg the content of sending
	 */
    public void send( String msg ) throws Exception ;
	/**
	 * execute sending command background (threading).<br>
	 * It must be implement by sub-classes.
	 */
    public void start() ;
	/**
	 * register an event listener to get execution status and result.<br>
	 * It must be implement by sub-classes.
	 * @param listener a instance implements SmartEventListener
	 */
    public void addSmartEventListener( SmartEventListener listener) ;
	
	
	/**
     * get runtime description by programmer.<br>
     */
    public String getNotation();
    /**
	 * if execution is finished. 
     */
	public boolean isFinished();
    /**
	 * if execution is terminated abnormally.
     */
	public boolean isError() ;
    /**
     * throwable exception to trace a satisfactory report.
     */
    public Throwable getThrowable(); 
    /**
     * get date and time information in a map(key,value,text) to report a satisfactory report.
     */
    public DBContent getDBContent();
    /**
     * if enable tracking at real time.
     * @param tracking true if enable realtime tracking
     */
    public void setTracking( boolean tracking );

    /**
     * get the object of composure.
     */
    public Object getComposer() ;
	/**
     * set the object of composure.
     * @param composer the instance of composer
     */
    public void setComposer(Object composer) ;

	/**
     * get the instance class object of caller and interpret the actual results.
     */
    public String getCaller() ;
	/**
     * set the object of SmartCallerImpl to interpret the return result of sending.
     * @param caller the instance of SmartCallerImpl
     */
    public void setCaller(String caller ) ;
	/**
     * get the key of current sending for any requirement of tracing.
     */
    public String getKey() ;
	/**
     * get the type of sending.
     */
    public String getType() ;
	/**
	 * get description as subject.
     */
    public String getTitle() ;

	/**
     * get the message of sending.
     */
    public String getContents() ;
	/**
     * set the message to send.
     * @param message the content to send
     */
    public void setMessage(String message) ;

	/**
     * set the message of notation.
     * @param notation for event listener and report
     */
    public void setNotation(String notation) ;
	/**
     * set times to resend message while sending failure.
     * @param retry resending times
     */
    public void setRetry(int retry) ;
	
	/**
	 * set the refer of SmartEventListener for any event call-back.
     * @param refer the refer of caller
     */
	public void setRefer(String refer) ;

    /**
	 * set the IP or addess of server.<br>
     * @param host the IP address of host
     */
    public void setHost(String host);
	/**
     * set sender or caller among call-interface.
     * @param sender the caller or sender of calling
     */
	public void setSender(String sender);
	/**
     * return sender or caller among call-interface.
     */
	public String getSender();
    /**
     * set address information among call-interface.
     * @param target the address of sending
     */
	public void setTarget(String target) ;

    /**
	 * set account of calling.
     * @param user the user name of calling
     */
    public void setUser( String user ) ;
    /**
	 * set password of calling.
     * @param password the password of calling
     */
    public void setPassword( String password );
    /**
     * @param interval set interval or calling gap in second
     */
    public void setInterval(int interval);
}
