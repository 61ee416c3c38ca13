/*
 * Keeps a hardware token's key entries in the inherited keyEntries map and moves them between map
 * and card through CardSession. loadProtected opens the session and fills keyEntries from three
 * sources: a UTF-8 XML blob of regular records, then one of default records, then the binary
 * containers. loadFromUrl goes the other way, splitting entries into the two XML blobs plus a list
 * of id-prefixed container encodings for loadCertificates. Many later calls look the session up
 * again, by storeUrl or by the ksURL stored in each entry's key info. storeUrl is set only by load
 * and loadProtected.
 */
package com.melrinia.security.token;

import com.melrinia.security.AbstractKeyParams;
import com.melrinia.security.AbstractKeyStore;
import com.melrinia.security.CryptoSettings;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.GostKeyEncoding;
import com.melrinia.security.KeyInfo;

import com.melrinia.security.gost.CardSession;
import com.melrinia.security.gost.GostKeyInfo2;
import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class TokenKeyStore extends AbstractKeyStore {

	@Override
	public void load(java.net.URL url) throws IOException {
		// Only checks that a session can be opened for the URL, then logs out. A RuntimeException
		// is rethrown as an IOException carrying just its message.
		try {
			storeUrl = url;

			CardSession session = CardSession
					.openSession(url);
			
			session.logout();
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public void loadProtected(java.net.URL url, char[] pin) throws IOException, ParseException {
		storeUrl = url;

		CardSession session = CardSession
				.openSession(url);

		boolean trustSign = session.usesSecureChannel();
		// An unauthenticated session aborts with ParseException at offset 0 before any entry is
		// read.
		if (!session.isAuthenticated())
			throw new ParseException("Not initialized.", 0);

		// A null certificate is taken to mean the session is not logged in, so the PIN is
		// presented only in that case.
		if (session.getCertificate() == null) {
			session.login(pin);
		}

		byte[] serial = ParamCodec.fromHexString(session.readFileText());
		byte[] body = session.getCertificate();
		// keyEntries is cleared only when the regular blob is non-empty; otherwise earlier entries
		// stay and the container entries are added on top. Regular records are read before default
		// ones because only the default pass renames clashing aliases.
		if (body.length > 0) {
			keyEntries.clear();

			readKeyRecords(session, url, serial, body, false);

			// read default records
			body = session.getKeyBlob();
			if (body.length > 0)
				readKeyRecords(session, url, serial, body, true);
		}

		// read sessions
		final List list = session.getContainers();
		// Each container is parsed as a default-parameter entry with extension byte 1, and only
		// these entries get the trust-sign flag. Each is put under its alias without clash
		// handling, so it replaces any XML record that has the same alias.
		if (list.size() > 0) {
			for (int i = 0; i < list.size(); ++i) {
				GostKeyEncoding param = new GostKeyEncoding(session, true,
						(byte) 1);
				param.parseBytes((byte [])list.get(i));

				param.getKeyInfo().hwDeviceSerial = serial;
				param.getKeyInfo().ksURL = url;
				param.getKeyInfo().isTrustSignSupported = trustSign;

				keyEntries.put(param.getKeyInfo().key_alias, param);
			}
		}
	}

	/**
	 * Parses one UTF-8 XML blob whose root children are key records. Each record is tagged with
	 * the device serial and store URL and added to keyEntries, and the reader is closed even when
	 * parsing fails.
	 */
	private void readKeyRecords(CardSession session, java.net.URL ksURL,
			byte[] serial, byte[] body, boolean defaultParams)
			throws IOException, ParseException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(body), "UTF8"));

		try {
			XmlElement root = XmlElement.readXml(reader);
			// read encodings
			Enumeration itr = root.getChildren();
			while (itr.hasMoreElements()) {
				// create key param
				XmlElement node = (XmlElement) itr.nextElement();
				GostKeyEncoding param = new GostKeyEncoding(session,
						defaultParams, (byte) 0);
				param.fromTree(node);

				param.getKeyInfo().hwDeviceSerial = serial;
				param.getKeyInfo().ksURL = ksURL;
				// alias clash: append the date to both entries
				if (defaultParams
						&& keyEntries.containsKey(param.getKeyInfo().key_alias)) {
					GostKeyEncoding oldEnc = (GostKeyEncoding) keyEntries
							.remove(param.getKeyInfo().key_alias);
					// The pattern starts with a space, so alias "Key" becomes "Key (dd.MM.yyyy)"
					// filled from each entry's own createdDate. If both dates match, the two new
					// aliases are equal and the put below replaces the older entry.
					SimpleDateFormat fmt = new SimpleDateFormat(" (dd.MM.yyyy)");
					oldEnc.getKeyInfo().key_alias += fmt.format(oldEnc.createdDate);
					keyEntries.put(oldEnc.getKeyInfo().key_alias, oldEnc);
					param.getKeyInfo().key_alias += fmt.format(param.createdDate);
				}

				keyEntries.put(param.getKeyInfo().key_alias, param);
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Looked up through storeUrl, so it reports the token of the store last loaded.
	 */
	public String getDeviceSerial() {
		return CardSession
				.findSession(storeUrl)
				.getCardSerial();
	}

	public String getDeviceModel() {
		return CardSession
				.findSession(storeUrl)
				.getTokenTypeCode();
	}

	/**
	 * Writes to the card despite its name. It builds the regular and default XML blobs and the
	 * container encodings, then passes all three to loadCertificates on the session for url.
	 */
	@Override
	public void loadFromUrl(java.net.URL url, char[] pin) throws IOException {
		// collect key templates
		ByteArrayOutputStream baosRegular = new ByteArrayOutputStream();
		writeKeyRecords(baosRegular, pin, false);
		byte[] baRegular = baosRegular.toByteArray();
		// writeKeyRecords closes the stream, which has no effect on a ByteArrayOutputStream, so
		// the same buffer can be reset and reused for the default blob.
		baosRegular.reset();

		writeKeyRecords(baosRegular, pin, true);
		byte[] baDefault = baosRegular.toByteArray();

		// collect sessions
		List baSessions = new ArrayList();
		Enumeration itrKeyEntries = keyEntries.elements();
		while (itrKeyEntries.hasMoreElements()) {
			GostKeyEncoding keyEntry = (GostKeyEncoding) itrKeyEntries
					.nextElement();
			// writeKeyRecords takes only entries where isParsed is false, so each entry goes
			// either into the XML blobs or into this list, never both.
			if (keyEntry.isParsed()) {
				byte[] ba = keyEntry.encode();
				byte[] bytes = new byte[ba.length + 1];
				// The leading byte holds the extension id, and the cast keeps only its low 8 bits.
				// For example, id 2 with a 40-byte encoding gives 41 bytes starting with 2.
				bytes[0] = (byte)keyEntry.getExtId();
				System.arraycopy(ba, 0, bytes, 1, ba.length);

				baSessions.add(bytes);
			}
		}

		CardSession.findSession(url).loadCertificates(baRegular, baDefault, baSessions);
	}

	@Override
	public void openUrl(URL url, char[] pin) {
		CardSession.findSession(url).setAdminPin(pin);
	}

	/**
	 * Writes one KeyStore root, with Version 2.013, holding the entries where isParsed is false
	 * and the default flag matches. The writer is closed in finally before the flush.
	 */
	private void writeKeyRecords(OutputStream os, char[] pin,
			boolean defaultParams) throws IOException {
		XmlElement root = new XmlElement(true);
		root.setName("KeyStore");
		root.setAttribute("Version", "2.013");

		// entries serialization
		Enumeration itr = keyEntries.elements();
		while (itr.hasMoreElements()) {
			GostKeyEncoding kp = (GostKeyEncoding) itr.nextElement();
			if (!kp.isParsed() && kp
					.isDefaultParams() == defaultParams)
				root.addChild(kp.toTree());
		}

		// UTF8 writer
		OutputStreamWriter writer = new OutputStreamWriter(os, "UTF8");
		try {
			// write content
			root.write(writer);
		} finally {
			writer.close();
		}

		// flush content
		os.flush();
	}

	@Override
	protected void addEntry(AbstractKeyParams entry) {

		// Entries from other stores are never accepted; every call throws.
		throw new IllegalArgumentException(
				"add new record from another token not supported");
	}

	@Override
	public void removeEntry(String alias) {

		// Selects the entry's container on the session for that entry's own ksURL before the
		// inherited removal. An alias not in keyEntries fails with NullPointerException at
		// getExtId before anything is removed.
		GostKeyEncoding enc = (GostKeyEncoding) keyEntries.get(alias);
		int id = enc.getExtId();
		CardSession.findSession(enc.getKeyInfo().ksURL).selectContainer(id);
		super.removeEntry(alias);
	}

	@Override
	public void unlockKey(String keyName, char[] pin) {
		// locate key entry
		GostKeyEncoding enc = (GostKeyEncoding) keyEntries.get(keyName);
		int id = enc.getExtId();

		// Uses the storeUrl session rather than the entry's ksURL, and passes the entry's
		// extension id as the PIN type.
		CardSession.findSession(storeUrl)
				.setPinByType(id, pin);
	}

	@Override
	public void storeKey(KeyInfo ki, GostKeyBase keyBase, char[] pin) {
		// Every failure, including the NullPointerExceptions from these checks and a keyBase that
		// is not a GostKeyInfo2, is printed and rethrown wrapped in RuntimeException.
		try {

			if (ki == null)
				throw new NullPointerException("key info");
			if (ki.system_name == null)
				throw new NullPointerException("system name");
			if (ki.key_id == null)
				throw new NullPointerException("key id");
			if (ki.key_alias == null)
				throw new NullPointerException("key alias");

			// The stored entry is built from a copy, so later changes to ki do not reach it.
			KeyInfo copy = ki.copy();
			AbstractKeyParams encold = (AbstractKeyParams) keyEntries
					.get(ki.key_alias);

			boolean recommended = ((GostKeyInfo2) keyBase).isEnabled();
			int mode = ((GostKeyInfo2) keyBase).getMode();
			CardSession session = CardSession
					.findSession(((GostKeyInfo2) keyBase).getUrl());
			// remove old container
			if (encold != null && !ki.key_id.equals(encold.getKeyInfo().key_id)) {
				session.selectContainer(((GostKeyEncoding) encold).getExtId());
			}
			
			// change pin
			session.setPinByType(mode, pin);

			copy.isTrustSignSupported = session.usesSecureChannel();
			// The encoding is put into keyEntries before writeData, so if the card write throws,
			// the new entry stays in the map.
			GostKeyEncoding enc = new GostKeyEncoding(
					session, 
					copy, 
					new CryptoSettings("std"),
					mode,
					keyBase.getParamSpec(), 
					recommended, 
					(byte) 1);

			// store in map
			keyEntries.put(copy.key_alias, enc);

			// update card
			session.writeData(mode, enc.encode());
		} catch (Throwable th) {
			th.printStackTrace();
			throw new RuntimeException(th);
		}
	}

	@Override
	public boolean supportsAlias(String keyName) {
		GostKeyEncoding enc = (GostKeyEncoding) findEntry(keyName);
		// Uses findEntry's result directly, so the key must already be in the store.
		return CardSession.findSession(enc.getKeyInfo().ksURL).checkAccess(enc.getExtId());
	}

	@Override
	public GostKeyBase recoverKey(String keyName, char[] pin) {
		// recover key access
		GostKeyEncoding encoding = ((GostKeyEncoding) findEntry(keyName));
		// Changes the container's PIN first, then builds a GostKeyInfo2 for the same URL and
		// container id and attaches it to the entry through setKeyProtection.
		CardSession.findSession(encoding.getKeyInfo().ksURL).changePin(encoding.getExtId(),
				pin);

		// generate keybase
		GostKeyInfo2 keyBase = new GostKeyInfo2(encoding.getKeyInfo().ksURL,
				encoding.getAlgParams(), encoding.getExtId(),
				encoding.isDefaultParams());
		encoding.setKeyProtection(keyBase);
		return keyBase;
	}

	@Override
	public void save() throws IOException {
		CardSession.findSession(storeUrl).initializeCard();

	}

	@Override
	public boolean isLoaded() {
		// Reports true even before load or loadProtected has run.
		return true;
	}
	
	public boolean isByteSupported(byte mode) throws IOException {
		return CardSession.findSession(storeUrl).checkStatus(mode);
	}
}
