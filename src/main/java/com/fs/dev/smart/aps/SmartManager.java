/*
 * Sends form-based messages over mail, SMS, fax and "im" channels and, once the request channels
 * report back, sends a delivery summary over the form's response channels. A run starts at
 * execute(). If a DeliveryDocument has been set, the run goes through process, which validates
 * every delivery element with verifyDocument and then starts one sender per channel. Otherwise the
 * single FormElement is sent through execute(FormElement, Vector, boolean). Each started mail, SMS
 * or fax sender gets its ChannelElement as composer and one of two shared listeners, which route
 * completion events to notifySingle or notifyMultiple; those mark the channel done, record
 * failures, update tracking, and call the matching report method once the form or document says
 * all work is done. Configuration comes from the config field or, when that is null, from
 * getConfiguration, and main wires all of this from command-line flags.
 */
package com.fs.dev.smart.aps;

import com.fs.bean.misc.DBConnection;
import com.fs.bean.misc.DBContentLogger;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.SmartLinkInterface;
import com.fs.dev.smart.SmartLinkManager;
import com.fs.dev.smart.bean.AttachElement;
import com.fs.dev.smart.bean.ChannelElement;
import com.fs.dev.smart.bean.DeliveryDocument;
import com.fs.dev.smart.bean.DeliveryElement;
import com.fs.dev.smart.bean.FormDocument;
import com.fs.dev.smart.bean.FormElement;
import com.fs.dev.smart.event.SmartEvent;
import com.fs.dev.smart.event.SmartEventListener;
import com.fs.dev.smart.fax.SmartFax;
import com.fs.dev.smart.interfaces.SmartFaxInterface;
import com.fs.dev.smart.interfaces.SmartInterface;
import com.fs.dev.smart.interfaces.SmartMailInterface;
import com.fs.dev.smart.interfaces.SmartSmsInterface;
import com.fs.dev.smart.mail.SmartMail;
import com.fs.dev.smart.sms.SmartSms;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds the settings for one run (caller, annotation, properties, and the form or delivery
 * document) and owns the two listener objects registered on the senders it starts, so completion
 * callbacks land back on this instance and can read its fields.
 */
public class SmartManager
    implements Serializable {

    /**
     * Listener that process registers on every mail, SMS and fax sender; it forwards each
     * completion event to notifyMultiple, which depends on the deliveryDocument field.
     */
    class MultipleEventHandler
        implements SmartEventListener {

        public void notifyEvent(SmartEvent event) {
            notifyMultiple(event);
        }
    }

    /**
     * Listener that execute(FormElement, Vector, boolean) registers when its callback flag is
     * true; it forwards events to notifySingle, which reports per form instead of per delivery
     * document.
     */
    class SingleEventHandler
            implements SmartEventListener {

        public void notifyEvent(SmartEvent event) {
            notifySingle(event);
        }
    }

    /**
     * When false, both report methods return at once, so no summary goes out over response
     * channels; main sets it from the -r flag, and it defaults to true.
     */
    private boolean reporting = true;
    /**
     * Read only by the no-argument execute(), which passes it on to execute(String).
     */
    private String section = null;
    /**
     * Form name that getFormElement looks up when no FormElement has been set explicitly.
     */
    private String processor = null;
    /**
     * Copied onto every request sender by assign; main defaults it to the user.name system
     * property.
     */
    private String caller = null;
    /**
     * Copied onto request senders as the notation; when it is null, getAnnotation substitutes the
     * local host address.
     */
    private String annotation = null;
    /**
     * An explicitly set form; when it is non-null it wins over the processor name in
     * getFormElement.
     */
    private FormElement element = null;
    /**
     * Variable map given to ScriptParser.translateVariables for form texts. execute uses it as is,
     * while process copies it into a fresh map per delivery element and lets element properties
     * override it.
     */
    private Map properties = null;
    /**
     * When set, execute(String) goes through process instead of the single-form path, and
     * notifyMultiple reads this field to decide when to report.
     */
    private DeliveryDocument deliveryDocument = null;
    /**
     * Form configuration used for channel defaults and form lookup in process and the report
     * methods; when it is null, those methods load one with getConfiguration on each call.
     */
    private FormDocument config = null;
    /**
     * One listener instance per manager, shared by all senders it starts; the handlers hold no
     * state of their own and only delegate back to this object.
     */
    SingleEventHandler singleHandler = new SingleEventHandler();
    MultipleEventHandler multipleHandler = new MultipleEventHandler();

    /**
     * Leaves processor null, so getFormElement returns null unless setFormElement is called before
     * execute.
     */
    public SmartManager(FormDocument config) {
        this.config = config;
    }

    /**
     * Also records the form name that getFormElement looks up when no element is set.
     */
    public SmartManager(FormDocument config, String processor) {
        setConfig(config);
        setProcessor(processor);
    }

    /**
     * Gives a request sender this manager's caller and annotation. The report methods do not call
     * it, so summary messages carry neither. A null sender is ignored.
     */
    protected void assign(SmartInterface si) {
        if (si == null)
            return;

        si.setCaller(getCaller());
        si.setNotation(getAnnotation());
    }

    /**
     * Adds one file to the mail, trying first the name as given and then the name relative to the
     * ATTACH_PATH global variable; a name found in neither place is skipped without error.
     */
    protected void buildAttachment(String filename, SmartMailInterface mail) {
        if (filename != null) {
            File file = new File(filename);

            if (file.exists() && file.isFile()) {
                mail.attachFile(file);
            }
            else {
                // The fallback path is plain string concatenation, so ATTACH_PATH needs its own
                // trailing separator: with "files/" and "a.pdf" the file tried is "files/a.pdf",
                // while "files" would give "filesa.pdf".
                String attachPath = (String) GlobalVariable.
                    getVariable("ATTACH_PATH");

                // A null or blank ATTACH_PATH turns the fallback off entirely.
                if (attachPath != null && attachPath.trim().length() > 0) {
                    file = new File(attachPath + filename);
                    if (file.exists() && file.isFile()) {
                        mail.attachFile(file);
                    }
                }
            }
        }
    }

    /**
     * Splits a comma-separated list and attaches each trimmed name, so " a.pdf, b.txt" becomes
     * "a.pdf" and "b.txt". StringTokenizer drops the empty run between two commas, so "a,,b"
     * yields only two names.
     */
    protected void createAttachment(String flist, SmartMailInterface mail) {
        if (flist == null || flist.trim().length() <= 0)
            return;

        StringTokenizer token = new StringTokenizer(flist, ",");
        while (token.hasMoreElements()) {
            String filename = token.nextToken().trim();
            buildAttachment(filename, mail);
        }
    }

    /**
     * Attaches the file name of each element. Every entry must be an AttachElement or the cast
     * throws ClassCastException, and buildAttachment skips a null file name.
     */
    protected void createAttachment(Vector flist, SmartMailInterface mail) {
        if (flist == null)
            return;

        int jsz = flist.size();
        for (int j = 0; j < jsz; j++) {
            String filename = ( (AttachElement) flist.elementAt(j)).getFileName();
            buildAttachment(filename, mail);
        }
    }

    /**
     * Entry point for a configured manager: runs whichever path execute(String) selects.
     */
    public void execute() throws Exception {
        execute(getSection());
    }

    protected void execute(FormElement form) throws Exception {
        // Sends over the form's request channels with callbacks on. A null form is passed through,
        // so the next overload raises the "FORM is undefined" error.
        execute(form, form == null ? null : form.requestChannels(), true);
    }

    /**
     * Starts one sender per request channel of a single form. All channel types are checked first.
     * Each channel then picks its configuration name, builds a sender from the form's texts and
     * starts it. When callback is true, the sender's completion event goes to notifySingle, which
     * may send the report.
     */
    protected void execute(FormElement form, Vector channels, boolean callback) throws Exception {
        Trace.debug(this, "executing : " + form);

        if (form == null)
            throw new Exception("FORM is undefined");

        if (channels == null)
            throw new Exception("No channels found");

        // Validation runs over the whole list before anything is sent: with channels [mail, pager]
        // the method throws "Channel 'pager' is out of service" and the mail is never started.
        // Type matching ignores case, and null entries are skipped.
        int isz = channels.size();
        for (int i = 0; i < isz; i++) {
            ChannelElement channel = (ChannelElement) channels.elementAt(i);
            if (channel != null) {
                if (!"mail".equalsIgnoreCase(channel.getType()) &&
                    !"sms".equalsIgnoreCase(channel.getType()) &&
                    !"fax".equalsIgnoreCase(channel.getType()) &&
                    !"im".equalsIgnoreCase(channel.getType()))
                    throw new Exception("Channel '" + channel.getType() +
                                        "' is out of service");
            }
        }

        // getConfiguration always returns a FormDocument, possibly empty if loading failed, and it
        // is reloaded from disk on every call while config is null.
        FormDocument fdoc = getConfig();
        if (fdoc == null)
            fdoc = getConfiguration();

        // undone channels
        form.undone(channels);

        // The second pass starts senders only after form.undone has been given the list, since
        // notifySingle marks channels done through setDone and reports once form.isRequestDone
        // holds.
        isz = channels.size();
        for (int i = 0; i < isz; i++) {
            ChannelElement channel = (ChannelElement) channels.elementAt(i);
            if (channel != null) {
                if ("mail".equalsIgnoreCase(channel.getType())) {
                    // The configuration name lookup is the same for mail, SMS and fax: the
                    // channel's own name, else the type's entry in the document's channels
                    // element, else the sender class default. A channel named "" or "  " counts as
                    // unnamed.
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().getMail();
                    }
                    if (configName == null || configName.trim().length() <= 0) {
                        configName = SmartMail.getDefaultConfig();
                    }

                    SmartMailInterface mail = SmartMail.
                        getSmartMailInterface(configName);

                    assign(mail);

                    if (form.getSubject() != null)
                        mail.setSubject(form.getSubject());
                    // The form sender is set unconditionally here and is replaced further down
                    // when the channel has its own sender, so the channel value wins.
                    mail.setSender(form.getSender());
                    // A channel target, when present, replaces the form target; a null channel
                    // target falls back to the form's.
                    mail.setTarget(channel.getTarget() == null ? form.getTarget() :
                                   channel.getTarget());
                    if (form.getCopier() != null)
                        mail.setCabonCopy(form.getCopier());

                    if (form.getBlinder() != null)
                        mail.setBlindCabonCopy(form.getBlinder());

                    if (form.getContentType() != null)
                        mail.setContentType(form.getContentType());

                    if (form.getEncoding() != null) {
                        mail.setSubjectEncoding(form.getEncoding());
                    }

                    // Body, postscript and disclaimer each go through
                    // ScriptParser.translateVariables with the manager's property map; parts the
                    // form lacks are left unset.
                    if (form.getBody() != null) {
                        mail.setMessage( (String)ScriptParser.translateVariables(
                            form.getBody().getContent(), getProperties()));
                    }

                    if (form.getPostScript() != null) {
                        mail.setPostScript( (String)ScriptParser.translateVariables(
                            form.getPostScript().getContent(), getProperties()));
                    }

                    if (form.getDisclaimer() != null) {
                        mail.setDisclaimer( (String)ScriptParser.translateVariables(
                            form.getDisclaimer().getContent(), getProperties()));
                    }

                    // Attachments are added before the sender starts; files that cannot be found
                    // are skipped silently.
                    createAttachment(form.attaches(), mail);

                    // Interval and retry are overridden only when positive, so a channel value of
                    // 0 keeps the sender's own setting.
                    if (channel.getInterval() > 0)
                        mail.setInterval(channel.getInterval());

                    if (channel.getRetry() > 0)
                        mail.setRetry(channel.getRetry());

                    if (channel.getSender() != null)
                        mail.setSender(channel.getSender());

                    // Tracking and refer feed the completion handlers: on a finish without error
                    // and with a non-blank refer, the handler tags the sender's DB content with
                    // that refer before tracking it.
                    mail.setTracking(channel.isTracking());
                    mail.setRefer(channel.getRefer());
                    // The channel is stored as composer because the handlers cast
                    // event.getComposer() back to ChannelElement to mark it done and store any
                    // failure.
                    mail.setComposer(channel);

                    // Without callback no listener is attached, so these senders never mark their
                    // channels done through notifySingle and no report follows from them.
                    if (callback)
                        mail.addSmartEventListener(singleHandler);

                    // The log line has the form title|target|message and is written before the
                    // send is started.
                    LoggerManager.out.log(mail.getTitle() + "|" +
                                          mail.getTarget() + "|" +
                                          mail.getMessage());

                    mail.start();
                }
                else
                if ("sms".equalsIgnoreCase(channel.getType())) {
                    // SMS uses the same three-step name lookup, with the SMS entry of the channels
                    // element.
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().getSms();
                    }
                    if (configName == null || configName.trim().length() <= 0) {
                        configName = SmartSms.getDefaultConfig();
                    }
                    SmartSmsInterface sms = SmartSms.
                        getSmartSmsInterface(configName);

                    assign(sms);

                    // For SMS, only the target and the body come from the form; subject, copies
                    // and attachments are not set.
                    sms.setTarget(channel.getTarget() == null ? form.getTarget() :
                                  channel.getTarget());
                    if (form.getBody() != null) {
                        sms.setMessage( (String)ScriptParser.translateVariables(
                            form.getBody().getContent(), getProperties()));
                    }

                    if (channel.getInterval() > 0)
                        sms.setInterval(channel.getInterval());

                    if (channel.getRetry() > 0)
                        sms.setRetry(channel.getRetry());

                    if (channel.getSender() != null)
                        sms.setSender(channel.getSender());

                    sms.setTracking(channel.isTracking());
                    sms.setRefer(channel.getRefer());
                    sms.setComposer(channel);

                    if (callback)
                        sms.addSmartEventListener(singleHandler);

                    LoggerManager.out.log(sms.getTitle() + "|" +
                                          sms.getTarget() + "|" +
                                          sms.getMessage());
                    sms.start();
                }
                else
                if ("fax".equalsIgnoreCase(channel.getType())) {
                    // Fax takes its name from the fax entry of the channels element, and its
                    // target, sender, subject and body from the form; a channel sender set below
                    // replaces the form sender.
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().getFax();
                    }
                    if (configName == null || configName.trim().length() <= 0) {
                        configName = SmartFax.getDefaultConfig();
                    }
                    SmartFaxInterface fax = SmartFax.
                        getSmartFaxInterface(configName);

                    assign(fax);

                    fax.setTarget(channel.getTarget() == null ? form.getTarget() :
                                  channel.getTarget());

                    if (form.getSender() != null)
                        fax.setSender(form.getSender());

                    if (form.getSubject() != null)
                        fax.setSubject(form.getSubject());

                    if (form.getBody() != null) {
                        fax.setMessage( (String)ScriptParser.translateVariables(
                            form.getBody().getContent(), getProperties()));
                    }

                    if (channel.getInterval() > 0)
                        fax.setInterval(channel.getInterval());

                    if (channel.getRetry() > 0)
                        fax.setRetry(channel.getRetry());

                    if (channel.getSender() != null)
                        fax.setSender(channel.getSender());

                    fax.setTracking(channel.isTracking());
                    fax.setRefer(channel.getRefer());
                    fax.setComposer(channel);

                    if (callback)
                        fax.addSmartEventListener(singleHandler);

                    LoggerManager.out.log(fax.getTitle() + "|" +
                                          fax.getTarget() + "|" +
                                          fax.getMessage());
                    fax.start();
                }
                else
                if ("im".equalsIgnoreCase(channel.getType())) {
                    // The im branch has only two lookup steps: with no channel name and no
                    // channels element, configName stays null and is passed to SmartLinkManager as
                    // it is.
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().getIm();
                    }
                    SmartLinkInterface im = SmartLinkManager.getSmartLinkInterface(configName);
                    // The link is connected on demand and left open; main calls
                    // SmartLinkManager.unlink after the run.
                    if (!im.isConnected())
                        im.connect();

                    im.setTarget(channel.getTarget() == null ? form.getTarget() :
                                 channel.getTarget());

                    // message stays null when the form has no body, and is then sent as null.
                    String message = null;
                    if (form.getBody() != null) {
                        message = (String) ScriptParser.translateVariables(form.getBody().
                            getContent(), getProperties());
                    }

                    LoggerManager.out.log(form.getTitle() + "|" +
                                          im.getTarget() + "|" +
                                          message);

                    // No listener or composer is attached to im sends, so notifySingle never hears
                    // about them.
                    im.send(message);
                }
            }
        }
    }

    /**
     * Chooses the run path: a set delivery document goes through process with per-document
     * reporting; otherwise getFormElement is sent with per-form reporting.
     */
    public void execute(String section) throws Exception {
        if (getDeliveryDocument() != null) {
            process(getDeliveryDocument());
        }
        else {
            execute(getFormElement());
        }
    }

    /**
     * Falls back to the local host's IP address when no annotation was set; that fallback can
     * itself be null when the host lookup fails.
     */
    protected String getAnnotation() {
        if (annotation == null)
            return getDefaultAddress();

        return annotation;
    }

    protected String getCaller() {
        return caller;
    }

    public FormDocument getConfig() {
        return config;
    }

    /**
     * Loads the default file name form_config.xml.
     */
    public static FormDocument getConfiguration() {
        return getConfiguration(null);
    }

    /**
     * Finds and loads the form configuration. If the form.config system property names a
     * directory, the file name is appended to it. If it names a file, that file is loaded whatever
     * name was asked for. If it is unset or does not exist, the name is loaded as a FormDocument
     * resource. Example: form.config=conf as a directory and no name gives conf/form_config.xml
     * where the separator is "/".
     */
    public static FormDocument getConfiguration(String filename) {
        FormDocument config = new FormDocument();

        if (filename == null || filename.trim().equals(""))
            filename = "form_config.xml";

        String propname = "form.config";
        String filedir = System.getProperty(propname);
        try {
            boolean found = false;
            // Only the directory's existence is checked; a directory without the named file still
            // reaches FileInputStream and fails into the catch block below.
            if (filedir != null) {
                File f = new File(filedir);
                if (f.exists()) {
                    if (f.isDirectory()) {
                        String fullfilename = filedir + System.getProperty("file.separator") +
                                              filename;
                        Trace.debug("loading " + fullfilename);
                        config.load(new FileInputStream(fullfilename));
                        found = true;
                    }
                    else {
                        Trace.debug("loading " + filedir);
                        config.load(new FileInputStream(filedir));
                        found = true;
                    }
                }
            }
            // Reached when the property is unset or points to nothing; the warning says
            // "unspecified" in both cases.
            if (!found) {
                Trace.debug("Warning! property '" + propname +
                            "' is unspecified");
                config.load(FormDocument.getResource(filename));
            }
        }
        catch (Exception ex) {
            // Load failures are swallowed after logging, so callers get an empty document and
            // cannot tell a missing file from an empty configuration.
            Trace.error(ex);
        }
        return config;
    }

    /**
     * Name of the operating-system account running the JVM; main uses it as the default caller.
     */
    public static String getCurrentUser() {
        return System.getProperty("user.name");
    }

    /**
     * Any failure, including a host name that cannot be resolved, gives null instead of an
     * exception.
     */
    public static String getDefaultAddress() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            return addr.getHostAddress();
        }
        catch (Throwable e) {
            return null;
        }
    }

    public DeliveryDocument getDeliveryDocument() {
        return deliveryDocument;
    }

    /**
     * An explicit element wins. Otherwise the processor name is looked up in
     * FormDocument.getInstance(), not in the config field, so the two sources can disagree.
     */
    public FormElement getFormElement() {
        if (element != null)
            return element;
        else
            return getFormElementByName(getProcessor());
    }

    /**
     * A blank or null name gives null, which makes execute(FormElement) throw "FORM is undefined".
     */
    public FormElement getFormElementByName(String name) {
        if (name == null || name.trim().equals(""))
            return null;

        FormDocument config = FormDocument.getInstance();
        return config.getFormElement(name);
    }

    public String getProcessor() {
        return processor;
    }

    public Map getProperties() {
        return properties;
    }

    public String getSection() {
        return section;
    }

    /**
     * Checks for form_config.xml.
     */
    public static boolean isConfigured() {
        return isConfigured(null);
    }

    /**
     * Answers whether getConfiguration would find a file, using the same lookup without loading
     * anything. A directory in form.config needs the named file inside it, a plain file counts as
     * found at once, and otherwise the resource must resolve to an existing file. An exception
     * prints its message and returns the result reached so far.
     */
    public static boolean isConfigured(String filename) {
        boolean result = false;
        if (filename == null || filename.trim().equals(""))
            filename = "form_config.xml";

        String propname = "form.config";
        String filedir = System.getProperty(propname);
        try {
            boolean found = false;
            if (filedir != null) {
                File f = new File(filedir);
                if (f.exists()) {
                    // result is set true first and then narrowed for the directory case, so a
                    // plain file path answers true without checking the name.
                    result = true;
                    if (f.isDirectory()) {
                        String fullfilename = filedir + System.getProperty("file.separator") +
                            filename;
                        File ff = new File(fullfilename);
                        result = ff.exists();
                        found = true;
                    }
                    else {
                        found = true;
                    }
                }
            }
            if (!found) {
                File f = FormDocument.getResource(filename);
                result = (f != null && f.exists());
            }
        }
        catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        return result;
    }

    public boolean isReporting() {
        return reporting;
    }

    /**
     * Command-line runner. Each flag takes the following argument: -f config file, -pid form name,
     * -pr name=value property (repeatable), -df delivery file, -r reporting flag, -caller caller
     * name. With no arguments it prints usage; otherwise it loads the configuration, sets up one
     * manager and runs it once.
     */
    public static void main(String[] args) {
        try {
            String filename = null;
            String pid = null;
            String deliveryfile = null;
            boolean reporting = true;
            String caller = getCurrentUser();
            Properties prop = new Properties();
            if (args.length > 0) {
                int isz = args.length;
                // Each flag reads args[i + 1] when it exists; the loop still steps one position at
                // a time, so that value is also compared against the flag names on the next pass.
                for (int i = 0; i < isz; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-f")) {
                        if (args.length > i + 1)
                            filename = args[i + 1];
                    }
                    else if (para.equalsIgnoreCase("-pid")) {
                        if (args.length > i + 1)
                            pid = args[i + 1];
                    }
                    else if (para.equalsIgnoreCase("-pr")) {
                        // The property is split at the first '=', so "a=b=c" gives name a and
                        // value b=c. An argument with no '=' or one starting with '=' (idx 0) is
                        // ignored.
                        if (args.length > i + 1) {
                            String paramName = args[i + 1];
                            int idx = paramName.indexOf("=");
                            if (idx > 0) {
                                String name = paramName.substring(0, idx);
                                String value = paramName.substring(idx + 1);
                                prop.put(name, value);
                            }
                        }
                    }
                    else if (para.equalsIgnoreCase("-df")) {
                        if (args.length > i + 1)
                            deliveryfile = args[i + 1];
                    }
                    else if (para.equalsIgnoreCase("-r")) {
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other value, such as "yes", turns reporting off.
                        if (args.length > i + 1)
                            reporting = Boolean.valueOf(args[i + 1]).booleanValue();
                    }
                    else if (para.equalsIgnoreCase("-caller")) {
                        if (args.length > i + 1)
                            caller = args[i + 1];
                    }
                }
                // -f loads the given file directly; without it, the form.config lookup of
                // getConfiguration is used.
                FormDocument config = null;
                if (filename != null) {
                    config = new FormDocument();
                    config.load(filename);
                }
                else {
                    config = getConfiguration();
                }
                if (config != null) {
                    DBConnection.getConnection();
                    try {
                        SmartManager man = new SmartManager(config);
                        // The looked-up form, possibly null, is set explicitly. A null element
                        // makes getFormElement fall back to the processor name, which is null
                        // here, so the single-form path then fails with "FORM is undefined".
                        man.setFormElement(config.getFormElement(pid));
                        man.setProperties(prop);
                        man.setReporting(reporting);
                        man.setCaller(caller);
                        // With -df the delivery document takes over: execute() goes through
                        // process, and the -pid form is not sent on its own.
                        if (deliveryfile != null) {
                            DeliveryDocument dd = new DeliveryDocument();
                            dd.load(deliveryfile);
                            man.setDeliveryDocument(dd);
                        }
                        man.execute();
                    }
                    catch (Exception ex) {
                        // Run errors are printed and do not skip the unlink call below.
                        ex.printStackTrace();
                    }
                    // Closes the im links opened during the run.
                    SmartLinkManager.unlink();
                }
                else {
                    System.out.println("Configuration not found");
                }
            }
            else {
                usage();
            }
        }
        catch (Exception ex) {
            // Catches failures outside the inner run block, such as loading the -f file or
            // obtaining the database connection.
            ex.printStackTrace();
        }
    }

    /**
     * Completion handler for senders started by process. It records the outcome on the channel
     * carried as composer, updates tracking, and sends the document report when
     * deliveryDocument.isAlreadyDone() holds. It reads the deliveryDocument field, so that field
     * must hold the document being processed.
     */
    private void notifyMultiple(SmartEvent event) {
        if (event == null)
            return;

        // The composer is the ChannelElement set by process; any other composer type would throw
        // ClassCastException here.
        ChannelElement channel = (ChannelElement) event.getComposer();
        // The channel is marked done even on failure, so the done check counts finished attempts,
        // not successes.
        channel.setDone(true);
        SmartInterface si = (SmartInterface) event.getSource();
        // A throwable is copied only when the sender did not finish; report then prints "fail due
        // to" with its message for this channel.
        if (!si.isFinished())
            channel.setThrowable(si.getThrowable());

        SmartTracker.track(si, SmartTracker.UPDATE_STYLE);
        // The second track call stores the sender's DB content under the channel's refer key, only
        // after a finish without error and only for a non-blank refer.
        if (si.isFinished() && !si.isError()) {
            if (channel.getRefer() != null && channel.getRefer().trim().length() > 0) {
                DBContentLogger content = (DBContentLogger) si.getDBContent();
                content.setKey(channel.getRefer());
                SmartTracker.track(content, SmartTracker.UPDATE_STYLE);
            }
        }

        // Report errors are printed rather than thrown, because the notifyEvent methods that call
        // this handler declare no checked exceptions.
        if (deliveryDocument.isAlreadyDone()) {
            try {
                report(deliveryDocument, si);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Completion handler for the single-form path. It records and tracks the outcome as
     * notifyMultiple does, but reaches the form through channel.getParent(), which must be a
     * FormElement, and reports once form.isRequestDone() holds.
     */
    private void notifySingle(SmartEvent event) {
        if (event == null) {
            return;
        }

        ChannelElement channel = (ChannelElement) event.getComposer();
        channel.setDone(true);
        // The event source is cast to SmartInterface to read its finish state, error flag,
        // throwable, DB content and key.
        SmartInterface si = (SmartInterface) event.getSource();
        if (!si.isFinished()) {
            channel.setThrowable(si.getThrowable());
        }

        SmartTracker.track(si, SmartTracker.UPDATE_STYLE);
        if (si.isFinished() && !si.isError()) {
            if (channel.getRefer() != null &&
                channel.getRefer().trim().length() > 0) {
                DBContentLogger content = (DBContentLogger) si.getDBContent();
                content.setKey(channel.getRefer());
                SmartTracker.track(content, SmartTracker.UPDATE_STYLE);
            }
        }

        FormElement form = (FormElement) channel.getParent();
        // The report fires from whichever completion makes isRequestDone true; its errors are
        // printed for the same reason as in notifyMultiple.
        if (form.isRequestDone()) {
            try {
                report(form, si);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends every delivery element of a document. The whole document is verified before anything
     * starts. Each element's form texts are then sent over the element's own channels, with the
     * element's subject, body, copies and attachments replacing or adding to the form's. Every
     * mail, SMS and fax sender reports to notifyMultiple.
     */
    protected void process(DeliveryDocument document) throws Exception {
        Trace.debug(this, "processing : " + document);

        if (document == null)
            return;

        FormDocument fdoc = getConfig();
        if (fdoc == null)
            fdoc = getConfiguration();

        // verifyDocument throws on an unknown form, a missing channel list or an unsupported
        // channel type, so a bad element stops the run before any message in the document is sent.
        verifyDocument(document, fdoc);

        Vector list = document.lists();
        if (list == null)
            return;

        // document.undone() runs before any sender starts, since notifyMultiple relies on
        // deliveryDocument.isAlreadyDone() to decide when to report.
        document.undone();
        int ksz = list.size();
        for (int k = 0; k < ksz; k++) {
            DeliveryElement de = (DeliveryElement) list.elementAt(k);
            if (de != null) {
                FormElement form = fdoc.getFormElement(de.getForm());
                if (form != null) {
                    Vector channels = de.channels();
                    if (channels != null) {
                        // A new map per element: manager properties first, then element
                        // properties, so the element wins on a shared key. With manager {name=A}
                        // and element {name=B, id=7}, the texts see name=B and id=7, and the next
                        // element starts again from {name=A}.
                        Map prop = new HashMap();
                        if(getProperties() != null)
                            prop.putAll(getProperties());

                        if(de.getProperties() != null)
                            prop.putAll(de.getProperties());

                        int isz = channels.size();
                        for (int i = 0; i < isz; i++) {
                            ChannelElement channel = (ChannelElement) channels.
                                elementAt(i);
                            if (channel != null) {
                                if ("mail".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getMail();
                                    }
                                    if (configName == null ||
                                        configName.trim().length() <= 0) {
                                        configName = SmartMail.
                                            getDefaultConfig();
                                    }

                                    SmartMailInterface mail = SmartMail.
                                        getSmartMailInterface(configName);

                                    assign(mail);

                                    // Mail fields are filled from the form first and then
                                    // overwritten by non-null element values below, so the
                                    // delivery element decides subject, body, copy and blind copy
                                    // when it gives them.
                                    if (form.getSubject() != null)
                                        mail.setSubject(form.getSubject());
                                    mail.setSender(form.getSender());
                                    mail.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                        channel.getTarget());

                                    if (form.getCopier() != null) {
                                        mail.setCabonCopy(form.getCopier());
                                    }

                                    if (form.getBlinder() != null) {
                                        mail.setBlindCabonCopy(form.getBlinder());
                                    }

                                    if (form.getContentType() != null) {
                                        mail.setContentType(form.getContentType());
                                    }

                                    if (form.getEncoding() != null) {
                                        mail.setSubjectEncoding(form.getEncoding());
                                    }

                                    if (form.getBody() != null) {
                                        mail.setMessage( (String)ScriptParser.
                                            translateVariables(form.getBody().getContent(),
                                            prop));
                                    }

                                    if (form.getPostScript() != null) {
                                        mail.setPostScript( (String)ScriptParser.
                                            translateVariables(form.getPostScript().getContent(),
                                            prop));
                                    }

                                    if (form.getDisclaimer() != null) {
                                        mail.setDisclaimer( (String)ScriptParser.
                                            translateVariables(form.getDisclaimer().getContent(),
                                            prop));
                                    }

                                    if (de.getSubject() != null)
                                        mail.setSubject(de.getSubject());

                                    // The element body replaces any translated form body and goes
                                    // through the same variable translation.
                                    if (de.getBody() != null) {
                                        mail.setMessage( (String)
                                            ScriptParser.translateVariables(
                                            de.getBody(),
                                            prop));
                                    }

                                    if (de.getCopier() != null)
                                        mail.setCabonCopy(de.getCopier());

                                    if (de.getBlinder() != null)
                                        mail.setBlindCabonCopy(de.getBlinder());

                                    // Element attachments are added before the form's; both lists
                                    // are attached, and neither replaces the other.
                                    createAttachment(de.getAttachs(), mail);
                                    createAttachment(form.attaches(), mail);

                                    if (channel.getInterval() > 0)
                                        mail.setInterval(channel.getInterval());

                                    if (channel.getRetry() > 0)
                                        mail.setRetry(channel.getRetry());

                                    if (channel.getSender() != null)
                                        mail.setSender(channel.getSender());

                                    mail.setTracking(channel.isTracking());
                                    mail.setRefer(channel.getRefer());
                                    mail.setComposer(channel);

                                    // Unlike execute, process always attaches a listener; this
                                    // path has no callback flag.
                                    mail.addSmartEventListener(multipleHandler);

                                    LoggerManager.out.log(mail.getTitle() + "|" +
                                        mail.getTarget() + "|" +
                                        mail.getMessage());

                                    mail.start();
                                }
                                else
                                if ("sms".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getSms();
                                    }
                                    if (configName == null ||
                                        configName.trim().length() <= 0) {
                                        configName = SmartSms.
                                            getDefaultConfig();
                                    }
                                    SmartSmsInterface sms = SmartSms.
                                        getSmartSmsInterface(configName);

                                    assign(sms);

                                    sms.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                        channel.getTarget());

                                    if (form.getBody() != null) {
                                        sms.setMessage( (String)ScriptParser.
                                            translateVariables(form.getBody().getContent(),
                                            prop));
                                    }

                                    // For SMS, the element can override only the body.
                                    if (de.getBody() != null) {
                                        sms.setMessage( (String) ScriptParser.translateVariables(de.getBody(),
                                            prop));
                                    }

                                    if (channel.getInterval() > 0)
                                        sms.setInterval(channel.getInterval());

                                    if (channel.getRetry() > 0)
                                        sms.setRetry(channel.getRetry());

                                    if (channel.getSender() != null)
                                        sms.setSender(channel.getSender());

                                    sms.setTracking(channel.isTracking());
                                    sms.setRefer(channel.getRefer());
                                    sms.setComposer(channel);

                                    sms.addSmartEventListener(multipleHandler);

                                    LoggerManager.out.log(sms.getTitle() + "|" +
                                        sms.getTarget() + "|" +
                                        sms.getMessage());

                                    sms.start();
                                }
                                else
                                if ("fax".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getFax();
                                    }
                                    if (configName == null ||
                                        configName.trim().length() <= 0) {
                                        configName = SmartFax.
                                            getDefaultConfig();
                                    }
                                    SmartFaxInterface fax = SmartFax.
                                        getSmartFaxInterface(configName);

                                    assign(fax);

                                    fax.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                        channel.getTarget());

                                    if (form.getSender() != null)
                                        fax.setSender(form.getSender());

                                    if (form.getSubject() != null)
                                        fax.setSubject(form.getSubject());

                                    if (form.getBody() != null) {
                                        fax.setMessage( (String)ScriptParser.
                                            translateVariables(form.getBody().getContent(),
                                            prop));
                                    }

                                    // Fax lets the element override subject and body, but not the
                                    // sender.
                                    if (de.getSubject() != null)
                                        fax.setSubject(de.getSubject());

                                    if (de.getBody() != null) {
                                        fax.setMessage( (String)
                                            ScriptParser.translateVariables(
                                            de.getBody(),
                                            prop));
                                    }

                                    if (channel.getInterval() > 0)
                                        fax.setInterval(channel.getInterval());

                                    if (channel.getRetry() > 0)
                                        fax.setRetry(channel.getRetry());

                                    if (channel.getSender() != null)
                                        fax.setSender(channel.getSender());

                                    fax.setTracking(channel.isTracking());
                                    fax.setRefer(channel.getRefer());
                                    fax.setComposer(channel);

                                    fax.addSmartEventListener(multipleHandler);

                                    LoggerManager.out.log(fax.getTitle() + "|" +
                                        fax.getTarget() + "|" +
                                        fax.getMessage());

                                    fax.start();
                                }
                                else
                                if ("im".equalsIgnoreCase(channel.getType())) {
                                    // As in execute, the im lookup stops at the channels element,
                                    // so configName may reach SmartLinkManager as null.
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getIm();
                                    }
                                    SmartLinkInterface im = SmartLinkManager.
                                        getSmartLinkInterface(configName);
                                    if (!im.isConnected())
                                        im.connect();

                                    im.setTarget( (channel.getTarget() == null) ?
                                        form.getTarget() :
                                        channel.getTarget());

                                    String message = null;
                                    if (form.getBody() != null) {
                                        message = (String) ScriptParser.translateVariables(form.getBody().
                                            getContent(),
                                            prop);
                                    }

                                    // The element body wins over the form body; message is null
                                    // only when neither exists.
                                    if (de.getBody() != null) {
                                        message = (String) ScriptParser.translateVariables(de.getBody(),
                                            prop);
                                    }

                                    // The im log line separates target and message with ':' rather
                                    // than '|'.
                                    LoggerManager.out.log(form.getTitle() + "|" +
                                        im.getTarget() + ":" +
                                        message);

                                    im.send(message);
                                }
                            } // end of CHANNEL
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a delivery summary for each element of the document over its form's response channels.
     * The summary lists each requested channel with its timing and outcome, then the key of the
     * sender whose event triggered the report. Report senders have tracking off and no listener,
     * so they never call back into this class.
     */
    protected void report(DeliveryDocument document, SmartInterface si) throws Exception {
        Trace.debug(this, "reporting(" + isReporting() + ") : " + document);
        if (!isReporting())
            return;

        if (document == null)
            return;

        Vector list = document.lists();
        if (list == null)
            return;

        FormDocument fdoc = getConfig();
        if (fdoc == null)
            fdoc = getConfiguration();

        int ksz = list.size();
        for (int k = 0; k < ksz; k++) {
            DeliveryElement de = (DeliveryElement) list.elementAt(k);
            if (de != null) {
                FormElement form = fdoc.getFormElement(de.getForm());
                if (form != null) {
                    Vector reqchannels = de.channels();

                    // Example body: "Form NO.F1 was deliveried.\n By channel mail@" followed by
                    // the date and " success.\n KEY : k1\n", with one channel line per requested
                    // channel.
                    StringBuffer body = new StringBuffer("Form NO.");
                    body.append(form.getName());
                    body.append(" was deliveried.\n");

                    if (reqchannels != null) {
                        int isz = reqchannels.size();
                        for (int i = 0; i < isz; i++) {
                            ChannelElement channel = (ChannelElement)
                                reqchannels.
                                elementAt(i);
                            if (channel != null) {
                                body.append(" By channel ");
                                body.append(channel.getType());
                                body.append("@");
                                // new Date(long) treats getTiming as milliseconds since the epoch
                                // and prints it in the JVM's default time zone.
                                body.append(new Date(channel.getTiming()));
                                // Success here means only that the completion handlers stored no
                                // throwable on the channel.
                                if (channel.getThrowable() == null)
                                    body.append(" success.");
                                else
                                    body.append(" fail due to " +
                                                channel.getThrowable().getMessage());

                                body.append("\n");
                            }
                        }
                    }

                    // The key comes from the SmartInterface passed in, the sender whose completion
                    // triggered this report, so it is the same in every element's summary.
                    body.append(" KEY : " + si.getKey());
                    body.append("\n");

                    // Summaries go to the form's response channels, not the element's channels; an
                    // element whose form has none builds the body and sends nothing.
                    Vector channels = form.responseChannels();
                    if (channels != null) {
                        int isz = channels.size();
                        for (int i = 0; i < isz; i++) {
                            ChannelElement channel = (ChannelElement)
                                channels.
                                elementAt(i);
                            if (channel != null) {
                                if ("mail".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getMail();
                                    }
                                    if (configName == null ||
                                        configName.trim().length() <= 0) {
                                        configName = SmartMail.
                                            getDefaultConfig();
                                    }

                                    SmartMailInterface mail = SmartMail.
                                        getSmartMailInterface(configName);

                                    if (form.getSubject() != null)
                                        mail.setSubject(form.getSubject());
                                    mail.setSender(form.getSender());
                                    mail.setTarget(channel.getTarget());
                                    mail.setMessage(body.toString());
                                    // Interval and retry are copied from the channel as they are,
                                    // including 0, unlike the request path, which sets only
                                    // positive values.
                                    mail.setInterval(channel.getInterval());
                                    mail.setRetry(channel.getRetry());
                                    mail.setComposer(channel);
                                    mail.setTracking(false);

                                    LoggerManager.out.log(mail.getTitle() +
                                        "|" +
                                        mail.getTarget() + "|" +
                                        mail.getMessage());

                                    mail.start();
                                }
                                else
                                if ("sms".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getSms();
                                    }
                                    if (configName == null ||
                                        configName.trim().length() <= 0) {
                                        configName = SmartSms.
                                            getDefaultConfig();
                                    }
                                    SmartSmsInterface sms = SmartSms.
                                        getSmartSmsInterface(configName);

                                    sms.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                        channel.getTarget());
                                    // The SMS summary carries the full body text, with one line
                                    // per requested channel.
                                    sms.setMessage(body.toString());
                                    sms.setInterval(channel.getInterval());
                                    sms.setRetry(channel.getRetry());
                                    sms.setComposer(channel);
                                    sms.setTracking(false);

                                    LoggerManager.out.log(sms.getTitle() + "|" +
                                        sms.getTarget() + "|" +
                                        sms.getMessage());
                                    sms.start();
                                }
                                else
                                if ("fax".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getFax();
                                    }
                                    if (configName == null ||
                                        configName.trim().length() <= 0) {
                                        configName = SmartFax.
                                            getDefaultConfig();
                                    }
                                    SmartFaxInterface fax = SmartFax.
                                        getSmartFaxInterface(configName);

                                    fax.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                        channel.getTarget());

                                    if (form.getSender() != null)
                                        fax.setSender(form.getSender());

                                    if (form.getSubject() != null)
                                        fax.setSubject(form.getSubject());

                                    // Fax summaries take sender and subject from the form when
                                    // present, and the summary body as the message.
                                    fax.setMessage(body.toString());
                                    fax.setInterval(channel.getInterval());
                                    fax.setRetry(channel.getRetry());
                                    fax.setComposer(channel);
                                    fax.setTracking(false);

                                    LoggerManager.out.log(fax.getTitle() + "|" +
                                        fax.getTarget() + "|" +
                                        fax.getMessage());
                                    fax.start();
                                }
                                else
                                if ("im".equalsIgnoreCase(channel.getType())) {
                                    String configName = channel.getName();
                                    if ( (configName == null ||
                                          configName.trim().length() <= 0) &&
                                        fdoc.getChannelsElement() != null) {
                                        configName = fdoc.getChannelsElement().
                                            getIm();
                                    }
                                    SmartLinkInterface im = SmartLinkManager.
                                        getSmartLinkInterface(configName);
                                    if (!im.isConnected())
                                        im.connect();

                                    im.setTarget( (channel.getTarget() == null) ?
                                        form.getTarget() :
                                        channel.getTarget());

                                    // The im summary is sent as plain text with the same body as
                                    // the other channel types.
                                    String message = body.toString();

                                    LoggerManager.out.log(form.getTitle() + "|" +
                                        im.getTarget() + ":" +
                                        message);

                                    im.send(message);
                                }
                            } // end of CHANNEL
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the summary for one form over its response channels after its request channels are
     * done. Nothing is built when the form has no response channels. Otherwise the body is
     * assembled as in the document summary, and each response channel gets a sender with tracking
     * off and no listener.
     */
    protected void report(FormElement form, SmartInterface si) throws Exception {
        Trace.debug(this, "reporting(" + isReporting() + ") : " + form);

        if (!isReporting())
            return;

        if (form == null)
            return;

        FormDocument fdoc = getConfig();
        if (fdoc == null) {
            fdoc = getConfiguration();
        }

        Vector channels = form.responseChannels();

        if(channels == null)
            return;

        // The request channels listed in the summary are the form's own, the same list
        // execute(FormElement) sent over, carrying the throwables notifySingle stored on them.
        Vector reqchannels = form.requestChannels();

        StringBuffer body = new StringBuffer("Form NO.");
        body.append(form.getName());
        body.append(" was deliveried.\n");
        // Each request channel adds one line; a null list leaves only the heading and the key.
        if (reqchannels != null) {
            int isz = reqchannels.size();
            for (int i = 0; i < isz; i++) {
                ChannelElement channel = (ChannelElement) reqchannels.
                    elementAt(i);
                if (channel != null) {
                    body.append(" By channel ");
                    body.append(channel.getType());
                    body.append("@");
                    body.append(new Date(channel.getTiming()));
                    if (channel.getThrowable() == null)
                        body.append(" success.");
                    else
                        body.append(" fail due to " +
                                    channel.getThrowable().getMessage());

                    body.append("\n");
                }
            }
        }

        body.append(" KEY : " + si.getKey());
        body.append("\n");

        int isz = channels.size();
        for (int i = 0; i < isz; i++) {
            ChannelElement channel = (ChannelElement) channels.elementAt(i);
            if (channel != null) {
                if ("mail".equalsIgnoreCase(channel.getType())) {
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().
                            getMail();
                    }
                    if (configName == null ||
                        configName.trim().length() <= 0) {
                        configName = SmartMail.
                            getDefaultConfig();
                    }

                    SmartMailInterface mail = SmartMail.getSmartMailInterface(
                        configName);

                    if (form.getSubject() != null)
                        mail.setSubject(form.getSubject());
                    mail.setSender(form.getSender());
                    // Mail response senders here also take the form's copies, content type and
                    // encoding, so the copied recipients receive the summary as well.
                    mail.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                   channel.getTarget());

                    if (form.getCopier() != null) {
                        mail.setCabonCopy(form.getCopier());
                    }

                    if (form.getBlinder() != null) {
                        mail.setBlindCabonCopy(form.getBlinder());
                    }

                    if (form.getContentType() != null) {
                        mail.setContentType(form.getContentType());
                    }

                    if (form.getEncoding() != null) {
                        mail.setSubjectEncoding(form.getEncoding());
                    }

                    mail.setMessage(body.toString());
                    mail.setInterval(channel.getInterval());
                    mail.setRetry(channel.getRetry());
                    mail.setComposer(channel);
                    mail.setTracking(false);

                    LoggerManager.out.log(mail.getTitle() + "|" +
                                          mail.getTarget() + "|" +
                                          mail.getMessage());

                    mail.start();
                }
                else
                if ("sms".equalsIgnoreCase(channel.getType())) {
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().
                            getSms();
                    }
                    if (configName == null ||
                        configName.trim().length() <= 0) {
                        configName = SmartSms.
                            getDefaultConfig();
                    }

                    SmartSmsInterface sms = SmartSms.getSmartSmsInterface(
                        configName);

                    sms.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                   channel.getTarget());
                    sms.setMessage(body.toString());
                    sms.setInterval(channel.getInterval());
                    sms.setRetry(channel.getRetry());
                    sms.setComposer(channel);
                    sms.setTracking(false);

                    LoggerManager.out.log(sms.getTitle() + "|" +
                                          sms.getTarget() + "|" +
                                          sms.getMessage());

                    sms.start();
                }
                else
                if ("fax".equalsIgnoreCase(channel.getType())) {
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().
                            getFax();
                    }
                    if (configName == null ||
                        configName.trim().length() <= 0) {
                        configName = SmartFax.
                            getDefaultConfig();
                    }

                    SmartFaxInterface fax = SmartFax.getSmartFaxInterface(
                        configName);

                    fax.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                   channel.getTarget());

                    if (form.getSender() != null)
                        fax.setSender(form.getSender());

                    if (form.getSubject() != null)
                        fax.setSubject(form.getSubject());

                    fax.setMessage(body.toString());
                    fax.setInterval(channel.getInterval());
                    fax.setRetry(channel.getRetry());
                    fax.setComposer(channel);
                    fax.setTracking(false);

                    LoggerManager.out.log(fax.getTitle() + "|" +
                                          fax.getTarget() + "|" +
                                          fax.getMessage());

                    fax.start();
                }
                else
                if ("im".equalsIgnoreCase(channel.getType())) {
                    String configName = channel.getName();
                    if ( (configName == null || configName.trim().length() <= 0) &&
                        fdoc.getChannelsElement() != null) {
                        configName = fdoc.getChannelsElement().
                            getIm();
                    }
                    // The im lookup has no default step; the link is connected on demand, and the
                    // summary text is sent as the message.
                    SmartLinkInterface im = SmartLinkManager.getSmartLinkInterface(configName);
                    if (!im.isConnected())
                        im.connect();

                    im.setTarget( (channel.getTarget() == null) ? form.getTarget() :
                                   channel.getTarget());

                    String message = body.toString();

                    LoggerManager.out.log(form.getTitle() + "|" +
                                          im.getTarget() + "|" +
                                          message);

                    im.send(message);
                }
            } // end of CHANNEL
        }
    }

    /**
     * A null annotation makes getAnnotation use the local host address.
     */
    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public void setConfig(FormDocument config) {
        this.config = config;
    }

    /**
     * Setting a document switches execute(String) to the process path; notifyMultiple reads this
     * same field.
     */
    public void setDeliveryDocument(DeliveryDocument document) {
        deliveryDocument = document;
    }

    /**
     * Takes priority over the processor name in getFormElement.
     */
    public void setFormElement(FormElement element) {
        this.element = element;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    /**
     * The map is stored, not copied; process copies it per element, while execute(FormElement,
     * Vector, boolean) passes it directly to ScriptParser.
     */
    public void setProperties(Map mapProperties) {
        properties = mapProperties;
    }

    /**
     * false suppresses both report overloads.
     */
    public void setReporting(boolean reporting) {
        this.reporting = reporting;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Prints flag help to standard output; main calls it when started with no arguments.
     */
    public static void usage() {
        System.out.println("USAGE : " + SmartManager.class);
        System.out.println("\t-f xml config file");
        System.out.println("\t-pid process id (program id or name)");
        System.out.println("\t-pr parameter format (name=value)");
        System.out.println("\t-df delivery file");
        System.out.println("\t-r reporting (true/false)");
    }

    /**
     * Checks every delivery element before process sends anything. Each element must name a form
     * that fdoc defines, have a channel list, and use only mail, sms, fax or im channel types in
     * any letter case. A null document, configuration or list passes without checks, and null
     * elements and null channels are skipped.
     */
    protected void verifyDocument(DeliveryDocument document, FormDocument fdoc) throws Exception {
        Trace.debug("verifying transactions ...");

        if(document == null)
            return;

        if(fdoc == null)
            return;

        Vector list = document.lists();
        if (list == null)
            return;

        int ksz = list.size();
        for (int k = 0; k < ksz; k++) {
            DeliveryElement de = (DeliveryElement) list.elementAt(k);
            if (de != null) {
                FormElement form = fdoc.getFormElement(de.getForm());
                // Example: an element naming a form "F9" that fdoc lacks throws "Form 'F9' is
                // undefined", and no element of the document is sent.
                if (form == null) {
                    throw new Exception("Form '" +
                                        de.getForm() + "' is undefined");
                }
                Vector channels = de.channels();
                // A null channel list fails the whole document, while an empty list passes and the
                // element then sends nothing.
                if (channels == null)
                    throw new Exception("No channels found");

                int isz = channels.size();
                for (int i = 0; i < isz; i++) {
                    ChannelElement channel = (ChannelElement)channels.elementAt(i);
                    if (channel != null) {
                        if (!"mail".equalsIgnoreCase(channel.getType()) &&
                                        !"sms".equalsIgnoreCase(channel.getType()) &&
                                        !"fax".equalsIgnoreCase(channel.getType()) &&
                                        !"im".equalsIgnoreCase(channel.getType()))
                            throw new Exception("Channel '" + channel.getType() + "' is out of service");
                    }
                }
            }
        }
    }
}
