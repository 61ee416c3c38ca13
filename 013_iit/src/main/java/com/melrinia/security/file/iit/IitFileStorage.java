/*
 * Read-only key storage over one IIT key file. loadKeystore only parses the file; getPrivateKey
 * decrypts it with the caller's password and wraps the key and its signature parameters in an
 * IitPrivateKey. The storage exposes one key, named "IIT Private Key" with id Long.MAX_VALUE.
 * Every method that would create, save, change or delete throws UnsupportedOperationException, and
 * the listing and fetching methods need a prior successful load.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.KeyStorageException;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.core.SBox;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public final class IitFileStorage extends FileStorage {
    /**
     * Null until a load succeeds; a failed load keeps the previous value, since assignment happens
     * only after read returns.
     */
    private IitKeyFile keystore = null;

    public final void createKeystore() {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    public final void createKeystore(URL url) {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    /**
     * The password is not used here; decryption waits for getPrivateKey. Decoding errors map to
     * code 303 and I/O errors to 301.
     */
    public final void loadKeystore(InputStream stream, char[] password) {
        try {
            this.keystore = IitKeyFile.read(stream);
        } catch (DecodingException e) {
            throw new KeyStorageException(303);
        } catch (IOException e) {
            throw new KeyStorageException(301);
        }
    }

    public final void saveKeystore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    public final void copyKeyToKeyStore(PrivateKey key, Date date) {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    public final void clear() {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    public final boolean isLoad() {
        return this.keystore != null;
    }

    public final String getVendorName() {
        return "IIT";
    }

    public final String getProductName() {
        return "Keystore";
    }

    public final String getStorageName() {
        return "IIT File Storage";
    }

    public final boolean canDisplayText() {
        return false;
    }

    /**
     * The list holds the fixed alias regardless of the file's contents.
     */
    public final Vector getKeyNames() {
        this.ensureLoaded();
        Vector names;
        (names = new Vector(1)).add("IIT Private Key");
        return names;
    }

    public final Vector getKeyIds() {
        this.ensureLoaded();
        Vector ids;
        (ids = new Vector(1)).add(Long.MAX_VALUE);
        return ids;
    }

    public final boolean containsKey(String name) {
        this.ensureLoaded();
        return "IIT Private Key".equals(name);
    }

    public final void changePassword(char[] oldPassword, char[] newPassword) {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    /**
     * Only the fixed alias is accepted; any other name, null included, raises
     * IllegalArgumentException.
     */
    public final PrivateKey getPrivateKey(String name, char[] password) {
        this.ensureLoaded();
        if (!"IIT Private Key".equals(name)) {
            throw new IllegalArgumentException(new StringBuilder("No key alias: ").append(name).toString());
        } else {
            EncryptedKeyInfo container;
            try {
                // A missing or wrong password surfaces from decrypt; ASN.1 errors there map to
                // code 300.
                container = this.keystore.decrypt(password);
            } catch (DecodingException e) {
                throw new KeyStorageException(300);
            }

            try {
                // The key file's algorithm identifier, read again as the PKIX one the signature
                // classes take.
                AlgorithmIdentifier algorithm = AlgorithmIdentifier.getInstance(container.getAlgorithmId().getEncoded());
                // The S-box and the signature parameters come from the same identifier. If either
                // cannot be read, code 101 is raised, kept apart from the password code 300.
                SBox sBox = SignatureAlgorithms.sboxFromDigestParams(algorithm);
                SignParamsSpec paramsSpec = SignatureAlgorithms.toSignParamsSpec(algorithm);
                return new IitPrivateKey(this, container.getKeyBytes(), paramsSpec, sBox);
            } catch (Asn1ParseException | PKIXException e) {
                throw new KeyStorageException(101);
            }
        }
    }

    public final boolean isKeypairGenerated() {
        return false;
    }

    public final boolean isInsertNewKeySupported() {
        return false;
    }

    public final void generateKeypair() {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    /**
     * A null seed goes to the no-argument form, so both branches end in
     * UnsupportedOperationException.
     */
    public final void generateKeypair(byte[] seed) {
        if (seed == null) {
            this.generateKeypair();
        } else {
            throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
        }
    }

    public final PrivateKey getGeneratedPrivateKey() {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    /**
     * Returns an empty list without checking that a keystore is loaded.
     */
    public final Vector getCertificates(String name) {
        return new Vector(0);
    }

    public final void deleteKeyByName(String name) {
        throw new UnsupportedOperationException("IITKeystore doesn't support keystore modifying.");
    }

    /**
     * Throws IllegalStateException until a load has succeeded.
     */
    private void ensureLoaded() {
        if (this.keystore == null) {
            throw new IllegalStateException("Keystore not loaded");
        }
    }
}
