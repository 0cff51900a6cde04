package com.fs.dev.smart.interfaces;

import java.io.File;
import java.util.Properties;

/**
 * Mail flavour of SmartInterface. SmartInterface declares setTarget, setHost, setInterval and
 * setMessage but not their getters, so this interface redeclares them. Content type applies to the
 * message block, and subject encoding applies only to the subject; the two are set independently.
 * The disclaimer and postscript are appended to the message body, so they must be set before send
 * or start is called. getTarget holds a single address with no commas; copies are given separately
 * through setCabonCopy and setBlindCabonCopy. attachFile and unattachFile each accept either a
 * File or a file name.
 */
public interface SmartMailInterface extends SmartInterface
{
	/**
     * set the current mail object to compose with JavaMail.
     * @param props the current mail object, for example java.util.Properties
     */
    public void setProperties( Properties props );
    /**
     * bind java.util.Properties
     * @param name the property name
     * @param value the property value
     */
    public void setProperty(String name, String value) ;
    /**
	 * set the message Subject for current mail object.
     * @param subject the subect of a mail
     */
    public void setSubject(String subject)  ;
    /**
     * get the value of subject.
     */
    public String getSubject() ;

	/**
	 * set the content type for value of message block.</br>
     * if the message is sent to only mail address, for example E-Mail like:
     * <pre>
     *    mail.setMessage( message );
     *    mail.setContentType( "text/plain; charset=Big5" );
     *    mail.send( message );
     *    ...
     * </pre>
     * if the message is sent and decorated with html and image, for example E-Mail like:
     * <pre>
     *    mail.setMessage( message );
     *    mail.setContentType( "text/html; charset=big5" );
     *    mail.send( message );
     *    ...
     * </pre>
     * @param contentType the type of content
     */
	public void setContentType(String contentType) ;
    /**
     * get the content type for value of message block.
     */
	public String getContentType() ;

    /**
     * set the charset encoding for subject tag.
     * encode charset like big5 or UTF-8
     * @param subjectEncoding the encoding of subject
     */
    public void setSubjectEncoding(String subjectEncoding)  ;
    /**
     * get the charset encoding for subject block.
     */
    public String getSubjectEncoding()  ;
	/**
	 * attach a local file to mail.
     * @param file the instance of attached file
     */
    public void attachFile(File file) ;
	/**
	 * attach a local file to mail.
     * @param filename  the true file name
     */
    public void attachFile(String filename) ;
	/**
	 * get back the attachment file.
     * @param file the instance of unattached file
     */
    public void unattachFile( File file ) ;
	/**
	 * get back the attachment file.
     * @param filename  the true file name
     */	
    public void unattachFile( String filename ) ;
    
	/**
	 * set the mail cabon copy.
     * @param cc the value shows num@domain.com
     */
	public void setCabonCopy( String cc) ;
    /**
     * get the mail cabon copy.
     */
	public String getCabonCopy() ;
	/**
	 * set the mail blind cabon copy.
     * @param bcc the value shows num@domain.com
     */
	public void setBlindCabonCopy( String bcc) ;
    /**
     * get the mail blind cabon copy.
     */
	public String getBlindCabonCopy() ;
    /**
     * return the disclaimer csv which append to value of message body.<br>
     */
   public String getDisclaimer();
    /**
     * set the disclaimer csv which would append to value of message body.<br>
     * nonthreading or threading should be set before appending.<br>
     * it supports relative csv path or absolute csv url.<br>
     * @param disclaimer the source path of disclaimer.
     */
   public void setDisclaimer( String disclaimer );
    /**
     * return a description which append the end of value of sending message.<br>
     */
   public String getPostScript();
    /**
     * set a pre-defined description which would append to the value of sending message.<br>
     * nonthreading or threading should be set before appending.<br>
     * the string of parameter cannot be empty or null.<br>
     * @param postScript the contents of any declaration.
     */
   public void setPostScript( String postScript );

    /**
     * return the mail address of sending.<br>
     * only one entry is allowed, and comma is not allowed of values.
     */
   public String getTarget();
    /**
     * return mail server IP address.<br>
     */
    public String getHost();
    /**
     * @return mail interval or calling gap in second
     */
    public int getInterval();
    /**
     * @return sending message
     */
    public String getMessage();
}
