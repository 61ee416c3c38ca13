/*
 * Represents one private key entry of a MelriniaFileStorage, holding the decrypted key bytes, its
 * password, a KeyInfo with alias, ids, system name and date, its certificates, and the signing and
 * digest parameters. Renames and other edits stay in memory until store() writes the whole entry
 * through storage.addKey and then deletes the entry under the old alias. The public key and the
 * algorithm identifier are rebuilt from the key bytes on each request, using either DSTU 4145
 * curve parameters or Gost3410DomainParams built from a SignParam. After clear() the key bytes are
 * gone and store() throws.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.SignEngine;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.PrivateKey2;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.DSTU4145KeyPair;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.Gost3410DomainParams;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.file.FilePrivateKey;
import com.melrinia.security.file.FileStorageException;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParam;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class StoredPrivateKey extends FilePrivateKey {

    public static final boolean DEBUG = false;

    /**
     * The body is empty, so every log call in this class does nothing, though its string argument
     * is still built.
     */
    private static void log(String msg) {
    }

    /**
     * Overwritten on every buildSubjectPublicKeyInfo call and not read back as a cache.
     */
    private SubjectPublicKeyInfo subjectKeyInfo;
    private final MelriniaFileStorage storage;
    private byte[] keyBytes;
    private byte[] password;
    private KeyInfo keyInfo;
    private final SignParamsSpec signParams;
    private final SBox digestParams;
    private Vector certificates;
    /**
     * Alias the entry had in storage before the first rename that has not been stored yet; store()
     * deletes that entry and resets this to null.
     */
    private String previousName;

    /**
     * Leaves password and certificates null and keeps digestParams as given, even null, unlike the
     * other constructor, which falls back to SBox.sBox1.
     */
    StoredPrivateKey(MelriniaFileStorage storage, byte[] decryptedKey,
                     SignParamsSpec signParams, SBox digestParams) {
        log("new without cert");

        this.keyInfo = new KeyInfo();
        this.previousName = null;
        this.storage = storage;
        this.keyBytes = decryptedKey;
        this.signParams = signParams;
        this.digestParams = digestParams;
    }

    StoredPrivateKey(MelriniaFileStorage storage, byte[] decryptedKey,
                     SignParamsSpec signParams, SBox digestParams,
                     byte[] password, KeyInfo info, Vector certificates) {
        log("new with cert");
        log("digestParams = " + digestParams);

        this.keyInfo = new KeyInfo();
        this.previousName = null;
        this.storage = storage;
        this.keyBytes = decryptedKey;
        this.signParams = signParams;
        this.digestParams = digestParams == null ? SBox.sBox1 : digestParams;
        this.password = password;
        this.keyInfo = info.copy();
        this.certificates = certificates;
    }

    @Override
    public boolean isAvailable() {
        // Looks up the current alias, so after setName and before store() this is false, because
        // setName refuses names the storage already holds.
        return this.storage.containsKey(this.keyInfo.keyAlias);
    }

    @Override
    public void changePassword(char[] oldPassword, char[] newPassword) {
        // Throws error 300 unless both the given old password and the stored one are null, or the
        // old one is given and its default-charset bytes equal the stored bytes. A null
        // newPassword removes the password; the change reaches the file only through store().
        if ((oldPassword != null || this.password != null) 
             && (oldPassword == null || !Arrays.equals(this.password, new String(oldPassword).getBytes()))) {
            throw new FileStorageException(300);
        } else {
            this.password = newPassword == null ? null : new String(newPassword).getBytes();
        }
    }

    @Override
    public void setName(String name) {
        log("setName(), newName = " + name);
        // Setting the same name does nothing, and a name already in storage throws 102.
        // previousName is captured only on the first rename, so renaming "a" to "b" and then to
        // "c" still deletes "a" on store().
        if (keyInfo.keyAlias == null || !keyInfo.keyAlias.equals(name)) {
            if (storage.containsKey(name)) {
                throw new KeyStorageException(102);
            }
            if (previousName == null) {
                previousName = keyInfo.keyAlias;
            }
            keyInfo.keyAlias = name;
        }
    }

    @Override
    public String getName() {
        log("getName()");
        return keyInfo.keyAlias;
    }

    @Override
    public void delete() {
        log("delete()");
        try {
            // Deletes whatever storage holds under the current alias; a KeyStorageException is
            // swallowed, so a failed delete is silent.
            storage.deleteKeyByName(keyInfo.keyAlias);
        } catch (KeyStorageException e) {
            // ignore
        }
    }

    @Override
    public int getSystemId() {
        return keyInfo.keyIndex;
    }

    @Override
    public long getKeypairId() {
        log("getKeypairId()");
        return keyInfo.keyId;
    }

    @Override
    public KeyStorage getKeyStorage() {
        return storage;
    }

    @Override
    public byte[] getSubjectPublicKeyBytes() {
        log("getSubjectPublicKeyBytes()");
        return buildSubjectPublicKeyInfo().encode();
    }

    @Override
    public void clear() {
        log("clear()");
        // keyBytes is the array passed to the constructor, not a copy, so zeroing it also clears
        // the caller's array.
        if (keyBytes != null) {
            Arrays.fill(keyBytes, (byte) 0);
            keyBytes = null;
        }
        if (password != null) {
            Arrays.fill(password, (byte) 0);
            password = null;
        }
    }

    @Override
    public byte[] getParams() {
        log("getParams()");
        // A SignParam yields a GOST 3410 identifier built from p, q, a and the S-box, a
        // DSTU4145ECSignParams yields a DSTU 4145 identifier whose OID follows the curve basis
        // from isONB, and any other parameter type throws.
        if (signParams instanceof SignParam) {
            log("signParams instanceof SignParam");
            Gost3410DomainParams dp = Gost3410DomainParams.create(
                    ((SignParam) signParams).getP(),
                    ((SignParam) signParams).getQ(),
                    ((SignParam) signParams).getA());
            AlgorithmIdentifier aid = GepardManager.getGOST3410AlgorithmIdentifier(dp, digestParams);

            return aid.encode();
        } else if (signParams instanceof DSTU4145ECSignParams) {
            log("signParams instanceof DSTU4145ECSignParams");
            DSTU4145ECSignParams dePair = (DSTU4145ECSignParams) signParams;
            DSTU4145ECParams deParams = dePair.getParams();
            AlgorithmIdentifier aid = GepardManager.getDSTU4145AlgorithmIdentifier(
                    deParams.isONB() ? OidUA.PKI_DSTU4145_ONB_LE : OidUA.PKI_DSTU4145_PB_LE,
                    deParams,
                    digestParams);

            return aid.encode();
        }
        throw new RuntimeException("unknown alg spec");
    }

    @Override
    public Vector getCertificates() {
        log("getCertificates()");
        return certificates;
    }

    @Override
    public void setCertificates(Vector c) {
        log("setCertificates()");
        this.certificates = c;
    }

    @Override
    public void setKeypairId(long id) {
        log("setKeypairId()");
        this.keyInfo.keyId = id;
    }

    @Override
    public void setSystemId(int id) {
        this.keyInfo.keyIndex = id;
    }

    @Override
    public void store() {
        log("store()");
        if (this.keyBytes == null) {
            throw new RuntimeException("key cleared");
        }
        // The old alias is deleted only after addKey returns without throwing, and only when the
        // name really changed, so a failing add leaves the old entry in place.
        storage.addKey(this.keyBytes, keyInfo, this.password, this.keyInfo.date,
                this.signParams, this.digestParams, this.certificates);
        if (previousName != null && !previousName.equals(keyInfo.keyAlias)) {
            storage.deleteKeyByName(previousName);
        }
        previousName = null;
    }

    @Override
    public void setDate(Date date) {
        keyInfo.date = date;
    }

    @Override
    public Date getDate() {
        return keyInfo.date;
    }

    @Override
    public String getSystemName() {
        return keyInfo.systemName;
    }

    @Override
    public void setSystemName(String systemName) {
        keyInfo.systemName = systemName;
    }

    @Override
    public SignEngine getSignEngine() {
        log("getSignEngine()");
        try {
            SignEngine engine = null;
            // With certificates the signer is built from the first certificate, whose element must
            // be encoded bytes. Without them it uses the computed SubjectPublicKeyInfo and an
            // AlgorithmIdentifier that carries only its OID. A CryptoException or PKIXException
            // makes this return null.
            if (this.certificates != null && this.certificates.size() > 0) {
                log("certificates != null");
                Certificate cert = Certificate.getInstance((byte[]) this.certificates.firstElement());
                engine = new SignEngine(GepardManager.getSignatureAdapter(this.keyBytes, cert));
            } else {
                log("certificates == null");
                SubjectPublicKeyInfo info = buildSubjectPublicKeyInfo();
                AlgorithmIdentifier alg = new AlgorithmIdentifier(info.getAlgorithmIdentifier().getAlgorithm());
                engine = new SignEngine(GepardManager.getSignatureAdapter(this.keyBytes, alg, info));
            }
            return engine;
        } catch (CryptoException ce) {
            ce.printStackTrace();
        } catch (PKIXException pe) {
            pe.printStackTrace();
        }
        return null;
    }

    private SubjectPublicKeyInfo buildSubjectPublicKeyInfo() {
        log("getSubjectPublicKeyInfo()");
        if (signParams instanceof DSTU4145ECSignParams) {
            log("signParams instanceof DSTU4145ECSignParams");
            DSTU4145ECSignParams dePair = ((DSTU4145ECSignParams) signParams);
            DSTU4145ECParams deParams = dePair.getParams();

            // The public key is derived from the private key truncated to the curve, taken in
            // compressed form, and its bytes are passed through PKIXUtils.swap before encoding.
            byte[] xpubBytes = PKIXUtils.swap(DstuKeyPairGenerator.derivePublicKey(
                    new DSTU4145PrivateKey(deParams, Utils.truncatePrivateKey(keyBytes, deParams))).getCompressed());
            subjectKeyInfo = GepardManager.getDSTU4145SubjectPublicKeyInfo(
                    deParams.isONB() ? OidUA.PKI_DSTU4145_ONB_LE : OidUA.PKI_DSTU4145_PB_LE,
                    deParams,
                    digestParams,
                    xpubBytes);
        } else if (signParams instanceof SignParam) {
            log("signParams instanceof SignParam");
            SignParam sp = (SignParam) signParams;
            Gost3410DomainParams dp = Gost3410DomainParams.create(sp.getP(), sp.getQ(), sp.getA());
            // Same steps for GOST 3410: a private key truncated to the domain parameters, its
            // public value bytes passed through PKIXUtils.swap.
            byte[] xpubBytes = PKIXUtils.swap(DSTU4145KeyPair.computePublicKey(new PrivateKey2(dp,
                    Utils.truncatePrivateKey(keyBytes, dp))).getValueBytes());
            subjectKeyInfo = GepardManager.getGOST3410SubjectPublicKeyInfo(dp, digestParams, xpubBytes);
        } else {
            throw new RuntimeException("Unknown public key params");
        }

        return subjectKeyInfo;
    }

    @Override
    public boolean hasPassword() {
        // Entries of this storage always report a password, even when the password field is null.
        return true;
    }

    /**
     * Writes this entry into another storage under its current alias with the given date instead
     * of keyInfo.date. Throws if that storage cannot take new keys, and throws error 305 if the
     * alias is already there. The entry in this object's own storage is left as it is.
     */
    public void copyToStorage(MelriniaFileStorage that, Date date) {
        log("copyKeyToKeyStore()");
        if (!that.isInsertNewKeySupported()) {
            throw new RuntimeException("store key not allowed");
        }
        if (that.containsKey(this.keyInfo.keyAlias)) {
            throw new FileStorageException(305);
        }
        that.addKey(this.keyBytes, this.keyInfo, this.password, date, this.signParams,
                this.digestParams, this.certificates);
    }

    @Override
    public boolean isCertificatesSupported() {
        log("isCertificatesSupported()");
        return true;
    }
}
