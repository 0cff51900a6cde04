/*
 * Runs a fax job as a SmartHandler. The message, target and modem settings set beforehand are
 * handed to a fresh FaxText on each attempt. run retries failed sends up to the configured retry
 * count and records either success or the last error in the inherited status flags. It then passes
 * a SmartEvent carrying the composer to firedSmartEvent and stops the handler. start clears those
 * flags before handing off to the superclass. main fills in the fields from the command line and
 * calls run directly on the calling thread.
 */
package com.fs.dev.smart.fax;

import com.fs.dev.smart.aps.SmartHandler;
import com.fs.dev.smart.aps.SmartTracker;
import com.fs.dev.smart.event.SmartEvent;
import com.fs.dev.smart.interfaces.SmartFaxInterface;

import java.io.Serializable;

public class SmartFaxAdapter extends    SmartHandler
                              implements SmartFaxInterface, Serializable{

    private String subject = null;
    /**
     * Passed unchanged to FaxText, so it may list several comma separated ports.
     */
    private String port = "COM2";
    private int faxClass = 1;
    private String flowControl = "AT&K3";
    private String initString = "ATV1Q0";
    
    public SmartFaxAdapter(){
        this("SmartFaxAdapter-Threading");
    }
    
    public SmartFaxAdapter(String name){
        super(name);
        initialize();
    }
    
    public int getFaxClass() {
        return faxClass;
    }

    public String getFlowControl() {
        return flowControl;
    }

    public String getInitString() {
        return initString;
    }

    public String getPort() {
        return port;
    }

    /**
     * @return Returns the subject.
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Called from the constructor, so the type, daemon flag and title are set before any setter
     * runs.
     */
    protected void initialize(){
        setType("fax");
        setDaemon(false);
        setTitle("SMART-FAX");
    }
    /**
     * main never calls start, so the send runs on the main thread. The -loop value sets the retry
     * count and must parse as an integer.
     */
    public static void main(String[] args) {
        try{
            if (args.length>0){
                SmartFaxAdapter adapter = new SmartFaxAdapter();
                for(int i=0,isz=args.length;i<isz;i++){
                    String para = args[i];
                    if (para.equalsIgnoreCase("-h")){
                        if (args.length>i+1){
                            adapter.setHost(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-t")){
                        if (args.length>i+1){
                            adapter.setTarget(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-f")){
                        if (args.length>i+1){
                            adapter.setSender(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-s")){
                        if (args.length>i+1){
                            adapter.setSubject(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-msg")){
                        if (args.length>i+1){
                            adapter.setMessage(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-u")){
                        if (args.length>i+1){
                            adapter.setUser(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-p")){
                        if (args.length>i+1){
                            adapter.setPassword(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-loop")){
                        if (args.length>i+1){
                            adapter.setRetry(Integer.parseInt(args[i+1]));
                        }
                    }
                }    
                adapter.run();    
                return;   
                
            }
            usage();
        }catch(Exception ex){
            ex.printStackTrace();            
        }
      
    }

    /**
     * The number of attempts is the retry count plus one: with retry 2 the loop runs at most three
     * times and stops after the first attempt that does not throw. The flags and throwable keep
     * the outcome of the last attempt, and the event fires once after the loop, whether or not the
     * send succeeded.
     */
    public void run(){
        tracking();
        setFinished(false);
        setError(false);      
        int loop = getRetry()+1;      
        System.out.println("number of looping : "+loop);
        do{
            loop--;
            try{
                send();
                setFinished(true);
                setError(false);
                setThrowable(null);
            }catch(Throwable ex){
                setError(true);
                setThrowable(ex);
                ex.printStackTrace();
            }
        }while(!isFinished() && loop>0);
        firedSmartEvent(new SmartEvent(this,getComposer()));
        try{
            // Any exception from stop is swallowed so that run ends normally.
            stop();
        }catch(Exception ex){}        
    }

    public void send() throws Exception{
        send(getMessage());
    }

    /**
     * A null text or a blank target returns without sending and without error, which run then
     * counts as a success.
     */
    public void send(String text)throws Exception{
        if (text==null) return;
        if (getTarget()!=null && !getTarget().trim().equals("")){
            // Each call builds a FaxText from the current settings. Its sendFax throws when every
            // port fails, and run treats that as a failed attempt.
            FaxText fax = new FaxText();
            fax.setInitString(getInitString());
            fax.setFaxClass(getFaxClass());
            fax.setPort(getPort());
            fax.setTarget(getTarget());
            fax.setFlowControl(getFlowControl());
            fax.sendFax(text);
            return;
        }
    }

    public void setFaxClass(int faxClass) {
        this.faxClass = faxClass;
    }

    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }

    public void setInitString(String initString) {
        this.initString = initString;
    }

    public void setPort(String port) {
        this.port = port;
    }

    /**
     * @param subject The subject to set.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }
    
    /**
     * Flags are cleared before super.start, so a caller checking isFinished or isError right
     * afterwards does not see the previous run's outcome.
     */
    public void start(){
        setFinished(false);
        setError(false);    
        super.start();
    }
    
    /**
     * Only when tracking is on is the adapter registered with SmartTracker, and the value returned
     * is kept as its key.
     */
    protected void tracking(){
        if (isTracking()){
            setKey(SmartTracker.track(this));
        }        
    } 
    
    public static void usage(){
        System.out.println("USAGE : "+SmartFaxAdapter.class);
        System.out.println("\t-h fax server or host");
        System.out.println("\t-t target or to address");
        System.out.println("\t-f from or sender");
        System.out.println("\t-s subject");
        System.out.println("\t-msg message body");
        System.out.println("\t-u user");
        System.out.println("\t-p password");
    }
    
}
