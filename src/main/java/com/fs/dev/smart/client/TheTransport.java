/*
 * Sends an XML string to a delivery service and appends the string reply to a buffer.
 * transportData first checks the user, then either hands the XML to a local TransportImplement
 * when SmartManager reports a configuration and the configuration is not ignored, or makes a
 * JAX-RPC dynamic call to getURL() with the operation name, one string parameter and the user and
 * password. All settings are read at call time, so setters must run before transportData. main is
 * a command-line driver that picks the XML from a file, a message, a built DeliveryDocument or a
 * sample, sends it, and can save the reply.
 */
package com.fs.dev.smart.client;

import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.aps.SmartManager;
import com.fs.dev.smart.bean.ChannelElement;
import com.fs.dev.smart.bean.DeliveryDocument;
import com.fs.dev.smart.bean.DeliveryElement;
import com.fs.dev.smart.service.TransportImplement;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Date;

import javax.servlet.ServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceFactory;

public class TheTransport implements Serializable {

    /**
     * When null, getURL falls back to the SMART_SERVICE_URL global variable.
     */
    private String url = null;

    private String host = null;

    /**
     * Default operation and parameter names for the remote call; main replaces them with -o and
     * -pa.
     */
    private String operation = "transportData";
    private String xml = null;
    private String user = null;
    private String password = null;
    private String param = "xmlDatas";
    /**
     * When false and a local configuration exists, calls never reach the URL.
     */
    private boolean ignoredConfig = false;
    /**
     * Filled by obtain and passed only to the local TransportImplement; the remote call does not
     * send it.
     */
    private String annotation = null;
    /**
     * When null the operation name is sent without a namespace.
     */
    private String namespace = null;

    public TheTransport() {
    }

    public TheTransport(String user) {
        this.user = user;
    }

    public TheTransport(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public TheTransport(ServletRequest request) {
        obtain(request);
    }
    
    public String getAnnotation() { return annotation; }
    
    /**
     * Used by main as the default user, so a run without -u still passes the non-empty user check.
     */
    public static String getCurrentUser() {
        return System.getProperty("user.name");
    }
    
    public static String getDefaultURL() {
        return (String) GlobalVariable.getVariable("SMART_SERVICE_URL");
    }

    public String getNamespace() { return namespace; }
    
    /**
     * It is a operation name will be invoked on a server side
     */
    public String getOperation() { return operation; }

    /**
     * It is a parameter name of a called operation
     */
    public String getParaName() { return param; }
    
    public String getPassword() { return password; }
    
    public String getURL() {
        if (url==null)
            return getDefaultURL();
        return url;
    }
    
    public String getUser() { return user; }
    
    /**
     * The property only needs to be present, with any value, to force the local path off for every
     * instance.
     */
    public boolean isIgnoredConfig() {
        if ( System.getProperty("ignore.client.config")!=null )
            return true;
        
        return ignoredConfig;
    }
    
    public static void main(String []argv) {
        if (argv.length<=0) {
            usage();
            return ;
        }
        String infile=null, outfile=null;
        String option="transportData";
        String url=null, user=getCurrentUser(), password="", encoding="UTF-8", outencoding="UTF-8";
        String param=null, msg=null;
        boolean docflag=false, ignored=false;
        int argCount = argv.length;
        // An option's value is not skipped, so the loop also tests it as an option; a value that
        // matches no option name has no effect.
        for (int argIndex = 0; argIndex < argCount; argIndex++) {
            String para = argv[argIndex];
            if ( para.equalsIgnoreCase("-f") ) {
                if (argv.length>(argIndex+1))
                    infile = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-o") ) {
                if (argv.length>(argIndex+1))
                    option = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-s") ) {
                if (argv.length>(argIndex+1))
                    outfile = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-url") ) {
                if (argv.length>(argIndex+1))
                    url = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-u") ) {
                if (argv.length>(argIndex+1))
                    user = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-p") ) {
                if (argv.length>(argIndex+1))
                    password = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-enc") ) {
                if (argv.length>(argIndex+1))
                    encoding = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-oen") ) {
                if (argv.length>(argIndex+1))
                    outencoding = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-pa") ) {
                if (argv.length>(argIndex+1))
                    param = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-msg") ) {
                if (argv.length>(argIndex+1))
                    msg = argv[argIndex+1];
            }
            else if ( para.equalsIgnoreCase("-doc") ) {
                docflag = true;
            }
            else if ( para.equalsIgnoreCase("-ignored") ) {
                ignored = true;
            }
            else if ( para.equals("-?") ) {
                usage();
                System.exit(0);
            }
        }
        // This built-in sample is sent only when none of -f, -msg or -doc is given.
        StringBuffer buf = new StringBuffer();
        
        buf.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buf.append("<root>");
        buf.append("\t<delivery form=\"TFSD005\">");
        buf.append("\t\t<channel type=\"mail\" name=\"smartmail\" target=\"recipient.one@company.example\"/>");
        buf.append("\t\t<properties>");
        buf.append("\t\t\t<property name=\"owner\" value=\"XYZ\"/>");
        buf.append("\t\t\t<property name=\"share\" value=\"BBL\"/>");
        buf.append("\t\t\t<property name=\"refer\" value=\"SE-20090410-00001\"/>");
        buf.append("\t\t</properties>");
        buf.append("\t</delivery>");
        buf.append("</root>");
        // Each line, including the last, gets the platform line separator; if reading fails the
        // buffer is already empty, so an empty string is sent.
        if (infile!=null) {
            buf = new StringBuffer();
            try (FileInputStream fin = new FileInputStream(infile)) {
                BufferedReader br=null;
                // A blank encoding falls back to the platform default; without -enc UTF-8 is used.
                if (encoding!=null && !encoding.trim().equals(""))
                    br = new BufferedReader(new InputStreamReader(fin, encoding));
                else
                    br = new BufferedReader(new InputStreamReader(fin));
                String line;
                while((line=br.readLine())!=null) {
                    buf.append(line + System.getProperty("line.separator"));
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // -msg takes precedence over -doc, and both are ignored when -f is given.
            if (msg != null) {
                buf = new StringBuffer(msg);
            }
            else if (docflag) {
                // Builds one delivery with a mail channel, properties, copier and subject, and
                // prints the XML before it is sent.
                DeliveryDocument doc = new DeliveryDocument();
                DeliveryElement delivery = (DeliveryElement) doc.createElement();
                ChannelElement channel = delivery.createChannel();
                channel.setType("mail");
                channel.setName("smartmail");
                channel.setSender("sender.one@mail.example");
                channel.setTarget("recipient.one@company.example,recipient.two@company.example");
                delivery.setForm("TFSD005");
                delivery.setProperty("owner", "XYZ");
                delivery.setProperty("share", "BBL");
                delivery.setProperty("refer", "SE-20090410-00001");
                delivery.addElement(channel);
                delivery.setCopier("recipient.three@company.example");
                delivery.setSubject("Test by The Transport");
                doc.addElement(delivery);
                buf = new StringBuffer(doc.toXML());
                System.out.println(buf);
            }
        }
        StringBuffer bufr = new StringBuffer();
        // The start time is taken before the client is set up, so the printed response time
        // includes that setup.
        long st1 = System.currentTimeMillis();
        System.out.println("start @" + st1 + " - " + (new Date()));
        TheTransport client = new TheTransport();
        // Without -url the client keeps its null url and getURL returns the global default, which
        // the print line shows next to the raw value.
        if (url!=null)client.setURL(url);
        System.out.println("url=" + url + " - " + client.getURL());
        
        client.setOperation(option);
        client.setUser(user);client.setPassword(password);
        client.setIgnoredConfig(ignored);
        if (param!=null)
            client.setParaName(param);
        // With no URL at all nothing is sent and no message is printed, even though a local
        // configuration could have handled it.
        if (client.getURL()!=null) {
            try {
                client.transportData(buf.toString(), bufr);
                long st2 = System.currentTimeMillis();
                System.out.println("response time " + (st2-st1) + " msecs.");
                // bufr is never null here, so the reply is saved whenever -s was given.
                if (bufr!=null && outfile!=null) {
                    try {
                        client.save(outfile,
                                bufr.toString(),
                                outencoding);
                    }
                    catch (Exception e) { e.printStackTrace(); }
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    }
    
    /**
     * Builds the annotation as remote address, "@", and the real path of the context root; any
     * exception leaves the annotation as it was.
     */
    public void obtain(ServletRequest request) {
        if (request == null) return;
        
        try {
            setAnnotation(request.getRemoteAddr() + "@" + request.getRealPath(""));
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * Writes in the platform default encoding.
     */
    protected void save(String filename, String buf) throws Exception {
        save(filename, buf, null);
    }
    
    /**
     * An empty file name or null content writes nothing; an existing file is overwritten. Closing
     * the writer flushes and closes the stream, and the finally block still closes it when writing
     * fails.
     */
    protected void save(String filename, String buf, String encoding) throws Exception {
        if (filename == null || filename.equals(""))
            return;
        if (buf == null) return;
        // Create file
        FileOutputStream out = new FileOutputStream(filename);
        try {
            BufferedWriter wr = null;
            if (encoding != null && !encoding.trim().equals("")) {
                wr = new BufferedWriter(new OutputStreamWriter(out, encoding));
            } else {
                wr = new BufferedWriter(new OutputStreamWriter(out));
            }
            wr.write(buf);
            wr.close();
        } finally {
            out.close();
        }
    }
    
    public void setAnnotation(String annotation) { this.annotation = annotation; }
    public void setIgnoredConfig(boolean configed) { ignoredConfig = configed; }
    public void setNamespace(String namespace) { this.namespace = namespace; }
    public void setOperation(String op) { operation = op; }
    
    /**
     * the parameter name of the calling operation.<br/>
     * It is used for calling to a server node.
     */
    public void setParaName(String pname) { param = pname; }
    public void setPassword(String password) { this.password = password; }
    public void setURL(String url) { this.url = url; }
    public void setUser(String user) { this.user = user; }
    
    /**
     * A null output is allowed and simply discards the reply.
     */
    public void transportData(String xml, StringBuffer output)
    throws Exception {
        // A null message returns silently, but an empty string is still sent.
        if (xml == null)
            return ;
        // The user check applies to both the local and the remote path.
        if (getUser()==null || getUser().length()<=0)
            throw new Exception("User is undefined");
        if ( !isIgnoredConfig() ) {
            /*
             * calling transport module internally when it is configured.
             */
            boolean configured = SmartManager.isConfigured();
            Trace.debug(this,
                "client transport is configured : " + configured);
            if ( configured ) {
                try {
                    TransportImplement impl =
                        new TransportImplement(getUser());
                    impl.setAnnotation( getAnnotation() );
                    String buf = impl.transportData(xml);
                    if (output != null)
                        output.append(buf);
                }
                catch (Exception e) {
                    Trace.error(this, e);
                    throw e;
                }
                // Returning here keeps the remote call from running after a local transport.
                return ;
            }
        }
        String url = getURL();
        Trace.debug(this, "calling " + url);
        // A blank URL is rejected before any service objects are created.
        if (url==null || url.trim().length()<=0)
            throw new Exception("URL is undefined");
        long t1 = System.currentTimeMillis();
        try {
        	ServiceFactory factory = ServiceFactory.newInstance();
        	Service service = factory.createService(null);

        	Call call = service.createCall();
        	QName opq = getNamespace()==null ?
        			new QName(getOperation()):
        				new QName(getNamespace(), getOperation());
        	// The unqualified name "string" is used as both parameter type and return type.
        	QName pqn = new QName("string");
        	call.setProperty(Call.USERNAME_PROPERTY, getUser());
        	// A null password is sent as an empty string.
        	call.setProperty(Call.PASSWORD_PROPERTY, getPassword()==null?"":getPassword());
        	call.setTargetEndpointAddress(url);
        	call.setOperationName(opq);
        	call.addParameter(getParaName(), pqn, ParameterMode.IN);
        	call.setReturnType(pqn);
        	// The XML is the only argument and the reply is cast to String; a non-string reply
        	// raises ClassCastException, which the catch below logs and rethrows.
        	Object object = call.invoke(new Object[]{xml});
        	if (output != null) {
        		output.append((String) object);
        	}
        }
        catch (Throwable e) {
            Trace.error(this, e);
            throw e;
        }
        // With a null output buffer this logs "null" rather than the reply.
        Trace.debug(this, "calling return is " + output);
        long t2 = System.currentTimeMillis();
        Trace.debug(this, "process finished... " + (new Date()) +
                          " time usage : " + (t2-t1));
    }
    
    public static void usage() {
        System.out.println("USAGE " + TheTransport.class);
        System.out.println("\t-url URL");
        System.out.println("\t-o operation");
        System.out.println("\t-pa parameter");
        System.out.println("\t-u user");
        System.out.println("\t-p password");
        System.out.println("\t-msg message");
        System.out.println("\t-f input file name");
        System.out.println("\t-s save as file name");
        System.out.println("\t-enc input file encoding");
        System.out.println("\t-oen output file encoding");
        System.out.println("\t-ignored to ignored client configuration");
    }
}
