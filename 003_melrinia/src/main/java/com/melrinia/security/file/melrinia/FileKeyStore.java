/*
 * Holds a set of private keys by alias, each encrypted under a key hashed from its key id and a
 * password, and reads and writes them as one password-protected file. open checks the first bytes
 * to pick one of four layouts and removes the outer layer: nothing for the line-based text layout,
 * a whole-file OFB cipher for the two binary layouts, and KeyStoreFormat for the current one. It
 * then parses the rest into entries and keeps the layout in formatVersion. decrypt uses
 * formatVersion and each entry's own version to choose how to undo the per-key layer. save writes
 * either the current layout or the one open reports as FORMAT_BINARY_206.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.XmlElement;

import com.melrinia.security.file.FileStorageException;
import com.melrinia.security.gepard.Cipher;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class FileKeyStore {
    
    /**
     * Maps each alias String to its KeyContainer; putting a key under an alias that is already
     * present replaces the old entry.
     */
    private final Hashtable entries;

    /**
     * IV given to every OFB cipher built here, for the whole-file layer and for single keys alike.
     */
    private static final byte[] DEFAULT_IV = {90, 90, 90, 90, 90, 90, 90, 90};

    /**
     * Layout the store was read from, or FORMAT_CURRENT for a new store; decrypt and save both
     * branch on it.
     */
    private int formatVersion;
        
    /**
     * Layout codes; decrypt also compares each entry's own version with the 201 and 206 values.
     */
    static final int FORMAT_TEXT         = 11;
    static final int FORMAT_BINARY_201   = 201;
    static final int FORMAT_BINARY_206   = 206;
    static final int FORMAT_CURRENT      = 2019;



    public FileKeyStore() {
        this.entries = new Hashtable();
        formatVersion = FORMAT_CURRENT;
    }



    public int getFormatVersion() {
        return this.formatVersion;
    }



    /**
     * A null stream or password yields an empty store instead of an error. A read failure, or a
     * current-format probe that canOpen rejects, raises FileStorageException(301).
     */
    static FileKeyStore open(final InputStream stream, final byte[] password) {
        if (stream == null || password == null)
            return new FileKeyStore();
	    int version;
	    // The pushback room of 108 bytes equals the size of the current-format probe below, so the
	    // whole probe can be pushed back.
	    PushbackInputStream is = new PushbackInputStream(stream, 108);
	    byte buf[] = new byte[8];
	    try {
		    // A single read may return fewer bytes, hence the loop; at end of stream the unfilled
		    // bytes stay zero and the tests below see zeros.
		    for(int i = 0; i < buf.length; ){
				    int n = is.read(buf, i, buf.length - i);
				    if(n < 0) break;
				    i += n;
		    }
		    // the format is recognised by the first eight bytes
		    if (buf[0] == '1' 
		    		&& buf[1] == '1' 
		    		&& (buf[2] == '\r' || buf[2] == '\n')
		    		&& (buf[3] == '\n' || Character.isDigit((char)buf[3]))
		    		&& Character.isDigit((char)buf[4])
		    		&& Character.isDigit((char)buf[5])
		    		&& Character.isDigit((char)buf[6])
		    		&& Character.isDigit((char)buf[7])
		    		) {
		    	// The eight bytes are pushed back so readLegacyStore reads them as the start of
		    	// its first line, which it skips.
		    	version = FORMAT_TEXT;
		        is.unread(buf);
		    } else if (buf[0] == 'i' 
		    		&& buf[1] == '|' 
		    		&& buf[2] == 0x0b
		    		&& (buf[3] & 0xff) == 0x88
				    && (buf[4] & 0xff) == 0xd3 
				    && buf[5] == 0x2d 
				    && buf[6] == 0x64 
				    && (buf[7] &0xff) == 0x9a
		    		) {
		    	version = FORMAT_BINARY_201;
		        // For this layout the header is pushed back, so the whole-file cipher runs over it
		        // together with the body.
		        is.unread(buf); 
		    } else if	(buf[0] == 0x69 
				    && buf[1] == 'B' 
				    && buf[2] == 'K' 
					&& buf[3] == 0x53
				    && buf[4] == 0x02
				    && buf[5] == 0x00
				    && buf[6] == 0x06
				    && buf[7] == 0x00
		    		) {     		
		    	// Here the header is not pushed back, so only the bytes after it are decrypted;
		    	// save writes these same eight bytes.
		    	version = FORMAT_BINARY_206;
		    } else { 
		    	// Anything else must be the current layout. Up to 108 bytes are read and checked
		    	// by KeyStoreFormat.canOpen against the password, then pushed back for readBody.
		    	version = FORMAT_CURRENT;
		    	byte reedMF0[] = new byte[108];
    			System.arraycopy(buf, 0, reedMF0, 0, buf.length);
    			for(int i = buf.length; i < reedMF0.length;) {
    				int n = is.read(reedMF0, i, reedMF0.length - i);
    				if(n < 0) break;
    				i += n;
    			}
    				if (KeyStoreFormat.canOpen(reedMF0, password)) {
    					is.unread(reedMF0);
    				}else {
    					throw new FileStorageException(301);
    				}
		    }
		    
		    
		    // Collects the rest of the stream, including any pushed-back bytes, into keysBytes.
		    byte[] buffer = new byte[1024];
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		    int n = 0;
		    while ((n = is.read(buffer)) >= 0)
			    baos.write(buffer, 0, n);
		    byte[] keysBytes = baos.toByteArray();
		    if (version == FORMAT_CURRENT) {
			    keysBytes = KeyStoreFormat.readBody(keysBytes, password);
		    } else if (version != FORMAT_TEXT) {
			    // Whole-file key: keyId is null, so only the password is hashed; the cipher then
			    // decrypts the array in place.
			    byte[] key = deriveKey(null, password);
			    Cipher cipher = version == FORMAT_BINARY_206 ? createOfbCipher(key) : createOfb18Cipher(key);
			    cipher.crypt(keysBytes, 0, keysBytes, 0, keysBytes.length);
		    }
		    BufferedReader reader = null;
		    // Only the 206 and current bodies are decoded as UTF-8; the text and 201 bodies use
		    // the platform default charset.
		    if(version == FORMAT_BINARY_206 || version == FORMAT_CURRENT)
			    reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(keysBytes), "UTF8"));
		    else
			    reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(keysBytes)));
		    FileKeyStore keystore;
		    if (version == FORMAT_TEXT) {
			    keystore = readLegacyStore(reader);
		    }   else {
			    keystore = readStore(reader);
		    }
		    keystore.formatVersion = version;
		    return keystore;
        }
        catch (IOException e) {
            e.printStackTrace();
            throw new FileStorageException(301);
        }
    }

    
    
    
    /**
     * Convenience overloads, each filling in null for chain, notBefore or cipher params in turn
     * until the full addKey is reached.
     */
    public void addKey(KeyInfo ki, byte[] plainKeyData,
            SignParamsSpec param, byte[] password) {
        this.addKey(ki, plainKeyData, param, password, null);
    }

    public void addKey(KeyInfo ki, byte[] plainKeyData, 
    		SignParamsSpec param, byte[] password, Vector chain) {
    	addKey(ki, plainKeyData, param, password, (Date) null, chain);
	}

    public void addKey(KeyInfo ki, byte[] plainKeyData, 
    		SignParamsSpec param, byte[] password, Date notBefore, Vector chain) {
    	addKey(ki, plainKeyData, param, null, password, notBefore, chain);
	}

    /**
     * Validates the input, copies ki so later changes by the caller do not reach the store, and
     * stores plainKeyData encrypted. A keyId of -1, the KeyInfo default, counts as missing.
     */
    public void addKey(KeyInfo ki, byte[] plainKeyData, 
    		SignParamsSpec param, CipherParam cp, byte[] password, Date notBefore, Vector chain) {
    	if (ki == null)
            throw new NullPointerException("key info");
        if (ki.systemName == null)
            throw new NullPointerException("system name");
        if (ki.keyId == -1L)
            throw new NullPointerException("key id");
        if (ki.keyAlias == null)
            throw new NullPointerException("key alias");
        ki = ki.copy();
        if (plainKeyData == null)
            throw new NullPointerException("plain key");
        if (param == null)
            throw new NullPointerException("sign param");

        // Example: keyId 42 and password "pw" hash the characters "42pw"; decrypt's
        // FORMAT_BINARY_206 branch derives the same key and applies the same cipher.
        byte[] key = deriveKey(new Long(ki.keyId).toString(), password);

        Cipher cipher = createOfbCipher(key);
        byte[] encodedKeyData = cipher.crypt(plainKeyData);
        KeyContainer keyData = new KeyContainer(ki, encodedKeyData, param, cp, chain);
        
        // A null notBefore leaves KeyContainer's own creation date in place.
        if (notBefore != null)
            keyData.setCreated(notBefore);

        this.entries.put(ki.keyAlias, keyData);
	}

    /**
     * Replaces the certificate list of an existing alias; getEntry throws IllegalArgumentException
     * for an unknown alias.
     */
    void setAttributes(final String alias, final Vector param) {
        KeyContainer entry = this.getEntry(alias);
        entry.setCertificates(param);
        this.entries.put(alias, entry);
    }


	public Vector getChain(String alias) {
		return this.getEntry(alias).getCertificates();
	}


    /**
     * Because && binds tighter than ||, the first test reads: a text-layout store, or an entry of
     * version 201 with DEFAULT_2 sign params. In a non-text store, an entry whose version is
     * neither 201 nor 206 ends in a RuntimeException whose message is the store version, a dot,
     * and the entry version.
     */
    public byte[] decrypt(final String alias, final byte[] password) {
        KeyContainer entry = this.getEntry(alias);
        KeyInfo ki = entry.getMetadata();
        byte[] encodedKey = entry.getEncodedKey();
        byte[] plainKey;
        final int ver = entry.getVersion();
        if (this.formatVersion == FORMAT_TEXT 
        		|| ver == FORMAT_BINARY_201
                && entry.getSignParams().equals(SignParam.DEFAULT_2)) {
            String s = new Long(ki.keyId).toString();
            // Only this path hashes with the Digest18 engine and undoes the key with
            // GostCipherEngine rather than an OFB cipher.
            byte[] key = deriveDigest18Key(s, password);

            GostCipherEngine gost = new GostCipherEngine(this);
            gost.setKey(key);

            plainKey = gost.process(encodedKey);
        } else if (ver == FORMAT_BINARY_201) {
            byte[] key = deriveKey(new Long(ki.keyId).toString(), password);
            Cipher cipher = createOfb18Cipher(key);
            plainKey = cipher.crypt(encodedKey);
        } else if (ver == FORMAT_BINARY_206) {
            byte[] key = deriveKey(
            		new Long(ki.keyId).toString(), password);
            Cipher cipher = createOfbCipher(key);
            plainKey = cipher.crypt(encodedKey);
        } else {
        	throw new RuntimeException(this.formatVersion+"."+ver);
        }
        return plainKey;
    }



    public KeyInfo getKeyInfo(final String alias) {
        KeyContainer entry = this.getEntry(alias);
        // Returns a copy, so callers cannot change the stored metadata.
        return entry.getMetadata().copy();
    }

    public SignParamsSpec getSignParams(final String alias) {
        return this.getEntry(alias).getSignParams();
    }

    public CipherParam getCipherParams(final String alias) {
	    return this.getEntry(alias).getCipherParams();
	} 


    public Enumeration getAliases() {
        return this.entries.keys();
    }

    /**
     * Gives one boxed key id per entry, in the Hashtable's enumeration order, which is not
     * guaranteed.
     */
    public Vector getKeyIds() {
        Vector res = new Vector();

        Enumeration e = this.entries.elements();
        while (e.hasMoreElements()) {
            KeyContainer entry = (KeyContainer) e.nextElement();
            Long id = entry.getMetadata().keyId;
            res.addElement(id);
        }

        return res;
    }

    public int getKeyCount() {
        return this.entries.size();
    }

    public boolean containsAlias(String alias) {
        return this.entries.containsKey(alias);
    }

    public void removeAlias(String alias) {
        this.entries.remove(alias);
    }

    /**
     * Wipes each entry's encoded key bytes before the entries are dropped.
     */
    void clear() {
        Enumeration e = this.entries.keys();
        while (e.hasMoreElements()) {
            KeyContainer item = (KeyContainer) this.entries.get(e.nextElement());
            item.wipeEncodedKey();
        }
        this.entries.clear();
    }

    /**
     * Serialises every entry into a KeyStore XML document tagged Version 2.06, encoded as UTF-8 in
     * memory.
     */
    public void save(final OutputStream os, final byte[] password)
            throws IOException {
    	final XmlElement document = new XmlElement(true);
    	document.setName("KeyStore");
    	document.setAttribute("Version", "2.06");

		Enumeration e = this.entries.elements();
		while (e.hasMoreElements()) {
			final KeyContainer keyEntry = (KeyContainer) e.nextElement();
			document.addChild(keyEntry.toXmlElement());
		}
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final OutputStreamWriter writer = new OutputStreamWriter(baos, "UTF8");
		document.write(writer);

		// Closing the writer flushes its buffered characters into baos; reading baos before this
		// could miss data.
		writer.close();
        
        // A store read from any older layout is written back in the 206 layout: the header in
        // plain bytes, then the body under the password-only OFB key.
        if (this.formatVersion != FORMAT_CURRENT) {
            os.write('i');
            os.write('B');
            os.write('K');
            os.write('S');
            os.write(2);
            os.write(0);
            os.write(6);
            os.write(0);
            byte[] key = deriveKey(null, password);
            Cipher cipher = createOfbCipher(key);
            byte[] encryptedData = cipher.crypt(baos.toByteArray());
            os.write(encryptedData);
        } else {
            KeyStoreFormat.write(os, baos.toByteArray(), password);
        }
        os.flush();
	}

    private static byte[] deriveKey(final String keyId, final byte[] password) {
        return hashKeyMaterial(keyId, password, CryptoFactory.getInstance().getDigestEngine());
    }

    /**
     * Same as deriveKey but with the Digest18 engine.
     */
    private static byte[] deriveDigest18Key(final String keyId, final byte[] password) {
		return hashKeyMaterial(keyId, password, CryptoFactory.getInstance().getDigest18());
    }
    private static Cipher createOfbCipher(final byte[] key) {
	    Cipher cOfb = CryptoFactory.getInstance().getCipherOFB();
        cOfb.init(0, key, DEFAULT_IV);
        return cOfb;
    }

    private static Cipher createOfb18Cipher(final byte[] key) {
        Cipher cOfb = CryptoFactory.getInstance().getCipherOFB18();
        cOfb.init(0, key, DEFAULT_IV);
        return cOfb;
    }

    /**
     * Hashes the keyId characters followed by the password characters; a null keyId or password
     * adds nothing. Example: keyId "7" and password "ab" digest "7ab" after
     * CodecUtils.charsToBytes. The password bytes become characters through the platform default
     * charset.
     */
    static byte[] hashKeyMaterial(final String keyId, final byte[] password,
            final Digest digest) {

        char[] first = keyId == null ? new char[0] : keyId.toCharArray();
        char[] k2 = password == null ? new char[0] : new String(password)
                .toCharArray();
        char[] second = new char[first.length + k2.length];

        int i = 0;
        final int first_len = first.length;
        int j;
        for (j = 0; j < first_len; j++, i++) {
            second[i] = first[j];
        }
        i = 0;
        final int count = k2.length;
        for (j = 0; j < count; j++, i++) {
            second[i + first.length] = k2[j];
        }

        byte[] iv = new byte[32];
        digest.init(iv);
        digest.update(CodecUtils.charsToBytes(second));
        return digest.doFinal();
    }
 
    /**
     * Turns each child of the root element into an entry keyed by its alias. A later child with
     * the same alias replaces an earlier one, and a ParseException becomes
     * FileStorageException(303).
     */
    private static FileKeyStore readStore(BufferedReader reader) throws IOException {
    	XmlElement doc = new XmlElement(true);
    	doc.read(reader);
    	
        FileKeyStore store = new FileKeyStore();
    	
        KeyContainer entry;
        for (Enumeration e = doc.children(); e.hasMoreElements();) {
            try {
				entry = KeyContainer.fromXmlElement((XmlElement) e.nextElement());
			} catch (ParseException x) {
				x.printStackTrace();
				throw new FileStorageException(303);
			}
            KeyInfo ki = entry.getMetadata();
            store.entries.put(ki.keyAlias, entry);
        }

        return store;
    }


    
    /**
     * Reads the single key of a text-layout file: the second line is the decimal key id, the third
     * the alias (also used as system name), the fourth the key in hex, and four more lines are
     * read and ignored. A non-numeric id throws NumberFormatException.
     */
    private static FileKeyStore readLegacyStore(BufferedReader reader) throws IOException {
        // the first line is not used
        reader.readLine();
        final Long keyId = Long.parseLong(reader.readLine());
        final String keyAlias = reader.readLine();
        final String encodedKey = reader.readLine();
        reader.readLine();
        reader.readLine();
        reader.readLine();
        reader.readLine();

        KeyInfo ki = new KeyInfo();
        ki.systemName = keyAlias;
        ki.keyId = keyId;
        ki.keyAlias = keyAlias;

        byte[] encodedKeyData = CodecUtils.fromHexString(encodedKey);
        // Legacy keys always get DEFAULT_2 sign params, which later sends them to the first branch
        // of decrypt.
        KeyContainer data = new KeyContainer(ki, encodedKeyData, SignParam.DEFAULT_2, null);

        FileKeyStore store = new FileKeyStore();
        store.entries.put(ki.keyAlias, data);
        return store;
    }




    /**
     * Lookup used by every alias-based accessor; an unknown alias throws IllegalArgumentException
     * instead of returning null.
     */
    private KeyContainer getEntry(String alias) {
        KeyContainer entry = (KeyContainer) this.entries.get(alias);
        if (entry == null) {
            throw new IllegalArgumentException("No key alias: " + alias);
        }
        return entry;
    }

}
