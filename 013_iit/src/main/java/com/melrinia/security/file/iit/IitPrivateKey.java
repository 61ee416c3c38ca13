/*
 * Wraps the raw private key bytes from an IIT key file together with DSTU 4145 signature
 * parameters behind the FilePrivateKey interface. The constructor derives the public key from the
 * private bytes and the curve and stores it as keyPairData. getSubjectPublicKeyBytes and
 * getSignEngine both read keyPairData. Name, certificates, date and system name return fixed
 * values, and most setters ignore their arguments.
 */
package com.melrinia.security.file.iit;

import com.melrinia.security.KeyStorage;
import com.melrinia.security.SignEngine;
import com.melrinia.security.file.FilePrivateKey;
import com.melrinia.security.gepard.SignParamsSpec;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public final class IitPrivateKey extends FilePrivateKey {
    private final IitFileStorage keyStorage;
    private byte[] keyBytes;
    private long keypairId = -1L;
    private int systemId = -1;
    private final SignParamsSpec paramsSpec;
    private final SymmetricParams keyParams;
    private final KeyPairData keyPairData;

    IitPrivateKey(IitFileStorage storage, byte[] keyBytes, SignParamsSpec paramsSpec, SymmetricParams keyParams) {
        this.keyStorage = storage;
        this.keyBytes = keyBytes;
        this.paramsSpec = paramsSpec;
        this.keyParams = keyParams;
        // Any parameter spec other than Dstu4145Params makes construction fail with
        // RuntimeException.
        if (!(paramsSpec instanceof Dstu4145Params)) {
            throw new RuntimeException("Unknown public key params");
        } else {
            CurveParams curve = ((Dstu4145Params)paramsSpec).getCurve();
            ObjectIdentifier algorithmOid;
            // The public key's OID depends on the curve's isDstu flag; getParams, by contrast,
            // always uses gostHashParamsOid.
            if (curve.isDstu()) {
                algorithmOid = OidRegistry.gostSignOid;
            } else {
                algorithmOid = OidRegistry.gostHashParamsOid;
            }

            // The public key is computed from clearHighBits(keyBytes, curve) and encoded to bytes
            // before createPublicKey wraps it.
            byte[] publicKey = BitUtils.encode(new PublicKeyRequest(curve, BitStringCodec.clearHighBits(keyBytes, curve))).toBytes();
            byte[] publicKeyHash = HashUtils.hash(publicKey);
            this.keyPairData = SignatureAlgorithms.createPublicKey(algorithmOid, curve, keyParams, publicKey);
        }
    }

    public final long getKeypairId() {
        return this.keypairId;
    }

    /**
     * This setter stores its value. setSystemId, setName, setSystemName, setCertificates and
     * setDate leave the object unchanged.
     */
    public final void setKeypairId(long keypairId) {
        this.keypairId = keypairId;
    }

    public final int getSystemId() {
        return this.systemId;
    }

    public final void setSystemId(int systemId) {
    }

    public final String getName() {
        return "IIT Private Key";
    }

    public final void setName(String name) {
    }

    public final String getSystemName() {
        return "";
    }

    public final void setSystemName(String systemName) {
    }

    public final Vector getCertificates() {
        return new Vector(0);
    }

    public final void setCertificates(Vector certificates) {
    }

    public final KeyStorage getKeyStorage() {
        return this.keyStorage;
    }

    public final void setDate(Date date) {
    }

    public final Date getDate() {
        return null;
    }

    public final byte[] getSubjectPublicKeyBytes() {
        return this.keyPairData.toBytes();
    }

    public final boolean isAvailable() {
        return true;
    }

    /**
     * Always true, so callers treat this key as password-protected.
     */
    public final boolean hasPassword() {
        return true;
    }

    public final void changePassword(char[] oldPassword, char[] newPassword) {
        throw new UnsupportedOperationException("IITKeystore doesn't support key modifying.");
    }

    public final boolean isCertificatesSupported() {
        return false;
    }

    public final void store() {
    }

    public final void delete() {
        throw new UnsupportedOperationException("IITKeystore doesn't support key modifying.");
    }

    /**
     * Zeros the key bytes and drops the reference, so a second call does nothing; getSignEngine
     * then passes null key bytes on.
     */
    public final void clear() {
        if (this.keyBytes != null) {
            Arrays.fill(this.keyBytes, (byte)0);
            this.keyBytes = null;
        }

    }

    /**
     * Builds a verifier from the private bytes, the key pair's algorithm OID and keyPairData. On
     * an ASN.1 parse failure the trace is printed and null is returned, so callers must handle a
     * null engine.
     */
    public final SignEngine getSignEngine() {
        try {
            KeyBytes algorithmParams = new KeyBytes(this.keyPairData.getAlgorithm().getOid());
            Verifier verifier = SignatureAlgorithms.createVerifier(this.keyBytes, algorithmParams, this.keyPairData);
            return new SignEngine(verifier);
        } catch (Asn1ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The type check repeats the constructor's, so it cannot fail for a constructed key.
     */
    public final byte[] getParams() {
        if (!(this.paramsSpec instanceof Dstu4145Params)) {
            throw new RuntimeException("Unknown private key params");
        } else {
            CurveParams curve = ((Dstu4145Params)this.paramsSpec).getCurve();
            return SignatureAlgorithms.createSignAlgorithm(OidRegistry.gostHashParamsOid, curve, this.keyParams).toBytes();
        }
    }
}
