/*
 * Validates key store settings, loads them into a signer session and sends registration requests
 * over an IbtpTransport2 bound to that session. The constructor initializes the transport.
 * registerTickerUser and changePassword call release after the reply, and release sets the
 * transport to null, so a Registrator serves at most one of those requests.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import com.melrinia.security.KeyStoreRegistry;
import com.melrinia.signer.MelriniaSignerSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;

public class Registrator {
	private IbtpTransport2 transport;
	private ResourceBundle bundle = BundleLoader.loadBundle(getClass(), "rc/Registrator");
	private MelriniaSignerSession session;
	/**
	 * 
	 * @param session
	 * @throws IOException
	 */
	public Registrator(MelriniaSignerSession session) 
			throws IOException {
		// If setup fails, release clears the key stores before the exception is rethrown to the
		// caller.
		try {
			this.session = session;
			transport = new IbtpTransport2(session);
			transport.initialize();
		} catch(Exception e) {
			e.printStackTrace();
			release();
			throw e;
		}
	}

	/**
	 * Configures Key
	 * 
	 * @param keyStore
	 * @param key
	 * @param passwordChars
	 * @param storeType
	 * @throws FileNotFoundException
	 */
	public void configureKeyStore(
			String keyStore, String key, String passwordChars, String storeType)
			throws FileNotFoundException {
		if (keyStore == null || keyStore.length() == 0) {
			throw new IllegalArgumentException(
					bundle.getString("storeFileNotPointed"));
		}
		// storeType must not be null; only the "file" type is checked against the file system, and
		// other types accept any non-empty path.
		if (storeType.equals("file")) {
			File file = new File(keyStore);
			if (!file.exists() || !file.isFile()) {
				throw new FileNotFoundException(
						bundle.getString("storeNotFound")
						+ " " + file.getAbsolutePath());
			}
		}
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException(
					bundle.getString("keyNotPointed"));
		}
		if (passwordChars == null 
				|| passwordChars.length() == 0) {
			throw new IllegalArgumentException(
					bundle.getString("passwordNotEntered"));
		}
		// All checks come first, so invalid input throws before the session's existing key is
		// cleared.
		KeyStoreRegistry.getInstance().clearSessionKey();
		session.forgetKey();
		session.setKey(key);
		session.setKeyPassword(passwordChars);
	}

	/**
	 * Releases registered key store
	 */
	public void release() {
		transport = null;
		KeyStoreRegistry.clearAll();
	}
	
	/**
	 * Retrieves CLIENT_NAME
	 * 
	 * @throws IOException
	 */
	public String getClientName() throws IOException {
		ComboPlaceholders curProfile = 
			AbstractTicker.getInstance().getProfile();
		Properties request = null;
		// Without a current profile the request stays null and no login is sent.
		if (curProfile != null) {
			request = new Properties();
			request.put("TICKER_LOGIN", curProfile.getLogin());
		}
		return transport.send("GET_CLIENT_NAME", request).
				getAttribute("CLIENT_NAME");
	}
	
	/**
	 * @param password
	 * @throws IOException
	 */
	public XmlElement registerTickerUser(char[] password) throws IOException {
		Properties props = new Properties();
		// String.valueOf copies the password characters into a String, so clearing the caller's
		// array afterwards does not remove them from props.
		props.put("PASSWORD", String.valueOf(password));
		XmlElement result = transport.send("REG_TICKER_USER", props);
		release();
		return result;
	}
	
	/**
	 * @param uid
	 * @param oldPassword
	 * @param password
	 * @throws IOException
	 */
	public XmlElement changePassword(String uid, char[] oldPassword, char[] password)
			throws IOException {
		Properties props = new Properties();
		props.put("OLD_PASSWORD", String.valueOf(oldPassword));
		props.put("PASSWORD", String.valueOf(password));
		props.put("UID", uid);
		XmlElement result = transport.send("REG_TICKER_USER", props);
		release();
		return result;
	}
}
