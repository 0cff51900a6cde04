package com.fs.dev.smart.interfaces;

/**
 * Adds subject accessors. getTarget, getHost, getInterval and getMessage are declared here because
 * SmartInterface declares only their setters.
 */
public interface SmartFaxInterface extends SmartInterface
{
	/**
     * get the content of subject.
     */
    public String getSubject() ;
				 
	/**
     * set the content of subject.
     * @param subject the content to send
     */
    public void setSubject(String subject) ;
	
    /**
     * return the fax number of sending.<br>
     */
   public String getTarget();
    /**
     * return fax server IP address.<br>
     */
    public String getHost();
    /**
     * @return fax interval or calling gap in second
     */
    public int getInterval();
    /**
     * @return sending message
     */
    public String getMessage();
}
