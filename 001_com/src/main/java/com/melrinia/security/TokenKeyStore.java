/*
 * Presents a hardware token as a keystore and talks to it through the MultiSoftToolkit instance
 * registered for the keystore URL. load reads two XML info files, primary then secondary, and then
 * per-key binary records into keyEntries, keyed by alias. store writes the same three sets back in
 * a single writeKeysInfo call. Entries flagged as loaded travel only as binary records and the
 * rest only as XML, split by their secondary flag. Key operations such as select, delete and
 * password change reach the token through each entry's external id.
 */
package com.melrinia.security;

import com.melrinia.security.scard.MultiSoftGOST3410ECPrivateKey;
import com.melrinia.security.scard.MultiSoftToolkit;
import com.melrinia.security.util.Utils;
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

final class TokenKeyStore extends KeyStore
{
	@Override
	public final void create(URL ksURL) throws IOException
	{
		try
		{
			this.url = ksURL;
			MultiSoftToolkit.initInstance(ksURL).initToken();
		}
		catch (RuntimeException e)
		{
			// Toolkit RuntimeExceptions are rethrown as IOException carrying only the message.
			throw new IOException(e.getMessage());
		}
	}
	
	

	@Override
	public final void load(URL ksURL, char[] keystorePass)
			throws IOException, ParseException {

		this.url = ksURL;
		MultiSoftToolkit multiSoftToolkit=MultiSoftToolkit.initInstance(ksURL);
		boolean isTrustSignSupported=multiSoftToolkit.isTrustScreen();
		// initInstance binds the toolkit to this URL; a token that is not initialized is reported
		// as a ParseException at offset 0.
		if(!multiSoftToolkit.isInitialized()) throw new ParseException("Not initialized.",0);
		
		// The token contents are read with the password only while no global info file is held, so
		// later loads skip this step while the file is present.
		if(multiSoftToolkit.getGlobalInfoFile()==null)
		multiSoftToolkit.loadTokenContents(keystorePass);
		
		byte[] hwDeviceSerial = Utils.hexToBytes(multiSoftToolkit.getTokenName());
		byte[] xml = multiSoftToolkit.getGlobalInfoFile();
		// keyEntries is cleared only when the primary file has content, and the secondary file is
		// read only then, so its aliases can be compared against the primary ones.
		if (xml.length > 0)
		{
			keyEntries.clear();
			loadKeysFromXml(multiSoftToolkit,ksURL, hwDeviceSerial, xml, false);
			byte[] xml2 = multiSoftToolkit.getSecondGlobalInfoFile();
			if (xml2.length > 0)
				loadKeysFromXml(multiSoftToolkit,ksURL, hwDeviceSerial, xml2, true);
		}
		
		 // Binary records are read last and created as secondary and loaded, so each put replaces
		 // any XML entry with the same alias; only these entries get isTrustSignSupported set.
		 List<byte[]> keys = multiSoftToolkit.getKeysLocalInfo();
		 if (keys.size() > 0)
		 {
			 for (int i = 0; i < keys.size(); i++)
			 {
				 TokenKeyEntry keyEntry = new TokenKeyEntry(multiSoftToolkit, true, (byte) 1);
				 keyEntry.fromBytes((byte[]) keys.get(i));
				 keyEntry.getKeyInfo().hwDeviceSerial = hwDeviceSerial;
				 keyEntry.getKeyInfo().ksURL = ksURL;
				 keyEntry.getKeyInfo().isTrustSignSupported = isTrustSignSupported;
				 keyEntries.put(keyEntry.getKeyInfo().key_alias, keyEntry);
			 }
		 }
	}
	
	/**
	 * Parses one info file whose root children are each one key entry, and creates every entry
	 * unloaded with the given secondary flag.
	 */
	private void loadKeysFromXml(MultiSoftToolkit multiSoftToolkit,URL ksURL, byte[] hwDeviceSerial, byte[] xml, boolean secondary)
			throws IOException, ParseException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(xml), "UTF8"));
		try
		{
			XmlElement xmlTmp = XmlElement.read(reader);

			Enumeration entries = xmlTmp.enumerateChildren();
			while (entries.hasMoreElements())
			{
				XmlElement entry = (XmlElement) entries.nextElement();
				TokenKeyEntry keyEntry = new TokenKeyEntry(multiSoftToolkit,secondary, (byte) 0);
				keyEntry.fromXml(entry);
				keyEntry.getKeyInfo().hwDeviceSerial = hwDeviceSerial;
				keyEntry.getKeyInfo().ksURL = ksURL;
				// When a secondary alias already exists, both entries are renamed with their own
				// creation dates in the " (dd.MM.yyyy)" form. If both dates fall on the same day
				// the new aliases match, and the put below replaces the renamed primary entry.
				if (secondary && this.keyEntries.containsKey(keyEntry.getKeyInfo().key_alias))
				{
					TokenKeyEntry conflictEntry = (TokenKeyEntry) this.keyEntries
							.remove(keyEntry.getKeyInfo().key_alias);
					SimpleDateFormat f = new SimpleDateFormat(" (dd.MM.yyyy)");
					conflictEntry.getKeyInfo().key_alias = (conflictEntry.getKeyInfo().key_alias + f
							.format(conflictEntry.created));
					keyEntries.put(conflictEntry.getKeyInfo().key_alias, conflictEntry);
					keyEntry.getKeyInfo().key_alias = (keyEntry.getKeyInfo().key_alias + f
							.format(keyEntry.created));
				}
				this.keyEntries.put(keyEntry.getKeyInfo().key_alias, keyEntry);
			}
		}
		finally
		{
			reader.close();
		}
	}
	
	final String getChipType2()
	{
		return MultiSoftToolkit.getInstance(url).getChipType();
	}
	
	final String getPackageName()
	{
		return MultiSoftToolkit.getInstance(url).getPackage();
	}
	
	

	@Override
	public final void store(URL ksURL, char[] keystorePass) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		writeKeyStoreXml(stream, false);
		byte[] xml = stream.toByteArray();
		// writeKeyStoreXml closes its writer and so the stream, but closing a
		// ByteArrayOutputStream has no effect, so reset lets the same buffer hold the secondary
		// document.
		stream.reset();
		writeKeyStoreXml(stream, true);
		byte[] xml2 = stream.toByteArray();

		List<byte[]> keys = new ArrayList<byte[]>();
		Enumeration entries = this.keyEntries.elements();
		while (entries.hasMoreElements())
		{
			TokenKeyEntry keyEntry = (TokenKeyEntry) entries.nextElement();
			// Only loaded entries become binary records; writeKeyStoreXml skips exactly these, so
			// each entry is stored in one form.
			if(keyEntry.isLoaded())
			{
				byte[] kbuff = keyEntry.toBytes();
				// Prepends the external id as one byte to give the layout TokenKeyEntry.fromBytes
				// reads back; the id keeps only its low byte.
				byte[] buff = new byte[kbuff.length + 1];
				buff[0] = (byte)keyEntry.getExternalId();
				System.arraycopy(kbuff, 0, buff, 1, kbuff.length);
				keys.add(buff);
			}
			
		}
		MultiSoftToolkit token=MultiSoftToolkit.getInstance(ksURL);
		token.writeKeysInfo(xml, xml2, keys);
	}
	
	@Override
	public final void setUserPin(URL ksURL,char[] pin)
	{
		MultiSoftToolkit levelAccess=MultiSoftToolkit.getInstance(ksURL);
		levelAccess.changeUserPin(pin);
	}
	
	/**
	 * Writes one KeyStore document holding the unloaded entries whose secondary flag matches; with
	 * no such entries it still writes the root element with its Version attribute.
	 */
	private void writeKeyStoreXml(OutputStream out, boolean secondary) throws IOException
	{
		XmlElement keystore = new XmlElement(true);
		keystore.setName("KeyStore");
		keystore.setAttribute("Version", "2.013");
		Enumeration entries = this.keyEntries.elements();
		while (entries.hasMoreElements())
		{
			TokenKeyEntry keyEntry = (TokenKeyEntry) entries.nextElement();
			if(keyEntry.isLoaded()) continue;
			if (keyEntry.isSecondary() == secondary)
			{
				keystore.addChild(keyEntry.toXml());
			}
		}
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF8");
		try
		{
			keystore.write(writer);
		}
		finally
		{
			writer.close();
		}
		out.flush();
	}
	
	@Override
	public final void changeKeyPass(String alias, char[] pin)
	{
		// The entry is looked up by alias; an unknown alias yields null and fails with
		// NullPointerException at getExternalId.
		TokenKeyEntry keyEnty=(TokenKeyEntry)this.keyEntries.get(alias);
		int keyNumber=keyEnty.getExternalId();
		MultiSoftToolkit levelAccess=MultiSoftToolkit.getInstance(url);
		levelAccess.changeKeyPass(keyNumber,pin);
	}
	
	@Override
	public final void setKey(KeyInfo keyInfo, PrivateKey key, char[] password)
	{
		try
		{
			// These checks throw inside the try, so callers see them wrapped in RuntimeException
			// like every other failure in this method.
			if ((keyInfo == null))
			{
				throw new NullPointerException("key info");
			}
			if ((keyInfo.system_name == null))
			{
				throw new NullPointerException("system name");
			}
			if ((keyInfo.key_id == null))
			{
				throw new NullPointerException("key id");
			}
			if ((keyInfo.key_alias == null))
			{
				throw new NullPointerException("key alias");
			}

			KeyInfo info = keyInfo.copy();
			KeyEntry oldEntry = (KeyEntry) this.keyEntries.get(keyInfo.key_alias);
			// key must be a MultiSoftGOST3410ECPrivateKey; its external id and URL, not keyInfo,
			// choose the token and the slot.
			int externalId = ((MultiSoftGOST3410ECPrivateKey)key).getExternalId();
			URL ksUrl=((MultiSoftGOST3410ECPrivateKey)key).getKsURL();
			MultiSoftToolkit multiSoftToolkit=MultiSoftToolkit.getInstance(ksUrl);
			// The same alias with a different key id means a replaced key, so the old token key is
			// deleted first; the same key id keeps it.
			if ((oldEntry != null) && (!keyInfo.key_id.equals(oldEntry.getKeyInfo().key_id)))
			{
				multiSoftToolkit.deleteKey(((TokenKeyEntry) oldEntry).getExternalId());
			}
			multiSoftToolkit.changeKeyPass(externalId,password);
			info.isTrustSignSupported = multiSoftToolkit.isTrustScreen();
			// The entry is built loaded, with the key's isParamsOptional as its secondary flag, so
			// store saves it as a binary record.
			TokenKeyEntry keyEntry = new TokenKeyEntry(multiSoftToolkit,info, new CryptoConfig(CryptoFactory.CryptoType.STANDARD), externalId,key.getAlgParams(),((MultiSoftGOST3410ECPrivateKey)key).isParamsOptional(), (byte) 1);
			this.keyEntries.put(info.key_alias, keyEntry);
			// This record has no leading external id; writeKeyInfoFile receives the id as a
			// separate argument.
			byte[] kbuff = keyEntry.toBytes();
			multiSoftToolkit.writeKeyInfoFile(externalId, kbuff);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public final boolean isKeySelected(String alias)
	{
		TokenKeyEntry keyEntry = (TokenKeyEntry)getKeyEntry(alias);
		MultiSoftToolkit toolkit=MultiSoftToolkit.getInstance(keyEntry.keyInfo.ksURL);
		return toolkit.isKeySelected(keyEntry.getExternalId());
	}
	
	@Override
	public final PrivateKey getKey(String alias, char[] password)
	{
		TokenKeyEntry keyEntry = (TokenKeyEntry)getKeyEntry(alias);
		MultiSoftToolkit toolkit=MultiSoftToolkit.getInstance(keyEntry.keyInfo.ksURL);
		// selectKey with the password runs before the key object is made. The returned key holds
		// only the URL, parameters, external id and secondary flag, and it is cached on the entry.
		toolkit.selectKey(keyEntry.getExternalId(), password);
		MultiSoftGOST3410ECPrivateKey key = new MultiSoftGOST3410ECPrivateKey(keyEntry.keyInfo.ksURL, keyEntry.getAlgParams(),keyEntry.getExternalId(), keyEntry.isSecondary());
		keyEntry.setPrivateKey(key);
		return key;
	}
	
	@Override
	protected final void addKeyEntry(KeyEntry keyEntry) 
	{
		// Entries cannot be copied in from another keystore, and every call throws.
		throw new IllegalArgumentException("add new record from another token not supported");
	}
	
	@Override
	public final void deleteKey(String alias)
	{
		TokenKeyEntry keyEntry = (TokenKeyEntry)this.keyEntries.get(alias);
		int externalId = keyEntry.getExternalId();
		MultiSoftToolkit multiSoftToolkit=MultiSoftToolkit.getInstance(keyEntry.keyInfo.ksURL);
		// The token key is deleted before the base class drops the alias, so a toolkit call that
		// throws leaves the entry in place.
		multiSoftToolkit.deleteKey(externalId);
		super.deleteKey(alias);
	}
	
	@Override
	public final boolean checkKeystoreExists()
	{
		// Returns true without contacting the token.
		return true;
	}
	
	@Override
	public final void createCryptoProContainer() throws IOException
	{
		MultiSoftToolkit.getInstance(url).createCryptoProContainer();
	}

	public final boolean setTrustSignFontSize(byte fontSize) throws IOException {
		MultiSoftToolkit toolkit=MultiSoftToolkit.getInstance(url);
		return toolkit.setTrustSignDeviceFontSize(fontSize);
	}
}
