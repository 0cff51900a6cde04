/*
 * Looks up an SMS sender implementation by bean name in a Spring XML bean definition file, and
 * gives a command-line entry that sends one message through it. The constructor settles the bean
 * name and file, starting from the default name and letting the system properties smart.sms.name
 * and smart.sms.file override it. The instance lookup passes that name and file to the static
 * lookup, which builds a bean factory from the file and casts the named bean to SmartSmsInterface.
 * main parses flag/value pairs, applies the given settings to the returned interface and calls
 * send once.
 */
package com.fs.dev.smart.sms;

import com.fs.dev.smart.aps.SmartConfig;
import com.fs.dev.smart.interfaces.SmartSmsInterface;

import java.io.Serializable;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.InputStreamResource;

public class SmartSms extends SmartConfig implements Serializable {
    
    /**
     * Runs initialize here so the system property overrides are in place before any lookup uses
     * getConfigName or getConfigFile.
     */
    public SmartSms() {
        initialize();
    }
    
    public static String getDefaultConfig() {
        return "smartsms";
    }
    
    public SmartSmsInterface getSmartSmsInterface() throws Exception {
        return getSmartSmsInterface(getConfigName(), getConfigFile());
    }
    
    /**
     * Always reads SMART_CONFIG, the file constant inherited from SmartConfig, not any file set on
     * an instance.
     */
    public static SmartSmsInterface getSmartSmsInterface(String beanName) throws Exception {
        return getSmartSmsInterface(beanName, SMART_CONFIG);
    }
    
    /**
     * A new bean factory is built on every call, so each lookup re-reads the config file; a bean
     * that does not implement SmartSmsInterface ends in a ClassCastException thrown to the caller.
     */
    public static SmartSmsInterface getSmartSmsInterface(String beanName, String configfile) throws Exception {
        System.out.println("request interface of "+beanName+" on "+configfile);
        SmartSmsInterface result = null;
        InputStreamResource resource = new InputStreamResource(getInputStream(null, configfile));
        BeanFactory factory = new XmlBeanFactory(resource);
        System.out.println(factory.getBean(beanName));
        result = (SmartSmsInterface)factory.getBean(beanName);
        System.out.println("interface class("+beanName+") : "+result);
        return result;
    }
    
    /**
     * The default name is set first and then replaced only by non-blank properties; for example,
     * smart.sms.name set to spaces keeps "smartsms".
     */
    private void initialize() {
        setConfigName(getDefaultConfig());
        String smartname = System.getProperty("smart.sms.name");
        String smartfile = System.getProperty("smart.sms.file");
        if ((smartname != null)&&(!smartname.trim().equals("")))
            setConfigName(smartname);
        if ((smartfile != null)&&(!smartfile.trim().equals("")))
            setConfigFile(smartfile);
    }
    
    public static void main(String[] args) {
        try {
            if (args.length > 0) {
                String msg = null;
                String target = null;
                String url = null;
                String sender = null;
                String user = null;
                String password = null;
                String tmsg = "hello world สวัสดี";
                SmartSms sm = new SmartSms();
                int isz = args.length;
                // Each recognized flag takes the next argument as its value; a flag in last
                // position with nothing after it is ignored, and any argument that matches no flag
                // is skipped.
                for (int i=0; i<isz; i++) {
                    String para = args[i];
                    if (para.equalsIgnoreCase("-file")) {
                        if (args.length > i+1)
                            sm.setConfigFile(args[i+1]);
                    } else if (para.equalsIgnoreCase("-name")) {
                        if (args.length > i+1)
                            sm.setConfigName(args[i+1]);
                    } else if (para.equalsIgnoreCase("-msg")) {
                        if (args.length > i+1)
                            msg = args[i+1];
                    } else if (para.equalsIgnoreCase("-url")) {
                        if (args.length > i+1)
                            url = args[i+1];
                    } else if (para.equalsIgnoreCase("-t")) {
                        if (args.length > i+1)
                            target = args[i+1];
                    } else if (para.equalsIgnoreCase("-f")) {
                        if (args.length > i+1)
                            sender = args[i+1];
                    } else if (para.equalsIgnoreCase("-u")) {
                        if (args.length > i+1)
                            user = args[i+1];
                    } else if (para.equalsIgnoreCase("-p")) {
                        if (args.length > i+1)
                            password = args[i+1];
                    }
                }
                // Without -msg the built-in test text is sent, so -t is the only flag that sending
                // needs.
                if (msg == null) msg = tmsg;
                // With no -t nothing is looked up or sent, and nothing is printed.
                if ((msg != null)&&(target != null)) {
                    // The lookup sees any -file and -name values, because the loop has already set
                    // them on sm.
                    SmartSmsInterface si = sm.getSmartSmsInterface();
                    if (target != null) {
                        si.setTarget(target);
                    }
                    if (sender != null) {
                        si.setSender(sender);
                    }
                    if (url != null) {
                        si.setURL(url);
                    }
                    if (user != null)
                        si.setUser(user);
                    if (password != null)
                        si.setPassword(password);
                    si.send(msg);
                    System.out.println("send : "+msg);
                }
            } else {
                usage();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    public static void usage() {
        System.out.println("USAGE : "+SmartSms.class);
        System.out.println("\t-file config file name");
        System.out.println("\t-name config bean name");
        System.out.println("\t-url sms-url");
        System.out.println("\t-t telephone no. ex. 6620000001,6620000002");
        System.out.println("\t-f from or sender");
        System.out.println("\t-msg message body");
        System.out.println("\t-hx proxy host");
        System.out.println("\t-px proxy port");
        System.out.println("\t-u user");
        System.out.println("\t-p password");
    }
}
