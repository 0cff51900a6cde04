/*
 * Sends an SMS as one HTTP request to a gateway URL, with the message and the target number in the
 * query string, and runs as a SmartHandler task that retries. initialize sets the type and title
 * and takes the gateway URL from the SMS_URL global variable when it is set; setHost keeps host
 * and url equal. run registers with the tracker, calls send until one attempt succeeds or the
 * retries run out, fires a SmartEvent and stops. main builds an adapter from flags and calls run
 * on the calling thread.
 */
package com.fs.dev.smart.sms;

import com.fs.bean.util.GlobalVariable;
import com.fs.dev.misc.URLReader;
import com.fs.dev.smart.aps.SmartHandler;
import com.fs.dev.smart.aps.SmartTracker;
import com.fs.dev.smart.event.SmartEvent;
import com.fs.dev.smart.interfaces.SmartSmsInterface;

import java.io.Serializable;
import java.net.URLEncoder;

public class SmartSmsAdapter 
extends SmartHandler 
implements SmartSmsInterface, Serializable {
    private String          url = "http://sms-gateway.example/pullSMS/smssnd.php";
    /**
     * Query parameter names for the message text and the target number; they can be changed to
     * match a gateway's field names.
     */
    private String          textTag = "msg";
    private String          targetTag = "tel";
    private String          proxyHost = null;
    /**
     * A port of 0 together with a null host is what reaches URLReader when no proxy is set.
     */
    private int             proxyPort = 0;
    private String          proxyUser = null;
    private String          proxyPassword = null;
    
    
    public SmartSmsAdapter() {
        this("SmartSMSAdapter-Threding");
    }
    
    
    public SmartSmsAdapter(String name) {
        super(name);
        initialize();
    }
    
    /**
     * Nothing to open or close, because each send makes its own request.
     */
    public void close() throws Exception {
    }
    
    public boolean connect() throws Exception {
        return true;
    }
    
    /**
     * The host reported to callers is the gateway URL, which setHost keeps equal to it.
     */
    public String getHost() {
        return getURL();
    }
    
    protected String getProxyHost() { return proxyHost; }
    protected String getProxyPassword() { return proxyPassword; }
    protected int getProxyPort() { return proxyPort; }
    protected String getProxyUser() { return proxyUser; }
    
    public String getTargetTag() { return targetTag; }
    public String getTextTag() { return textTag; }
    public String getURL() { return url; }
    
    /**
     * setHost also updates url here, so a non-null SMS_URL replaces the default gateway for send.
     */
    protected void initialize() {
        setType("sms");
        setDaemon(false);
        setTitle("SMART-SMS");
        setHost("http://sms-gateway.example/pullSMS/smssnd.php");
        String sms_url = (String)GlobalVariable.getVariable("SMS_URL");
        if (sms_url != null) setHost(sms_url);
    }
    
    /**
     * Calls run directly instead of start, so the send and its retries happen on the main thread;
     * a non-numeric -px value throws NumberFormatException, which is caught and printed.
     */
    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                SmartSmsAdapter adapter = new SmartSmsAdapter();
                int isz = args.length;
                for (int i=0; i<isz; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-url")) {
                        if (args.length > i+1)
                            adapter.setURL(args[i+1]);
                    } else if (para.equalsIgnoreCase("-t")) {
                        if (args.length > i+1)
                            adapter.setTarget(args[i+1]);
                    } else if (para.equalsIgnoreCase("-f")) {
                        if (args.length > i+1)
                            adapter.setSender(args[i+1]);
                    } else if (para.equalsIgnoreCase("-msg")) {
                        if (args.length > i+1)
                            adapter.setMessage(args[i+1]);
                    }  else if (para.equalsIgnoreCase("-u")) {
                        if (args.length > i+1)
                            adapter.setUser(args[i+1]);
                    } else if (para.equalsIgnoreCase("-p")) {
                        if (args.length > i+1)
                            adapter.setPassword(args[i+1]);
                    }  else if (para.equalsIgnoreCase("-hx")) {
                        if (args.length > i+1)
                            adapter.setProxyHost(args[i+1]);
                    } else if (para.equalsIgnoreCase("-px")) {
                        if (args.length > i+1)
                            adapter.setProxyPort(Integer.parseInt(args[i+1]));
                    } 
                }
                adapter.run();
            } else {
                usage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
    public void run() {
        tracking();
        setFinished(false);
        setError(false);
        // one attempt plus the configured number of retries
        int loop = getRetry() + 1;
        // With getRetry() returning 2, loop starts at 3, so send is called at most three times and
        // the loop ends at the first call that does not throw.
        do {
            loop--;
            try {
                send();
                setFinished(true);
                setError(false);
                setThrowable(null);
            } catch (Throwable ex) {
                setError(true);
                setThrowable(ex);
                ex.printStackTrace();
            }
        } while ((!isFinished())&&(loop > 0));
        // The event fires on both success and failure; listeners tell them apart by the error flag
        // and throwable set above.
        firedSmartEvent(new SmartEvent(this,getComposer()));
        try {
            stop();
        } catch (Exception ex) {}
    }
    
    public void send() throws Exception {
        send(getMessage());
    }
    
    public void send(String text) throws Exception {
        // A null text, blank target or blank URL returns without an exception, so run still counts
        // that attempt as finished.
        if (text == null) return;
        if (getTarget() != null && !getTarget().trim().equals("")) {
            if ((getURL() != null)&&(!getURL().trim().equals(""))) {
                URLReader reader = new URLReader();
                reader.setProxyHost(getProxyHost());
                reader.setProxyPort(getProxyPort());
                reader.setProxyUser(getProxyUser());
                reader.setProxyPassword(getProxyPassword());
                StringBuffer buf = new StringBuffer();
                buf.append(getURL());
                // The separator depends on whether the URL already has a query, for example
                // "s.php?k=1" gets "&msg=..." while "s.php" gets "?msg=...".
                if (getURL().indexOf("?") < 0) buf.append("?");
                else buf.append("&");
                buf.append(getTextTag());
                buf.append("=");
                // Only the text is URL-encoded as UTF-8; the target is appended as given, so a
                // comma-separated number list reaches the gateway unchanged.
                buf.append(URLEncoder.encode(text, "UTF-8"));
                buf.append("&");
                buf.append(getTargetTag());
                buf.append("=");
                buf.append(getTarget());
                System.out.println(buf);
                // The response is only printed and never inspected, so a gateway error reply still
                // counts as success in run.
                StringBuffer result = reader.submit(buf.toString());
                System.out.println("submit result : "+result);
            }
        }
    }
    
    public void setHost(String host) {
        super.setHost(host);
        setURL(host);
    }
    
    public void setProxyHost(String host) { proxyHost = host; }
    public void setProxyPassword(String password) {  proxyPassword = password; }
    public void setProxyPort(int port) { proxyPort = port; }
    public void setProxyUser(String user) {  proxyUser = user; }
    
    public void setTargetTag(String tag) {
        targetTag = tag;
    }
    
    public void setTextTag(String tag) {
        textTag = tag;
    }
    
    public void setURL(String url) {
        this.url = url;
    }
    
    /**
     * Clears both flags before the thread starts, so callers that poll isFinished or the error
     * flag do not see results from an earlier run.
     */
    public void start() {
        setFinished(false);
        setError(false);
        super.start();
    }
    
    /**
     * When tracking is on, the key the tracker returns is stored on this handler.
     */
    protected void tracking() {
        if (isTracking())
            setKey(SmartTracker.track(this));
    }
    
    public static void usage() {
        System.out.println("USAGE : "+SmartSmsAdapter.class);
        System.out.println("\t-url sms-url");
        System.out.println("\t-t telephone no. ex. 66820000001,6620000002");
        System.out.println("\t-f from or sender");
        System.out.println("\t-msg message body");
        System.out.println("\t-hx proxy host");
        System.out.println("\t-px proxy port");
        System.out.println("\t-u user");
        System.out.println("\t-p password");
    }
}
