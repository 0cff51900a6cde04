/*
 * Replays pending transactions as delivery documents. It either hands them to a SmartManager in
 * this process or posts their XML to a remote transport URL. Documents come from
 * setDeliveryDocument, from a delivery file loaded in main, or from readTransaction, which turns
 * open trxlog rows into delivery elements with one channel each. The execute overloads narrow down
 * in turn: the no-argument form uses the stored document, the one-argument form looks up
 * RECOVERY_SERVICE_URL, and the three-argument form does the work. Caller, password and annotation
 * set on the instance are passed to whichever path runs.
 */
package com.fs.dev.smart.aps;

import com.fs.bean.misc.DBConnection;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.BeanUtility;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.SmartLinkManager;
import com.fs.dev.smart.bean.ChannelElement;
import com.fs.dev.smart.bean.DeliveryDocument;
import com.fs.dev.smart.bean.DeliveryElement;
import com.fs.dev.smart.bean.FormDocument;
import com.fs.dev.smart.client.TheTransport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletRequest;

public class SmartRecovery implements Serializable 
{	
    /**
     * Configuration for local processing. It stays null until it is set or until the first local
     * execute fetches it from SmartManager, and after that it is reused.
     */
    private FormDocument config = null;
    private DeliveryDocument doc = null;
    /**
     * Default form id used by readTransaction(connection, autoTrx); main ignores it and passes its
     * own -pid value instead.
     */
    private String processor = "RECOVERY";
    private String caller = null;
    private String password = null;
    private String annotation = null;

    public SmartRecovery() {}
    /**
     * Only the annotation is filled from the request; the delivery document must still be set
     * before execute().
     */
    public SmartRecovery(ServletRequest request) {
        obtain(request);
    }

    /**
     * Does nothing when no document was set, because the next overload returns on null.
     */
    public void execute() throws Exception {
        execute(doc);
    }
    public void execute(DeliveryDocument document) throws Exception {
        if (document == null) return;
        // A null variable selects local processing in the three-argument overload.
        String transportURL = (String)GlobalVariable.getVariable("RECOVERY_SERVICE_URL");
        execute(document, transportURL);
    }
    public void execute(DeliveryDocument document, String transportURL) throws Exception {
        if (document == null) return;

        // A document with no elements is only traced, so neither the manager nor the transport is
        // touched.
        if (document.lists() != null && document.lists().size() > 0) {
            // without a transport url the recovery is processed locally
            if (transportURL == null) {
                SmartManager man = null;

                // Loaded once and kept in the field, so later local runs skip the lookup.
                if (config == null) config = SmartManager.getConfiguration();

                if (config == null) throw new Exception("Configuration not found");

                man = new SmartManager(config);
                man.setDeliveryDocument(document);
                man.setCaller(getCaller());
                man.setAnnotation(getAnnotation());

                man.execute();
            } else {
                StringBuffer resbuf = new StringBuffer();
                // The remote call uses this instance's caller and password; the password has no
                // fallback and may be null.
                TheTransport transport = new TheTransport(getCaller(), getPassword());
                transport.setIgnoredConfig(true);
                transport.setURL(transportURL);
                // The whole document is sent as XML, and the service reply collected in resbuf is
                // only written to the trace.
                transport.transportData(document.toXML(), resbuf);
                Trace.debug(resbuf);
            }
        } else Trace.debug("no transaction found ...");
    }
    /**
     * @return the annotation
     */
    protected String getAnnotation() {
        return annotation;
    }
    /**
     * @return the caller
     */
    protected String getCaller() {
        // Resolved on each call, so a caller left null follows whoever is SmartManager's current
        // user at execute time.
        if (caller == null) return SmartManager.getCurrentUser();
        return caller;
    }
    /**
     * @return the password
     */
    protected String getPassword() {
        return password;
    }
    /**
     * @return the processor
     */
    public String getProcessor() {
        return processor;
    }

    /**
     * Command-line entry. Each recognized flag takes the following argument as its value, flags
     * may come in any order, and unknown arguments are skipped. For example, "-key K1 -auto true"
     * reads only the trxlog row with keyid K1 and accepts it without prompting.
     */
    public static void main(String[] args) {
        try {
            String filename = null;
            String pid = "RECOVERY";
            String deliveryfile = null;
            String section = "TRACKER";
            String driver = null;
            String user = null;
            String password = null;
            String url = null;
            String key = null;
            String transportURL = null;
            boolean autoTrx = false;

            String caller = null;
            
            // With no arguments, usage is printed but the run still goes on with the defaults:
            // section TRACKER and form id RECOVERY.
            if (args.length > 0) {
                int isz = args.length;
                for (int i = 0; i < isz; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-f")) {
                        if (args.length > i+1) filename = args[i+1];
                    } else if (para.equalsIgnoreCase("-pid")) {
                        if (args.length > i+1) pid = args[i+1];
                    } else if (para.equalsIgnoreCase("-df")) {
                        if (args.length > i+1) deliveryfile = args[i+1];
                    } else if (para.equalsIgnoreCase("-s")) {
                        if (args.length > i+1) section = args[i+1];
                    } else if (para.equalsIgnoreCase("-d")) {
                        if (args.length > i+1) driver = args[i+1];
                    } else if (para.equalsIgnoreCase("-u")) {
                        if (args.length > i+1) user = args[i+1];
                    } else if (para.equalsIgnoreCase("-p")) {
                        if (args.length > i+1) password = args[i+1];
                    } else if (para.equalsIgnoreCase("-url")) {
                        if (args.length > i+1) url = args[i+1];
                    } else if (para.equalsIgnoreCase("-key")) {
                        if (args.length > i+1) key = args[i+1];
                    } else if (para.equalsIgnoreCase("-caller")) {
                        if (args.length > i+1) caller = args[i+1];
                    } else if (para.equalsIgnoreCase("-transport")) {
                        if (args.length > i+1) transportURL = args[i+1];
                    } else if (para.equalsIgnoreCase("-auto")) {
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other value keeps console confirmation on.
                        if (args.length > i+1) autoTrx = Boolean.valueOf(args[i+1]).booleanValue();
                    } else if (para.equalsIgnoreCase("-h")) {
                        // "-h" prints usage and exits at once, even if other flags came before it.
                        usage();
                        System.exit(0);
                    }
                }
            } else usage();
            
            DeliveryDocument dd = null;
            FormDocument config = null;
            Connection connection = null;
            
            // Without -f the config stays null, and execute loads it from SmartManager when
            // processing locally.
            if (filename != null) {
                config = new FormDocument();
                config.load(filename);
            }
            try {
                SmartRecovery recover = new SmartRecovery();
                recover.setConfiguration(config);
                recover.setCaller(caller);

                // Explicit JDBC settings are used only when driver, url and user are all given,
                // and the password may be missing; otherwise the named connection section is used.
                if (driver != null && url != null && user != null) {
                    Class.forName(driver);
                    connection = DriverManager.getConnection(url, user, password);
                } else {
                    System.out.println("Using connection section '"+ section +"'");
                    connection = DBConnection.getConnection(section);
                }
                if (deliveryfile != null) {
                    dd = new DeliveryDocument();
                    dd.load(deliveryfile);
                }
                // A delivery file takes precedence over the database, so the connection opened
                // above is closed without being used.
                if (dd != null) {
                    if (connection != null) connection.close();
                    recover.execute(dd, transportURL);
                } else {
                    // readTransaction closes this connection itself once it has read the rows.
                    if (connection == null) return;
                    System.out.println("Using recovery form name '"+ pid +"'");
                    dd = recover.readTransaction(connection, autoTrx, pid, key);
                    recover.execute(dd, transportURL);
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            // Runs whether the recovery block above succeeded or had its exception caught and
            // printed.
            SmartLinkManager.unlink();
        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Builds the annotation as remote address, "@", then the real path of the web root. If
     * building it throws, the exception is swallowed and any earlier annotation stays.
     */
    public void obtain(ServletRequest request) {
        if (request == null) return;
        try {
            setAnnotation(request.getRemoteAddr() +"@"+ request.getRealPath(""));
        } catch (Exception e) {;}
    }

    /**
     * Runs in auto mode, so every open row is accepted without prompting, under the processor form
     * id and with no key filter.
     */
    public DeliveryDocument readTransaction(Connection connection) throws Exception {
        return readTransaction(connection, true);
    }
    public DeliveryDocument readTransaction(Connection connection, boolean autoTrx) throws Exception {
        return readTransaction(connection, autoTrx, getProcessor(), null);
    }
    /**
     * Reads trxlog rows that have no refer value and a status other than 'C', optionally limited
     * to one keyid. Each accepted row becomes a delivery element whose channel carries process as
     * type, owner as target and keyid as refer. Returns null without a connection and an empty
     * document when no rows match; the passed connection is closed before returning.
     */
    public DeliveryDocument readTransaction(Connection connection, boolean autoTrx, String pid, String key) throws Exception {
        if (connection == null) return null;
        
        // The console reader is opened in every mode but is read only when autoTrx is false.
        BufferedReader rd = new BufferedReader(new InputStreamReader(System.in));
        DeliveryDocument doc = new DeliveryDocument();
        
        StringBuffer sql = new StringBuffer();
        sql.append("select * from trxlog where refer is null and status != 'C' ");
        // The key is bound as a statement parameter rather than joined into the SQL text.
        if (key != null) sql.append("and keyid = ?");
        
        Trace.info(sql);
        
        // Counts every row read, accepted or not, so the console numbering shows the position in
        // the result set.
        int row = 0;
        PreparedStatement stm = connection.prepareStatement(sql.toString());
        if (key != null) stm.setString(1, key);
        ResultSet rs = stm.executeQuery();
        while (rs.next()) {
            row++;
            String keyid = rs.getString("keyid");
            String owner = rs.getString("owner");
            String process = rs.getString("process");
            String attachs = rs.getString("attachs");
            String remark = rs.getString("remark");
            String contents = rs.getString("contents");

            // in manual mode each transaction is confirmed on the console
            boolean accept = true;
            if (!autoTrx) {
                accept = false;
                System.out.println(row +"."+ keyid +" for "+ process +" of "+ owner +" with "+ remark);
                System.out.print("ENTER or press Y to Accepts?");
                String reply = rd.readLine();
                // An empty line or "y" in any letter case accepts the row; any other answer, or
                // end of input, skips it. Blank answers to the next two prompts keep the stored
                // process and owner.
                if (reply != null && (reply.trim().length() <= 0 || reply.equalsIgnoreCase("y"))) {
                    accept = true;
                    System.out.print("ENTER or changed Process : ");
                    String type = rd.readLine();
                    if (type != null && type.trim().length() > 0) process = type;
                    System.out.print("ENTER or changed Target : ");
                    String target = rd.readLine();
                    if (target != null && target.trim().length() > 0) owner = target;
                }
            }

            if (accept) {
                DeliveryElement delivery = (DeliveryElement)doc.createElement();

                ChannelElement channel = delivery.createChannel();
                channel.setType(process);
                channel.setTarget(owner);
                channel.setRefer(keyid);

                // Every delivery gets the same form id pid, whatever its process.
                delivery.setForm(pid);

                delivery.setBody(BeanUtility.nativeToUnicode(contents));
                delivery.setAttachs(attachs);

                delivery.addElement(channel);

                doc.addElement(delivery);
            }
        }

        // Failures while closing are ignored, so the built document is still returned.
        try {
            rs.close();
            stm.close();
            connection.close();
        } catch (Exception ig) {;}

        return doc;
    }
    /**
     * @param annotation the annotation to set
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }
    /**
     * @param caller the caller to set
     */
    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setConfiguration(FormDocument config) {
        this.config = config;
    }
    public void setDeliveryDocument(DeliveryDocument document) {
        doc = document;
    }
    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
    /**
     * @param processor the processor to set
     */
    public void setProcessor(String processor) {
        this.processor = processor;
    }
    /**
     * Lists the flags read by main; only the -h path exits after printing.
     */
    public static void usage() {
        System.out.println("USAGE : "+ SmartRecovery.class);
        System.out.println("\t-f xml config file");
        System.out.println("\t-pid process id (program id or name)");
        System.out.println("\t-df delivery file");
        System.out.println("\t-s data base section");
        System.out.println("\t-d driver");
        System.out.println("\t-u user");
        System.out.println("\t-p password");
        System.out.println("\t-url url to access data base");
        System.out.println("\t-key key id");
        System.out.println("\t-caller caller id");
        System.out.println("\t-transport transport url service");
        System.out.println("\t-auto auto recovery transaction");
    }
}
