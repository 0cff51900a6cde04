package com.fs.dev.smart.interfaces;

/**
 * SMS flavour of SmartInterface. The caller supplies the gateway URL and must put the message into
 * it. The getters mirror setters declared in SmartInterface.
 */
public interface SmartSmsInterface extends SmartInterface
{
    /**
     * provide a URL pipe to send sms message.<br>
     * programmer should take the message into URL.<br>
     * @param url the instance of the instance of sms pipe's interface
     */
    public void setURL(String url);
    /**
     * return the URL by programmer who develop their own SMS gateway.<br>
     */
    public String getURL();

    /**
     * return the mobile number of sending.<br>
     */
   public String getTarget();
    /**
     * return SMS server IP address.<br>
     */
    public String getHost();
    /**
     * @return SMS interval or calling gap in second
     */
    public int getInterval();
    /**
     * @return sending message
     */
    public String getMessage();
}
