/*
 * Keeps settings as files in a conf directory and passes everything read through one ConfigHolder
 * that getConfig returns. Per-user XML profiles are named by uid, user entries live in users.txt
 * as properties, and connection details come from connection.txt. Every method but load prints and
 * swallows exceptions; load logs an IOException and rethrows it wrapped.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

public class LocalSettingsStorage extends SettingsStorage {
  private ConfigHolder store;
  private File confDir;
  
  public LocalSettingsStorage() {
    System.err.println("using local settings storage");
    store = new ConfigHolder();
    // Relative path, so it resolves against the process's working directory.
    confDir = new File("conf");
    if (!confDir.exists())
      confDir.mkdir();
  }

  @Override
  public ConfigProvider getConfig() {
    return store;
  }

  @Override
  public void putEntry(UserInfo inf) {
    
    try {
      File file = new File(confDir, inf.getUid() + ".xml");
      // An existing profile is parsed into the holder; otherwise a default profile is built in
      // memory only and nothing is written to disk.
      if (file.exists()) {
        FileReader fr = new FileReader(file);
        XmlElement el = new XmlElement();
        el.read(fr);
        fr.close();
        store.setTableSpec(el);
      } else
      {
        // Default shape: profile, then params, then one param per setting with NAME and VALUE
        // attributes, all values as strings such as refreshPeriod "5".
        XmlElement uel = new XmlElement("profile");
        XmlElement params = new XmlElement("params");
        XmlElement param = new XmlElement("param");
        param.setAttribute("NAME", (Object) "showBallon");
        param.setAttribute("VALUE", (Object) "true");
        params.addChild(param);
        param = new XmlElement("param");
        param.setAttribute("NAME", (Object) "refreshPeriod");
        param.setAttribute("VALUE", (Object) "5");
        params.addChild(param);
        param = new XmlElement("param");
        param.setAttribute("NAME", (Object) "DWIDTH");
        param.setAttribute("VALUE", (Object) "300");
        params.addChild(param);
        param = new XmlElement("param");
        param.setAttribute("NAME", (Object) "DHEIGHT");
        param.setAttribute("VALUE", (Object) "600");
        params.addChild(param);
        uel.addChild(params);
        store.setTableSpec(uel);
        
      }
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void save() {
    try {
      File file = new File(confDir, "users.txt");
      
      Properties p;
      if (file.exists()) {

        FileInputStream fis = new FileInputStream(file);
        p = new Properties();
        p.load(fis);
        fis.close();
      } else {
        // A missing users.txt is created empty and the holder still receives an empty property
        // set.
        file.createNewFile();
        p = new Properties();
      }
      store.setProperties(p);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void removeEntry(UserInfo inf) {
    try {
      File file = new File(confDir, inf.getUid() + ".xml");
      // Overwrites the uid's XML file with a declaration line followed by the holder's letter
      // list.
      FileWriter fw = new FileWriter(file);
      fw.write("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\r\n");
      fw.flush();
      store.getLetterList().write(fw);
      fw.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  @Override
  public void reset() {
    try {
      File file = new File(confDir, "users.txt");
      
      FileOutputStream fos = new FileOutputStream(file);
      // Overwrites users.txt with the holder's current properties under the comment "ticker
      // users".
      store.getProperties().store(fos, "ticker users");
      fos.close();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  
  @Override
  public void load() {
    try {
      Properties props = new Properties();
      File file = new File(confDir, "connection.txt");
      FileInputStream fis = new FileInputStream(file);
      props.load(fis);
      // A missing port entry makes parseInt throw NumberFormatException, which is not an
      // IOException and so passes through the handler below unlogged.
      ConnectionSettings settings = new ConnectionSettings(props.getProperty("host"),
        Integer.parseInt(props.getProperty("port")));
      String certPath = props.getProperty("certPath");
      ConnectionSettings configured;
      // A blank or absent certPath picks the first chain; otherwise the path is set. Both chains
      // end with setEnabled(false).
      if (certPath == null || certPath.trim().isEmpty())
        configured = settings.setSecure(true).setEnabled(false);
      else 
        configured = settings.setPath(certPath).setSecure(false).setEnabled(false);
      store.setColumnSpec(configured);
      fis.close();
    } catch (IOException ie){
      TickerLog.error(ie);
      throw new ServiceTickerException(ie);
    }
  }

}
