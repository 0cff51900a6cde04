/*
 * Looks up a SmartFaxInterface implementation in a Spring XML bean definition file and offers a
 * command line that sends one message through it. The constructor sets the bean name to "smartfax"
 * and lets the system properties smart.fax.name and smart.fax.file override the bean name and
 * config file. The instance getter uses those settings, while the static getters take them as
 * arguments. Every lookup builds a new bean factory from the file's stream, so nothing is shared
 * between calls.
 */
package com.fs.dev.smart.fax;

import com.fs.dev.smart.aps.SmartConfig;
import com.fs.dev.smart.interfaces.SmartFaxInterface;

import java.io.Serializable;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.InputStreamResource;

public class SmartFax extends    SmartConfig
                      implements Serializable{
    
    public SmartFax(){
        initialize();
    }
    
    /**
     * Bean name used when neither the smart.fax.name property nor the -name option is given.
     */
    public static String getDefaultConfig(){
        return "smartfax";
    }
    
    public SmartFaxInterface getSmartFaxInterface() throws Exception{
        return getSmartFaxInterface(getConfigName(),getConfigFile());
    }
    
    /**
     * Uses the SMART_CONFIG file name inherited from SmartConfig.
     */
    public static SmartFaxInterface getSmartFaxInterface(String beanName) throws Exception{
        return getSmartFaxInterface(beanName, SMART_CONFIG);
        
    } 
    
    /**
     * configfile is opened through the inherited getInputStream and parsed as XML bean
     * definitions. An unknown bean name makes getBean throw, and a bean of another type fails at
     * the cast.
     */
    public static SmartFaxInterface getSmartFaxInterface(String beanName, String configfile) throws Exception{

        System.out.println("request interface of "+beanName+" on "+configfile);
        SmartFaxInterface result = null;
        InputStreamResource resource = new InputStreamResource(SmartFax.getInputStream(null, configfile));
        BeanFactory factory = new XmlBeanFactory(resource);
        System.out.println(factory.getBean(beanName));
        result = (SmartFaxInterface)factory.getBean(beanName); 
        System.out.println("interface class("+beanName+") : "+ result);
        return result;
        
    }    
    
    /**
     * Properties that are null or only whitespace leave the defaults untouched; in that case the
     * config file keeps whatever SmartConfig starts with.
     */
    private void initialize(){
        setConfigName(getDefaultConfig());

        String smartname = System.getProperty("smart.fax.name");
        String smartfile = System.getProperty("smart.fax.file");
        if (smartname!=null && !smartname.trim().equals("")) setConfigName(smartname);
        if (smartfile!=null && !smartfile.trim().equals("")) setConfigFile(smartfile);
        
    }
    /**
     * Without -msg the bean is never loaded and nothing is sent; with no arguments at all, usage
     * is printed instead.
     */
    public static void main(String[] args) {
        try{
            if (args.length>0){
                String msg = null;
                String target = null;
                String host = null;
                String sender = null;
                String subject = null;
                String user = null;
                String password = null;
                SmartFax sm = new SmartFax();
                for(int i=0,isz=args.length;i<isz;i++){
                    String para = args[i];
                    if (para.equalsIgnoreCase("-file")){
                        if (args.length>i+1){
                            // The constructor has already applied the system properties, so -file
                            // and -name given here take precedence over them.
                            sm.setConfigFile(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-name")){
                        if (args.length>i+1){
                            sm.setConfigName(args[i+1]);
                        }
                    }else if (para.equalsIgnoreCase("-msg")){
                        if (args.length>i+1){
                            msg = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-h")){
                        if (args.length>i+1){
                            host = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-t")){
                        if (args.length>i+1){
                            target = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-f")){
                        if (args.length>i+1){
                            sender = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-s")){
                        if (args.length>i+1){
                            subject = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-u")){
                        if (args.length>i+1){
                            user = args[i+1];
                        }
                    }else if (para.equalsIgnoreCase("-p")){
                        if (args.length>i+1){
                            password = args[i+1];
                        }
                    }
                    
                    
                }    
                if (msg != null){
                    // Only options that were given are set, each on top of whatever the bean
                    // definition configured.
                    SmartFaxInterface si = sm.getSmartFaxInterface();
                    if (target != null) si.setTarget(target);
                    if (sender != null) si.setSender(sender);
                    if (host != null) si.setHost(host);
                    if (subject != null) si.setSubject(subject);
                    if (user != null) si.setUser(user);
                    if (password != null) si.setPassword(password);
                    si.send(msg);
                    System.out.println("send : "+msg);
                }
                return;
            }
            usage();
        }catch(Exception ex){
            ex.printStackTrace();            
        }catch(Throwable ex){
            ex.printStackTrace();            
        }
    }  
    
    public static void usage(){
        System.out.println("USAGE : "+SmartFax.class);
        System.out.println("\t-file config file name");
        System.out.println("\t-name config bean name");
        System.out.println("\t-h fax server or host");
        System.out.println("\t-t target or to address");
        System.out.println("\t-f from or sender");
        System.out.println("\t-s subject");
        System.out.println("\t-msg message body");
        System.out.println("\t-u user");
        System.out.println("\t-p password");
    }
    
}
