/*
 * Produces a detached PKCS#7 signed-data encoding for a stream, hashing locally and leaving only
 * the signature to a card session. setSignerParams must run first because it fixes the key, the
 * key size and the digest engine h. signStream uses h and ignores its own GostHash argument. The
 * other signer operations throw UnsupportedOperationException.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import sun.security.x509.AlgorithmId;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import com.melrinia.security.PublicKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

public class SoftGost3410Signer extends StreamSigner {
    GostKeyInfo2 keyInfo;
    int keySize;
    GostHash h = null;

    @Override
    public void setSignerParams(String hashAlgOid, GostKeyBase keyWrapper) {
        if (!(keyWrapper instanceof GostKeyInfo2)) {
            throw new IllegalArgumentException("not MultiSoftGOST3410ECPrivateKey: " + keyWrapper);
        }
        keyInfo = (GostKeyInfo2) keyWrapper;
        keySize = keyInfo.getParamSpec().getNBits();
        try {
            // The digest length is keySize / 8 bytes, for example 64 for a 512-bit key. If the
            // factory engine fails for any reason, even an Error, StreebogDigest is used instead,
            // and either engine is initialized with 32 zero bytes.
            h = CryptoFactory.getInstance().getDigestEngine2012(keySize / 8);
        } catch (Throwable e) {
            h = new StreebogDigest(keySize / 8);
        }
        byte[] iv = new byte[32];
        h.init(iv);
    }


    @Override
    public byte[] sign(byte[] hash) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPublicKey(PublicKey keyWrapper) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verify(byte[] hash, byte[] sign) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean verifyStream(GostHash it, InputStream input) {
        throw new UnsupportedOperationException();
    }

    @Override
    public byte[] signStream(GostHash notused, InputStream input) throws IOException {
        CardSession session = CardSession.findSession(keyInfo.getUrl());
        byte[] block = new byte[8192];
        int n;
        while ((n = input.read(block)) >= 0) {
            h.update(block, 0, n);
        }
        // The content digest goes into the signed attributes. What gets signed is the digest of
        // their DER encoding, computed with the same engine after doFinal.
        PKCS9Attributes signedAttrs = buildDigestInfo(h.doFinal());
        byte[] encodedSignedAttrs = signedAttrs.getDerEncoding();

        h.update(encodedSignedAttrs);
        byte[] hash = h.doFinal();
        // The hash is reversed over keySize / 8 bytes before signing. getMode selects the key on
        // the card and also becomes the SignerInfo serial number.
        ByteUtils.reverseBlocks(hash, 0, hash, 0, keySize / 8, keySize / 8);
        byte[] signature = session.signHash(keyInfo.getMode(), hash);

        int version = 1;

        AlgorithmId algId = new AlgorithmId(
                ObjectIdentifier.of(keySize == 512
                        ? "1.2.643.7.1.1.2.3" : "1.2.643.7.1.1.2.2")
        );
        AlgorithmId[] digestAlgs = new AlgorithmId[]{algId};
        ContentInfo contentInfo = new ContentInfo(
                ContentInfo.DATA_OID, new DerValue(DerValue.tag_OctetString, new byte[0]));
        X500Name issuer = new X500Name("");
        BigInteger serialNumber = BigInteger.valueOf(keyInfo.getMode());
        AlgorithmId digestAlgId = algId;
        AlgorithmId signatureAlgId = new AlgorithmId(
                ObjectIdentifier.of(keySize == 512
                        ? "1.2.643.7.1.1.3.3" : "1.2.643.7.1.1.3.2")
        );

        SignerInfo signerInfo = new SignerInfo(
                issuer, serialNumber, digestAlgId, signedAttrs,
                signatureAlgId, signature, null);

        SignerInfo[] signerInfos = new SignerInfo[]{signerInfo};

        PKCS7 signedData = new PKCS7(
                digestAlgs, contentInfo,
                null, null, signerInfos
        );

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        signedData.encodeSignedData(out);
        return out.toByteArray();
    }

    private static PKCS9Attributes buildDigestInfo(byte[] digest) throws IOException {
        PKCS9Attribute[] attributes = new PKCS9Attribute[2];
        attributes[0] = new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);
        attributes[1] = new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digest);
        return new PKCS9Attributes(attributes);
    }

}
