/*
 * Key store backed by a hardware token, reached through the toolkit instance bound to a URL.
 * loadFromWithPassword reads the token's two XML info files and its per-key binary records into
 * the alias-to-GostKeyData map, and fails unless the toolkit reports itself initialized.
 * loadKeyStore writes the map back the same way: entries not marked loaded go to the XML file
 * chosen by their test-params flag, and loaded entries go out as binary records prefixed with
 * their external id. Opening, deleting and re-passwording keys act on the token through each
 * entry's external id.
 */
package com.melrinia.security;

import com.melrinia.ui.ParamCodec;
import com.melrinia.util.XmlElement;
import com.melrinia.security.provider.CryptoProviderType;
import com.melrinia.security.scard.MultiSoftGOST3410ECPrivateKey;
import com.melrinia.security.scard.MultiSoftToolkit;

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

final class TokenKeyStore extends KeyStoreBase {
    @Override
    public final void loadFrom(URL url) throws IOException {
        try {
            this.location = url;
            MultiSoftToolkit.initInstance(url).initToken();
        } catch (RuntimeException e) {
            // Only the message is kept, so the type and stack trace of the runtime exception are
            // lost.
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public final void loadFromWithPassword(URL url, char[] password) throws IOException, ParseException {
        this.location = url;
        MultiSoftToolkit toolkit = MultiSoftToolkit.initInstance(url);
        boolean trustScreen = toolkit.isTrustScreen();
        if (!toolkit.isInitialized()) {
            throw new ParseException("Not initialized.", 0);
        } else {
            // The token contents are read with the password only while the first info file is not
            // yet loaded; later calls reuse what the toolkit holds.
            if (toolkit.getGlobalInfoFile() == null) {
                toolkit.loadTokenContents(password);
            }

            byte[] serial = ParamCodec.fromHexString(toolkit.getTokenName());
            byte[] globalInfoFile = toolkit.getGlobalInfoFile();
            byte[] infoBytes;
            if (globalInfoFile.length > 0) {
                // Old entries are cleared only when the first info file is non-empty, and the
                // second file is parsed only in that case.
                this.entries.clear();
                this.loadKeyInfo(toolkit, url, serial, globalInfoFile, false);
                infoBytes = toolkit.getSecondGlobalInfoFile();
                if (infoBytes.length > 0) {
                    this.loadKeyInfo(toolkit, url, serial, infoBytes, true);
                }
            }

            List keysLocalInfo = toolkit.getKeysLocalInfo();
            if (keysLocalInfo.size() > 0) {
                for(int index = 0; index < keysLocalInfo.size(); ++index) {
                    infoBytes = (byte[])keysLocalInfo.get(index);
                    // Binary records are added after the XML entries and replace any XML entry
                    // with the same alias.
                    GostKeyData keyData = new GostKeyData(toolkit, true, (byte)1);
                    keyData.fromBytes(infoBytes);
                    keyData.getKeyInfo().hwDeviceSerial = serial;
                    keyData.getKeyInfo().ksURL = url;
                    keyData.getKeyInfo().isTrustSignSupported = trustScreen;
                    this.entries.put(keyData.getKeyInfo().key_alias, keyData);
                }
            }

        }
    }

    private void loadKeyInfo(MultiSoftToolkit toolkit, URL ksURL, byte[] hwDeviceSerial, byte[] infoFile, boolean second) throws IOException, ParseException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(infoFile), "UTF8"));

        try {
            XmlElement tree = XmlElement.readXml(reader);
            Enumeration children = tree.children();

            while(children.hasMoreElements()) {
                GostKeyData keyData;
                (keyData = new GostKeyData(toolkit, second, (byte)0)).fromXml((XmlElement)children.nextElement());
                keyData.getKeyInfo().hwDeviceSerial = hwDeviceSerial;
                keyData.getKeyInfo().ksURL = ksURL;
                // on alias clash with the first file both entries get their creation date appended
                if (second && this.entries.containsKey(keyData.getKeyInfo().key_alias)) {
                    GostKeyData existing = (GostKeyData)this.entries.remove(keyData.getKeyInfo().key_alias);
                    SimpleDateFormat format = new SimpleDateFormat(" (dd.MM.yyyy)");
                    // Each alias gets its own entry's creation date appended in the format of the
                    // pattern; the renamed first entry goes back into the map before the new one
                    // is put.
                    existing.getKeyInfo().key_alias = existing.getKeyInfo().key_alias + format.format(existing.created);
                    this.entries.put(existing.getKeyInfo().key_alias, existing);
                    keyData.getKeyInfo().key_alias = keyData.getKeyInfo().key_alias + format.format(keyData.created);
                }

                this.entries.put(keyData.getKeyInfo().key_alias, keyData);
            }

        } finally {
            reader.close();
        }
    }

    final String getChipType2() {
        // location is set only by loadFrom and loadFromWithPassword, so one of them must run
        // before this.
        return MultiSoftToolkit.getInstance(this.location).getChipType();
    }

    final String getPackageName() {
        return MultiSoftToolkit.getInstance(this.location).getPackage();
    }

    @Override
    public final void loadKeyStore(URL url, char[] password) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // writeKeyStore closes its writer and with it this stream, but closing a
        // ByteArrayOutputStream has no effect, so reset and reuse still work.
        this.writeKeyStore(stream, false);
        byte[] firstInfo = stream.toByteArray();
        stream.reset();
        this.writeKeyStore(stream, true);
        byte[] secondInfo = stream.toByteArray();
        List localInfos = new ArrayList();
        Enumeration elements = this.entries.elements();

        while(elements.hasMoreElements()) {
            GostKeyData keyData;
            if ((keyData = (GostKeyData)elements.nextElement()).isLoaded()) {
                byte[] keyBytes = keyData.toBytes();
                // Each record is one byte of external id, keeping only its low 8 bits, followed by
                // the entry's binary form.
                byte[] record = new byte[keyBytes.length + 1];
                record[0] = (byte)keyData.getExtId();
                System.arraycopy(keyBytes, 0, record, 1, keyBytes.length);
                localInfos.add(record);
            }
        }

        // Both XML files and all records are handed over in one call; url chooses the toolkit,
        // which need not be the one for location.
        MultiSoftToolkit.getInstance(url).writeKeysInfo(firstInfo, secondInfo, localInfos);
    }

    @Override
    public final void open(URL url, char[] pin) {
        // Passes pin to the toolkit's changeUserPin; no key store data is read here.
        MultiSoftToolkit.getInstance(url).changeUserPin(pin);
    }

    private void writeKeyStore(OutputStream stream, boolean second) throws IOException {
        XmlElement tree;
        (tree = new XmlElement(true)).setName("KeyStore");
        tree.setAttribute("Version", "2.013");
        Enumeration elements = this.entries.elements();

        while(true) {
            GostKeyData keyData;
            do {
                // The inner loop skips loaded entries and the outer loop skips entries whose
                // test-params flag differs from second; what remains is added to the tree.
                do {
                    if (!elements.hasMoreElements()) {
                        // Reached once the enumeration is exhausted: the whole tree is written as
                        // UTF-8 in one pass.
                        OutputStreamWriter writer = new OutputStreamWriter(stream, "UTF8");

                        try {
                            tree.write(writer);
                        } finally {
                            writer.close();
                        }

                        stream.flush();
                        return;
                    }
                } while((keyData = (GostKeyData)elements.nextElement()).isLoaded());
            } while(keyData.isTestParams() != second);

            tree.addChild(keyData.toXml());
        }
    }

    @Override
    public final void changePassword(String alias, char[] password) {
        GostKeyData keyData = (GostKeyData)this.entries.get(alias);
        int extId = keyData.getExtId();
        MultiSoftToolkit.getInstance(this.location).changeKeyPass(extId, password);
    }

    @Override
    public final void storeKey(KeyInfo info, EncodedKeyView key, char[] password) {
        try {
            if (info == null) {
                throw new NullPointerException("key info");
            } else if (info.system_name == null) {
                throw new NullPointerException("system name");
            } else if (info.key_id == null) {
                throw new NullPointerException("key id");
            } else if (info.key_alias == null) {
                throw new NullPointerException("key alias");
            } else {
                // The copy is stored, so setting isTrustSignSupported below leaves the caller's
                // object unchanged.
                info = info.copy();
                KeyEntry existing = this.entries.get(info.key_alias);
                // key must be a MultiSoftGOST3410ECPrivateKey or the cast fails, and every
                // exception here, the null checks above included, leaves the method wrapped in a
                // RuntimeException.
                int externalId = ((MultiSoftGOST3410ECPrivateKey)key).getExternalId();
                MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(((MultiSoftGOST3410ECPrivateKey)key).getKsURL());
                // An alias reused for a different key id first deletes the old key from the token;
                // with the same key id the token key stays.
                if (existing != null && !info.key_id.equals(existing.getKeyInfo().key_id)) {
                    toolkit.deleteKey(((GostKeyData)existing).getExtId());
                }

                toolkit.changeKeyPass(externalId, password);
                info.isTrustSignSupported = toolkit.isTrustScreen();
                GostKeyData keyData = new GostKeyData(toolkit, info, new CryptoConfig(CryptoProviderType.STANDARD), externalId, key.getAlgParams(), ((MultiSoftGOST3410ECPrivateKey)key).isParamsOptional(), (byte)1);
                this.entries.put(info.key_alias, keyData);
                // The entry's binary form is written to the token under its external id after the
                // map is updated.
                toolkit.writeKeyInfoFile(externalId, keyData.toBytes());
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public final boolean isKeyProtected(String alias) {
        GostKeyData keyData = (GostKeyData)this.getEntry(alias);
        MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(keyData.info.ksURL);
        // The result is whether the token reports this key as selected, which openKey does.
        return toolkit.isKeySelected(keyData.getExtId());
    }

    @Override
    public final EncodedKeyView openKey(String alias, char[] password) {
        GostKeyData keyData = (GostKeyData)this.getEntry(alias);
        MultiSoftToolkit toolkit = MultiSoftToolkit.getInstance(keyData.info.ksURL);
        toolkit.selectKey(keyData.getExtId(), password);
        MultiSoftGOST3410ECPrivateKey key = new MultiSoftGOST3410ECPrivateKey(keyData.info.ksURL, keyData.getAlgorithm(), keyData.getExtId(), keyData.isTestParams());
        // The new key handle is attached to the entry before it is returned.
        keyData.setKeyPair(key);
        return key;
    }

    @Override
    protected final void putEntry(KeyEntry entry) {
        // Entries come only from this token, so adding one from anywhere else always fails.
        throw new IllegalArgumentException("add new record from another token not supported");
    }

    @Override
    public final void removeAlias(String alias) {
        GostKeyData keyData = (GostKeyData)this.entries.get(alias);
        int extId = keyData.getExtId();
        // The key is deleted on the token before the alias leaves the map.
        MultiSoftToolkit.getInstance(keyData.info.ksURL).deleteKey(extId);
        super.removeAlias(alias);
    }

    @Override
    public final boolean isModified() {
        // Always true, so the store is always treated as needing a save.
        return true;
    }

    @Override
    public final void save() throws IOException {
        // Save only asks the toolkit to build a container; the entry data itself is written by
        // loadKeyStore.
        MultiSoftToolkit.getInstance(this.location).createCryptoProContainer();
    }

    public final boolean setTrustSignFontSize(byte size) {
        return MultiSoftToolkit.getInstance(this.location).setTrustSignDeviceFontSize(size);
    }
}
