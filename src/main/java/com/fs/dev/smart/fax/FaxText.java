/*
 * Sends a plain text fax through a serial fax modem using the rfax library classes. The settings
 * (port list, fax class, flow control command, init string and target number) are held in fields
 * with setters. sendFax lays the text out onto page images and then tries each comma separated
 * port until one of them sends the fax. Because the instance registers itself as the modem's
 * listener, progress is reported through faxProgress. When every port fails, it appends the modem
 * log to faxlog.txt and throws one exception that collects every port's error. main is a command
 * line front end that fills in the settings and takes the body from -msg or from a file.
 */
package com.fs.dev.smart.fax;

import com.fs.bean.misc.Trace;
import com.java4less.rfax.FaxModem;
import com.java4less.rfax.FaxStatusListener;
import com.java4less.rfax.TextFaxProducer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.StringTokenizer;

public class FaxText implements FaxStatusListener, Serializable{
    
    /**
     * May be a single port name or a comma separated list; sendFax tries each entry in order.
     */
    private String port = "COM2";
    private int faxClass = 1;
    private String flowControl = "AT&K3";
    private String initString = "ATV1Q0";    
    /**
     * Number dialled by sendFax; it stays null until setTarget is called.
     */
    private String target = null;
    
    public FaxText(){
    }

    /**
     * Called by the modem while it works, because sendFax registers this object as its listener.
     * It only writes trace messages. page is zero based, so page 0 is logged as page 1.
     */
    public void faxProgress(int status, int page) {
          if (status==5) Trace.debug("Closing...");
          if (status==3) Trace.debug("Connecting...");
          if (status==6) Trace.debug("Converting fax files...");
          if (status==2) Trace.debug("Initializing modem...");
          if (status==1) Trace.debug("Opening port ...");
          if (status==4) Trace.debug("Sending page "+(page+1));
          if (status==4) Trace.debug("Receiving page "+(page+1));
          if (status==7) Trace.debug("Call detected...");
          if (status==8) Trace.debug("Waiting for call...");          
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
    
    public String getTarget() {
        return target;
    }    

    /**
     * Options are read as a flag followed by its value. A flag in last position with no value is
     * ignored, and unknown tokens are skipped. With no arguments nothing happens, and a
     * non-numeric -class value raises a NumberFormatException that is printed, so no fax is sent.
     */
    public static void main(String[] args) {
        try{
            if (args.length>0){
                String filename = null;
                String text = null;
                FaxText fax = new FaxText();
                for(int i=0,isz=args.length;i<isz;i++){
                    String para = args[i];
                    if (para.equalsIgnoreCase("-p")){
                        if (args.length>i+1){
                            fax.setPort(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-t")){
                        if (args.length>i+1){
                            fax.setTarget(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-msg")){
                        if (args.length>i+1){
                            text = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-class")){
                        if (args.length>i+1){
                            fax.setFaxClass(Integer.parseInt(args[i+1]));
                        }
                    }else if (para.equalsIgnoreCase("-flow")){
                        if (args.length>i+1){
                            fax.setFlowControl(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-init")){
                        if (args.length>i+1){
                            fax.setInitString(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-ff")){
                        if (args.length>i+1){
                            filename = args[i+1];
                        }
                    }
                }
                // A readable file given with -ff replaces any -msg text; a path that does not
                // exist leaves the -msg text in effect.
                if (filename!=null){
                    File file = new File(filename);
                    if (file.exists() && file.isFile()){
                        StringBuffer buf = new StringBuffer();
                        FileInputStream fin =new FileInputStream(file);
                        try {
                            BufferedReader br = new BufferedReader(new InputStreamReader(fin));
                            // Each line is rejoined with a newline, so a file holding the two
                            // lines a and b yields "a\nb\n".
                            for(String line = br.readLine();line!=null; line = br.readLine())
                                buf.append(line+"\n");
                        } finally {
                            fin.close();
                        }
                        text = buf.toString();
                    }
                }
                // Without -msg or a readable file, no fax is attempted.
                if (text!=null){
                    fax.sendFax(text);
                }
                return;       
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Throws when no port succeeds, with a message built from the error of each port that was
     * tried.
     */
    public void sendFax(String text) throws Exception{
         // Create fax producer and fill with some text
        BufferedImage bimg = new BufferedImage(800,550,BufferedImage.TYPE_INT_RGB);
        Graphics g = bimg.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0,0,bimg.getWidth(null),bimg.getHeight(null));
        TextFaxProducer producer = new TextFaxProducer();
        producer.text = text;
        producer.pageImage = bimg;
        producer.prepare();
        
          // Create modem object
        FaxModem m=new FaxModem();
        m.getEncoder().scaleFactor=2;
        m.getEncoder().centerImage=true;
        m.directBitOrder=true;
        m.log=true; 
        m.debug=true; 
        // Fax class, flow control command, port and init string come from this object's fields;
        // the other modem values, such as the 60 timeout, are fixed here.
        m.faxClass = getFaxClass();
        m.resolution = 0;
        m.timeout=60;
        m.flowControl= 2;
        m.ATFlowControlRTSCTS = getFlowControl();
        
        // This first port name is replaced by each token in the loop below.
        m.setPortName(getPort());
        m.AtFBOR=true; 
        m.setInitString(getInitString());
        m.listener = this;
        
        StringBuffer errmsg = new StringBuffer();
        boolean success = false;
        try{
            // the port setting may hold several comma separated ports, tried in turn
            for(StringTokenizer token = new StringTokenizer(getPort(),",");!success && token.hasMoreElements();){
                String aport = token.nextToken();
                m.setPortName( aport);
                Trace.debug("Establishing ... "+aport);
                 // Open port, initialize modem and call target
                if (m.open(producer) && m.sendFax(getTarget())){
                     success = true;
                     Trace.debug("Fax successfully sent.");
                }
                // Errors are joined with ", ". For example, if COM1 and COM3 both fail, the
                // message reads "Error(COM1): ..., Error(COM3): ...", and a positive hang up code
                // is appended to each entry.
                if (!success){
                    if (errmsg.length()>0)errmsg.append(", ");
                    if (m.hangCode>0)
                         errmsg.append("Error("+aport+"): "+m.lastError+"(hang up code "+m.hangCode+")");
                    else errmsg.append("Error("+aport+"): "+m.lastError);
                }
            }
        }finally{
             // Close port
            try{m.close();}catch(Throwable t){}
        }
         // Write fax log from JVM memory to file
        try{
            // The log is appended to faxlog.txt in the working directory rather than overwriting
            // it. Any write error is ignored, so it cannot replace the send result.
            FileOutputStream fo=new FileOutputStream("faxlog.txt",true);
            fo.write(m.logStr.getBytes());
            fo.close();
        }catch(Exception exx){};
        // Failure is reported only after the port has been closed and the log written.
        if (!success){
            throw new Exception (errmsg.toString());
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

    /**
     * Accepts a comma separated list such as "COM1,COM2".
     */
    public void setPort(String port) {
        this.port = port;
    }
    /**
     * @param target The target to set.
     */
    public void setTarget(String target) {
        this.target = target;
    }
}
