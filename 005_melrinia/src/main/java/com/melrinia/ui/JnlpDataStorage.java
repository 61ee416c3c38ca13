/*
 * Stores ticker data through Java Web Start services. Users and per-profile XML go to
 * persistence-service files addressed relative to the code base, while configuration is downloaded
 * from the code base. Every load or save works on the shared UserRegistry, created lazily by
 * loadUsers or loadConfig, and failures are wrapped in TickerException. Persistent files are
 * created on first access, so a first run reads empty contents: loadUsers then finds no users and
 * loadProfile falls back to built-in defaults.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class JnlpDataStorage extends AppContext {

	private UserRegistry registry;

	private static final String USERS_FILE_NAME = "users.txt";
	/**
	 * The size limit, 1 MiB = 1048576 bytes, is requested when a persistence file is first
	 * created.
	 */
	private static final int MAX_FILE_SIZE = 1 * 1024 * 1024;

	public ConfigSettings getData() {
		return registry;
	}
	
	public synchronized void loadUsers() {
		try {			

			if (registry == null)
				registry = new UserRegistry();
			
			// The file is created empty if it is absent, and then an empty Properties set reaches
			// registry.loadUsers.
			FileContents contents = openPersistentFile(USERS_FILE_NAME);

			InputStream is = contents.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			Properties properties = new Properties();
			properties.load(bis);
			bis.close();

			registry.loadUsers(properties);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TickerException(e);
		}
	}

	// Загрузка конфигурации тикера и параметров транспорта
	public synchronized void loadConfig() {
		try {
			if (registry == null)
				registry = new UserRegistry();

			BasicService basicService = (BasicService) ServiceManager
					.lookup("javax.jnlp.BasicService");
			URL codeBase = basicService.getCodeBase();
			// The config path comes from the ticker.config.file system property and is resolved
			// against the code base URL.
			String fileName = System.getProperty("ticker.config.file");
			URL registryLocation = new URL(codeBase, fileName);
			URLConnection connection = registryLocation.openConnection();
			XmlElement configRoot = new XmlElement();

			InputStream is = connection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The downloaded XML is decoded as Cp1251.
			InputStreamReader isr = new InputStreamReader(bis, "Cp1251");

			configRoot.read(isr);
			isr.close();

			Properties properties = new Properties();

			XmlElement transportNode = configRoot.getChild("transport");

			String host = transportNode.getAttribute("host");
			String port = transportNode.getAttribute("port");
					
			// The registry root name is fixed, while host and port come from attributes of the
			// transport element.
			String root = "uticker-registry";
			//Добавляем общие данные
			properties.setProperty("host", host);
			properties.setProperty("port", port);			
			properties.setProperty("root", root);
			
			String proxyHost = ProxySettings.getProxyHost();
			
			// Proxy address and port are added only when a proxy host is known and the
			// deployment.proxy.type property is not "0".
			if (proxyHost != null
					&& !"0".equals(System.getProperty("deployment.proxy.type"))) {
				properties.setProperty("proxyAddr", proxyHost);
				int proxyPort = ProxySettings.getProxyPort();
				properties.setProperty("proxyPort", Integer.toString(proxyPort));
			}
			
			// The transport element's key attribute names a second properties file under the code
			// base; it is loaded here and merged last.
			String key = transportNode.getAttribute("key");
			InputStream codeBax = (new URL(codeBase, key)).openStream();
			bis = new BufferedInputStream(codeBax);
			
			Properties prop = new Properties();			
			prop.load(bis);
			bis.close();
			
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.disconnect();
	            if(proxyHost != null){
					String encodedAuth = ProxySettings.getProxyAuth(httpConnection);
					if (encodedAuth != null) {
						// Credentials are split at the first colon, so "u:p:q" gives user "u" and
						// password "p:q"; a value without a colon adds nothing.
						int split = encodedAuth.indexOf(':');
						if (split != -1) {
							String proxyUser = encodedAuth.substring(0, split);
							String proxyPass = encodedAuth.substring(split + 1);
							properties.setProperty("proxyUser", proxyUser);
							properties.setProperty("proxyPass", proxyPass);
						}
					}
				}
			}
			
			// Entries from the key file go in last, so any same-named keys they carry replace the
			// host, port, root or proxy values set above.
			properties.putAll(prop);
			
			registry.applyConfig(properties);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TickerException(e);
		}
	}

	public synchronized void loadProfile(ComboPlaceholders profile) {
		FileContents contents;
	    try {
			// Each profile has its own file named after it; for example, a profile named main uses
			// main.xml.
			String fileName = profile.getName() + ".xml";
			contents = openPersistentFile(fileName);
	    }
	    catch (UnavailableServiceException e) {
			Log.log(e);
			throw new TickerException(e);
        }
	    catch (IOException e) {
			Log.log(e);
            throw new TickerException(e);
        }
	
		InputStreamReader r = null;
        StringBuffer data = new StringBuffer(); 
        
        try {
			InputStream is = contents.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

            r = new InputStreamReader(bis, "Cp1251");
            
            int i = -1;
            
            // Characters are appended one at a time until the reader reports end of stream.
            while ((i = r.read()) != -1) {
            	data.append((char)i);
            }
            
            bis.close();
        }
		catch (IOException e) {
            e.printStackTrace();
			throw new TickerException(e);
        }
		finally {
            // Closing the reader also closes the streams beneath it; a failure here is only
            // printed.
            try {
				if (r != null)
					r.close();

			}
            catch (IOException ex) {
            	ex.printStackTrace();
            }
        }
        
        // A non-empty file is parsed as the profile. An empty one, as on first use, gets a default
        // profile with showBallon true, refreshPeriod 5, DWIDTH 300 and DHEIGHT 600.
        if (data.length() != 0) {
        	XmlElement root = new XmlElement();
        	
        	root.parse(data.toString());
        	registry.setProfileNode(root);
        }
        else {
        	XmlElement root = new XmlElement("profile");
        	XmlElement params = new XmlElement("params");

        	XmlElement param = new XmlElement("param");
        	param.setAttribute("NAME", "showBallon");
        	param.setAttribute("VALUE", "true");
        	params.addChild(param);

        	param = new XmlElement("param");
        	param.setAttribute("NAME", "refreshPeriod");
        	param.setAttribute("VALUE", "5");
        	params.addChild(param);

        	param = new XmlElement("param");
        	param.setAttribute("NAME", "DWIDTH");
        	param.setAttribute("VALUE", "300");
        	params.addChild(param);
        	
        	param = new XmlElement("param");
        	param.setAttribute("NAME", "DHEIGHT");
        	param.setAttribute("VALUE", "600");
        	params.addChild(param);
        	              
        	root.addChild(params);

        	registry.setProfileNode(root);
        }
    }
	
	/**
	 * Looks up both services on each call and resolves fileName against the code base. If get
	 * throws FileNotFoundException, the file is created with MAX_FILE_SIZE and fetched again;
	 * other failures propagate to the caller.
	 */
	private static FileContents openPersistentFile(String fileName)
	  throws MalformedURLException, UnavailableServiceException, IOException {
			BasicService bs =
			(BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
			URL codeBase = bs.getCodeBase();
			PersistenceService ps = (PersistenceService) ServiceManager
					.lookup("javax.jnlp.PersistenceService");
			URL fileURL = new URL(codeBase, fileName);
			FileContents fc;
			try {
				// Attempt to open the file
				fc = ps.get(fileURL);
			}
			catch (FileNotFoundException e) {
				// Persistence file doesn't exist, so attempt to create it
				ps.create(fileURL, MAX_FILE_SIZE);
				fc = ps.get(fileURL);
			}
			return (fc);
		}
	
	public void saveUsers() {
		try {

			FileContents contents = openPersistentFile(USERS_FILE_NAME);
			// Passing true overwrites the file's previous contents instead of appending.
			OutputStream os = contents.getOutputStream(true);

			BufferedOutputStream bos = new BufferedOutputStream(os);
			
			Properties users = registry.getUsers();
			// The users are written in Properties format, the same format loadUsers reads back.
			users.store(bos, "Ticker Users");
			
			bos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TickerException(e);
		}
	}

	public void saveProfile(ComboPlaceholders profile) {
		try {
			String fileName = profile.getName() + ".xml";
			FileContents contents = openPersistentFile(fileName);

			OutputStream os = contents.getOutputStream(true);

			BufferedOutputStream bos = new BufferedOutputStream(os);			
			
			// The registry's config node is what gets written into this profile's file.
			XmlElement root = registry.getConfigNode();
				
			// Записываем поток с кодировкой
       		OutputStreamWriter isr = new OutputStreamWriter(bos, "Cp1251");
       		// The declared windows-1251 encoding matches both this Cp1251 writer and the Cp1251
       		// reader in loadProfile.
       		isr.write("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>\r\n");
       		root.write(isr);
       		isr.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new TickerException(e);
		}
	}

} // End of JnlpDataStorage;
