/*
 * Builds a CMS signed-data structure whose signature is produced by a card session. readPrivateKey
 * hashes the whole stream and puts the digest into signed attributes. It sends their DER encoding
 * to the session found by the key's URL, then wraps the returned signature in a PKCS7 with an
 * empty data content. signStream delegates to it without a label, setSignerParams must have stored
 * the key first, and the other sign and verify methods throw UnsupportedOperationException.
 */
package com.melrinia.security.gost;

import sun.security.x509.AlgorithmId;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.ContentInfo;
import com.melrinia.ui.AttributeType;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class GostCmsSigner extends GostContainerDetector {
    
    GostKeyInfo2 key;
    
    
    @Override
    public void setSignerParams(String algOid, GostKeyBase key) {
        // Rejects other key types, because readPrivateKey relies on getUrl and getMode of the
        // stored key.
        if (!(key instanceof GostKeyInfo2)) {
            throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: " + key);
        }
        this.key = (GostKeyInfo2) key;
    }

    @Override
    public byte[] sign(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPublicKey(PublicKey key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verify(byte[] data, byte[] signature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] signStream(GostHash digest, InputStream is) throws IOException {
        return readPrivateKey(digest, is, null, false);
    }

    @Override
    public boolean verifyStream(GostHash digest, InputStream is) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] readPrivateKey(GostHash digest, InputStream is, String string,
            boolean isAltLabelOid) throws IOException {
        
        byte buffer[] = new byte[8192];
        int bytesRead = 0;
        // read returns -1 at end of stream; a 0-byte read adds nothing to the digest.
        while ((bytesRead = is.read(buffer)) >= 0) {
            digest.update(buffer, 0, bytesRead);
        }
        byte[] digestBytes = digest.doFinal();
        
        byte[] rDigestBytes = new byte[digestBytes.length];
        System.arraycopy(digestBytes, 0, rDigestBytes, 0, digestBytes.length);
        // Works on a copy so the doFinal result stays unchanged. Only the first 32 bytes are
        // passed, so the digest must be at least 32 bytes long.
        ByteUtils.reverseBlocks(rDigestBytes, 0, rDigestBytes, 0, 32, 32);
        PKCS9Attributes signedAttrs = buildAttributes(rDigestBytes, string, isAltLabelOid);
        
        // The card signs the DER-encoded signed attributes, not the raw digest. The key mode is
        // passed along and also reused as the signer serial number below.
        byte[] signature = CardSession.findSession(key.getUrl()).signHash(
                key.getMode(), signedAttrs.getDerEncoding());
        
        // The signature is handled as two 32-byte halves, each passed through reverseBlocks
        // separately, so it must be at least 64 bytes.
        ByteUtils.reverseBlocks(signature, 0, signature, 0, 32, 32);
        ByteUtils.reverseBlocks(signature, 32, signature, 32, 32, 32);
        
        AlgorithmId digestAlgId = new AlgorithmId(ObjectIdentifier.of("1.2.643.2.2.9"));
        SignerInfo signer = new SignerInfo(
                new X500Name(""),
                BigInteger.valueOf(key.getMode()),
                digestAlgId,
                signedAttrs,
                new AlgorithmId(ObjectIdentifier.of("1.2.643.2.2.3")),
                signature,
                null);
        
        // No certificates or CRLs are included, and the signer is identified only by an empty
        // issuer name and the mode number.
        PKCS7 signedData = new PKCS7(
                new AlgorithmId[] {digestAlgId},
                new ContentInfo(ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, new byte[0])),
                null,
                null,
                new SignerInfo[] {signer});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signedData.encodeSignedData(out);
        return out.toByteArray();
    }
    
    
    private static PKCS9Attributes buildAttributes(byte[] digestBytes,
            String string, boolean isAltLabelOid) throws IOException {
        // Two attributes are always present, plus a third when a label string is given;
        // isAltLabelOid picks which attribute type carries it.
        PKCS9Attribute[] attrs = new PKCS9Attribute[2 + (string != null ? 1 : 0)];
        attrs[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
        attrs[1] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestBytes);
        if (string != null) {
            attrs[2] = new PKCS9Attribute(
                    isAltLabelOid ? AttributeType.ATTR_SECONDARY : AttributeType.ATTR_PRIMARY,
                    string);
        }
        return new PKCS9Attributes(attrs);
    }

}
