/*
 * Keeps settings in a Properties map that load reads from, and save writes to, an encrypted file
 * in the user's home directory. Keys are a setting name with optional suffixes for login, bank and
 * machine id. getValue searches from the most specific key combination down to the plain name,
 * while setValue and put write different combinations. The file is encrypted with a cipher keyed
 * by a hash of the operating system user name, and loading makes sure the SWT entry holds a
 * 64-character value.
 */
package com.melrinia.ui;

import com.melrinia.security.SecurityGuard;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.GostCipherMode;
import com.melrinia.security.gost.GostHash;
import com.melrinia.util.CodecUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.Properties;

public class SettingsStore {

    private static final String AT_PREFIX = "@";
    private static final String SETTINGS_DIR_NAME = ".iBank2";
    // salt mixed into the key derived from the user name
    private static final byte[] KEY_SALT = new byte[32];

    private File storeFile;
    private String machineId = "";
    private String userName = System.getProperty("user.name");
    private String userHome = System.getProperty("user.home");
    private String userSuffix;
    private String branchSuffix;
    private Properties props;

    public SettingsStore( String login, String bankId ) {
        userSuffix = toSuffix(login);
        branchSuffix = toSuffix(bankId);
        storeFile = new File(userHome + File.separator + SETTINGS_DIR_NAME);
        props = new Properties();
    }

    private String toSuffix(String s) {
        return s == null || s.length() == 0 ? "" : AT_PREFIX + s.toLowerCase();
    }

    /**
     * Reads the whole file into memory before decrypting it. Any failure is printed and leaves
     * props as they were, which is empty right after construction; if there is no file, nothing
     * changes.
     */
    public void load() {
        if(storeFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(storeFile);
                try {
                    final int BUF_LEN = 1024;
                    byte[] usageBuf = new byte[BUF_LEN];
                    int len;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(BUF_LEN);
                    while((len = fis.read(usageBuf)) >= 0) baos.write(usageBuf, 0, len);
                    props = decrypt(baos.toByteArray());
                } finally {
                    fis.close();
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Locking on storeFile only serializes saves that go through this instance's File object.
     * setLength after the write cuts off whatever remained of a longer earlier file.
     */
    public void save() {
        synchronized(storeFile) {
            try {
                RandomAccessFile raf = new RandomAccessFile(storeFile, "rw");
                try {
                    byte[] array = encrypt(props);
                    raf.write(array);
                    raf.setLength(array.length);
                } finally {
                    raf.close();
                }
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }
    }

    public void clearAll() {
        props.clear();
        storeFile.delete();
    }

    public Properties copyProperties() {
        Properties copy = new Properties();
        copy.putAll(props);
        return copy;
    }

    /**
     * machineId starts empty, so until this runs the most specific key in getValue and setValue is
     * the same as name plus user plus bank; the id is appended with no separator.
     */
    public void initMachineId() {
        machineId = SecurityGuard.getInstance().getMachineId();
    }

    /**
     * With name "theme", the order is theme@ops@b1 plus the machine id, then theme@ops@b1,
     * theme@ops, theme@b1 and theme; the first key present wins, and null means none was found.
     */
    public String getValue(String name) {
        String value = props.getProperty(name + userSuffix + branchSuffix + machineId);
        if (value == null)
            value = props.getProperty(name + userSuffix + branchSuffix);
        if (value == null)
            value = props.getProperty(name + userSuffix);
        if (value == null)
            value = props.getProperty(name + branchSuffix);
        if (value == null)
            value = props.getProperty(name);
        return value;
    }

    /**
     * Only the most specific key is written, and a null or whitespace-only value removes it, which
     * lets getValue fall back to the broader keys.
     */
    public void setValue(String name, String value) {
        if (value != null && value.trim().length() > 0)
            props.setProperty(name + userSuffix + branchSuffix + machineId, value);
        else
            props.remove(name + userSuffix + branchSuffix + machineId);
    }

    public void put(String name, String value) {
        put(name, value, false);
    }

    /**
     * Writes the user, bank and user+bank keys but not the machine-specific one, so a value set
     * earlier by setValue still wins in getValue; with exacly set, only the bare name is written.
     */
    public void put(String name, String value, boolean exacly) {
        if (exacly) {
            props.setProperty(name, value);
        } else {
            props.setProperty(name + userSuffix, value);
            props.setProperty(name + branchSuffix, value);
            props.setProperty(name + userSuffix + branchSuffix, value);
        }
    }

    /**
     * The key depends on the operating system user name, encoded with the platform default
     * charset, so a file saved under one user name decrypts to different bytes under another.
     */
    private byte[] deriveKey() {
        GostHash hash = CryptoFactory.getInstance().getDigestEngine();
        hash.init(new byte[32]);
        hash.update(userName.getBytes());
        hash.update(KEY_SALT);
        return hash.doFinal();
    }

    private byte[] encrypt(Properties props) {
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB();
        cipher.init(0, deriveKey(), new byte[8]);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Properties.save writes the entries as text, and the OFB cipher then transforms that text
        // into the bytes that save stores.
        props.save(baos, null);
        return cipher.transform(baos.toByteArray());
    }

    private Properties decrypt(byte[] array) throws IOException {
        GostCipherMode cipher = CryptoFactory.getInstance().getCipherOFB();
        // Uses mode 1, against encrypt's 0, with the same key and initial vector, so the bytes
        // written by encrypt transform back into the Properties text.
        cipher.init(1, deriveKey(), new byte[8]);
        array = cipher.transform(array);
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        Properties props = new Properties();
        props.load(bais);
        String keyStr = props.getProperty("SWT");
        // A missing SWT entry, or one that isn't 64 characters long, is replaced by 32 fresh
        // random bytes turned into lower-case text by CodecUtils.bytesToHex; this check runs only
        // when a file is loaded.
        if (keyStr == null || keyStr.length() != 64) {
            SecureRandom rand = new SecureRandom();
            byte[] key = new byte[32];
            rand.nextBytes(key);
            props.setProperty("SWT", CodecUtils.bytesToHex(key).toLowerCase());
        }
        return props;
    }

}
