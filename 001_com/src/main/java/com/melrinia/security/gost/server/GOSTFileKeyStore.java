/*
 * Exposes a password-protected key file, parsed by CipherParams2, as a read-only KeyStore.
 * engineLoad must run first because it creates the backing store. Until then size, alias listing,
 * alias lookup and key retrieval throw IllegalStateException through checkLoaded. Keys are opened
 * by alias and password and returned as GOST3410ECPrivateKey. Storing, deleting, setting entries,
 * certificate lookups and creation dates all throw UnsupportedOperationException.
 */
package com.melrinia.security.gost.server;

import com.melrinia.security.CipherParams2;
import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.provider.ForbiddenCryptoException;
import com.melrinia.security.provider.GostCurveParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

public final class GOSTFileKeyStore extends KeyStoreSpi {
    /**
     * Null until engineLoad runs; checkLoaded treats null as not loaded.
     */
    private CipherParams2 fileKeyStore;

    public GOSTFileKeyStore() {}

    public final int engineSize() {
        checkLoaded();
        return fileKeyStore.size2();
    }

    public final void engineLoad(InputStream input, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // Each load starts a fresh store and replaces whatever an earlier load held. The field is
        // set before parsing, so a load that then fails still leaves it non-null, and checkLoaded
        // passes afterwards.
        fileKeyStore = new CipherParams2();

        try {
            fileKeyStore.load(input, password);
        } catch (ParseException e) {
            // Only the parse error's message goes into the IOException, the exception the KeyStore
            // API declares for unreadable input.
            throw new IOException(e.getMessage());
        }
    }

    public final void engineStore(OutputStream output, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final void engineDeleteEntry(String alias) throws KeyStoreException {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final boolean engineContainsAlias(String alias) {
        checkLoaded();
        return fileKeyStore.containsAlias(alias);
    }

    public final boolean engineIsCertificateEntry(String alias) {
        // Both entry-type answers are fixed for any alias, whether or not a store is loaded or the
        // alias exists: no entry reports as a certificate, and every alias reports as a key.
        return false;
    }

    public final boolean engineIsKeyEntry(String alias) {
        return true;
    }

    public final Enumeration engineAliases() {
        checkLoaded();
        return fileKeyStore.aliases();
    }

    public final String engineGetCertificateAlias(Certificate cert) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        checkLoaded();
        EncodedKeyView key;
        try {
            // If the key's crypto type is forbidden, the result is UnrecoverableKeyException; its
            // Russian message reads "no access to" followed by that type's name.
            key = fileKeyStore.openKey(alias, password);
        } catch (ForbiddenCryptoException e) {
            throw new UnrecoverableKeyException("Отсутствует доступ к " + e.getCryptoType().getName());
        }
        // Only keys whose parameters are GOST 34.10-2001 curve parameters are returned, wrapped as
        // GOST3410ECPrivateKey for GOST3410ECSignature. Any other key throws
        // IllegalArgumentException.
        if (key.getAlgParams() instanceof GostCurveParams) {
            return new GOST3410ECPrivateKey(key);
        } else {
            throw new IllegalArgumentException("Key algorithm not supported");
        }
    }

    public final Certificate engineGetCertificate(String alias) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final Certificate[] engineGetCertificateChain(String alias) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final void engineSetKeyEntry(String alias, byte[] key, Certificate[] certs) throws KeyStoreException {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("Method not implemented");
    }

    public final void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certs) throws KeyStoreException {
        throw new UnsupportedOperationException("Method not implemented");
    }

    /**
     * Shared guard for every method that reads the backing store.
     */
    private void checkLoaded() {
        if (fileKeyStore == null) {
            throw new IllegalStateException("Keystore not loaded");
        }
    }
}
