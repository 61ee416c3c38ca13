/*
 * Keeps ticker settings in JNLP persistence files stored next to the application's codebase and
 * passes them into a shared ConfigHolder. save reads users.txt into properties, and reset writes
 * those properties back. load builds connection settings from the codebase host, with an optional
 * proxy and proxy credentials. putEntry reads a per-user "<uid>.xml" profile and falls back to a
 * default profile, while removeEntry writes the holder's letter list into that same file. Every
 * public method prints the failure and rethrows it wrapped in ServiceTickerException, and every
 * file is opened through openPersistentFile.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class JnlpStorage extends SettingsStorage {
	/**
	 * Created lazily by save and load; putEntry, reset and removeEntry use it without a null
	 * check, so one of those two must run first.
	 */
	private ConfigHolder users;
	private static final String USERS_FILE = "users.txt";
	private static final int MAX_FILE_SIZE = 0x100000;

	public JnlpStorage() {
	}

	public ConfigProvider getConfig() {
		return users;
	}

	/**
	 * Reads users.txt (created empty if it does not exist yet) into a Properties object and gives
	 * it to the holder.
	 */
	public synchronized void save() {
		try {
			if (users == null)
				users = new ConfigHolder();
			FileContents fc = openPersistentFile(USERS_FILE);
			BufferedInputStream bis = new BufferedInputStream(fc.getInputStream());
			Properties props = new Properties();
			props.load(bis);
			bis.close();
			users.setProperties(props);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceTickerException(e);
		}
	}

	/**
	 * Connection settings point at the codebase's host and port. getPort returns -1 when the URL
	 * has no explicit port, and that value is passed on unchanged.
	 */
	public synchronized void load() {
		try {
			if (users == null)
				users = new ConfigHolder();
			BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
			URL u = bs.getCodeBase();
			ConnectionSettings cs = new ConnectionSettings(u.getHost(), u.getPort());
			String proxyHost = ProxySettings.getProxyHost();
			// The proxy is applied only when one is set and the deployment.proxy.type system
			// property is not "0".
			if (proxyHost != null && !"0".equals(System.getProperty("deployment.proxy.type"))) {
				cs = cs.withProxy(proxyHost, ProxySettings.getProxyPort());
			}
			URLConnection uc = u.openConnection();
			if (uc instanceof HttpURLConnection) {
				HttpURLConnection httpUrlConnection = (HttpURLConnection)uc;
				// The connection is only used to ask for proxy authorization, so it is
				// disconnected right away.
				httpUrlConnection.disconnect();
				if (proxyHost != null) {
					String auth = ProxySettings.getProxyAuthorization(httpUrlConnection);
					if (auth != null) {
						// The credential string is split at the first colon, so "user:pa:ss" gives
						// login "user" and password "pa:ss". Strings without a colon are ignored.
						int colon = auth.indexOf(':');
						if (colon != -1) {
							String login = auth.substring(0, colon);
							String password = auth.substring(colon + 1);
							cs = cs.setUser(login).setPassword(password);
						}
					}
				}
			}
			// The settings always end as not secure and enabled, whether or not a proxy or
			// credentials were added.
			cs = cs.setSecure(false).setEnabled(true);
			users.setColumnSpec(cs);
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceTickerException(e);
		}
	}

	/**
	 * Reads "<uid>.xml" as Cp1251 one character at a time and puts the parsed tree into the holder
	 * as its table spec.
	 */
	public synchronized void putEntry(UserInfo record) {
		FileContents fc;
		fc = null;
		try {
			String uid = record.getUid();
			fc = openPersistentFile((new StringBuilder()).append(uid).append(".xml").toString());
		}
		catch (UnavailableServiceException e) {
			TickerLog.error(e);
			throw new ServiceTickerException(e);
		}
		catch (IOException e) {
			TickerLog.error(e);
			throw new ServiceTickerException(e);
		}
		Reader reader = null;
		StringBuffer buf = new StringBuffer();
		try {
			InputStream accountFile = fc.getInputStream();
			BufferedInputStream bfile = new BufferedInputStream(accountFile);
			reader = new InputStreamReader(bfile, "Cp1251");
			int data;
			while ((data = reader.read()) != -1)
				buf.append((char)data);
			bfile.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			throw new ServiceTickerException(e);
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An empty file, for example one openPersistentFile has just created, gets a built-in
		// profile instead: a "params" list with showBallon=true, refreshPeriod=5, DWIDTH=300 and
		// DHEIGHT=600.
		if (buf.length() != 0) {
			XmlElement x = new XmlElement();
			x.parse(buf.toString());
			users.setTableSpec(x);
		}
		else {
			// no stored profile yet: fall back to default parameters
			XmlElement profileNode = new XmlElement("profile");
			XmlElement paramList = new XmlElement("params");
			XmlElement param1 = new XmlElement("param");
			param1.setAttribute("NAME", (Object)"showBallon");
			param1.setAttribute("VALUE", (Object)"true");
			paramList.addChild(param1);
			XmlElement param2 = new XmlElement("param");
			param2.setAttribute("NAME", (Object)"refreshPeriod");
			param2.setAttribute("VALUE", (Object)"5");
			paramList.addChild(param2);
			XmlElement param3 = new XmlElement("param");
			param3.setAttribute("NAME", (Object)"DWIDTH");
			param3.setAttribute("VALUE", (Object)"300");
			paramList.addChild(param3);
			XmlElement param4 = new XmlElement("param");
			param4.setAttribute("NAME", (Object)"DHEIGHT");
			param4.setAttribute("VALUE", (Object)"600");
			paramList.addChild(param4);
			profileNode.addChild(paramList);
			users.setTableSpec(profileNode);
		}
	}

	/**
	 * Resolves the name against the codebase URL. When the persistence service reports the file as
	 * missing, it creates it with a maximum size of 0x100000 bytes (1 MiB, the same value as
	 * MAX_FILE_SIZE) and fetches it again. Any other IOException is passed to the caller.
	 */
	private static FileContents openPersistentFile(String name) throws IOException, UnavailableServiceException {
		BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
		URL u = bs.getCodeBase();
		PersistenceService ps = (PersistenceService)ServiceManager.lookup("javax.jnlp.PersistenceService");
		URL fileUrl = new URL(u, name);
		try {
			return ps.get(fileUrl);
		}
		catch (FileNotFoundException fnf) {
			ps.create(fileUrl, 0x100000L);
			return ps.get(fileUrl);
		}
	}

	/**
	 * Opens users.txt with overwrite set to true and stores the holder's properties in it with the
	 * header "Ticker Users".
	 */
	public void reset() {
		try {
			FileContents fc = openPersistentFile(USERS_FILE);
			BufferedOutputStream bos = new BufferedOutputStream(fc.getOutputStream(true));
			users.getProperties().store(bos, "Ticker Users");
			bos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceTickerException(e);
		}
	}

	/**
	 * Overwrites "<uid>.xml" with the holder's letter list, writing a windows-1251 XML declaration
	 * first so the Cp1251 bytes match the encoding that putEntry reads back.
	 */
	public void removeEntry(UserInfo user) {
		try {
			FileContents fc = openPersistentFile((new StringBuilder()).append(user.getUid()).append(".xml").toString());
			BufferedOutputStream bos = new BufferedOutputStream(fc.getOutputStream(true));
			XmlElement list = users.getLetterList();
			OutputStreamWriter osw = new OutputStreamWriter(bos, "Cp1251");
			osw.write("<?xml version=\"1.0\" encoding=\"windows-1251\" ?>\r\n");
			list.writeTo(osw);
			osw.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new ServiceTickerException(e);
		}
	}
}
