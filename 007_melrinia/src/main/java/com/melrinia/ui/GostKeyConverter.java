/*
 * Performs GOST key operations on a smart card through NativeSmartCardLib, always passing the
 * handle of the GostKeyStore given at construction. encodePrivateKey checks an algorithm and
 * parameter OID pair and has the card generate a key. decodePublicKey reads a key's algorithm id
 * and coordinates back into a GOST3410ECPublicKey2012. createCsr turns that public key into a
 * certificate request via encodePublicKeyInfo and has the card sign it, and signData signs
 * arbitrary data the same way.
 */
package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.gost.GostKeySpec;
import com.melrinia.security.gost.GostKeyStore;
import com.melrinia.security.gost.GostParamIds;
import com.melrinia.security.gost.NativeSmartCardLib;
import com.melrinia.security.gost.server.GOST3410ECPublicKey2012;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import sun.security.util.BitArray;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

class GostKeyConverter extends SignerEngine {

    GostKeyStore engineHolder;

    GostKeyConverter(GostKeyStore massive) {
        this.engineHolder = massive;
    }

    @Override
    public byte[] encodePrivateKey(String algOid, String paramsOid, char[] pin) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if (!"1.2.643.7.1.1.1.1".equals(algOid) && !"1.2.643.7.1.1.1.2".equals(algOid)) {
            throw new NoSuchAlgorithmException("invalid algOID: " + algOid);
        }
        if ("1.2.643.7.1.1.1.2".equals(algOid)
                && !"1.2.643.7.1.2.1.2.1".equals(paramsOid)
                && !"1.2.643.7.1.2.1.2.2".equals(paramsOid)) {
            throw new NoSuchAlgorithmException("invalid combination algOID:" + algOid + " paramsOID: " + paramsOid);
        }
        if ("1.2.643.7.1.1.1.1".equals(algOid)
                && !"1.2.643.2.2.35.1".equals(paramsOid)
                && !"1.2.643.2.2.35.2".equals(paramsOid)
                && !"1.2.643.2.2.35.3".equals(paramsOid)) {

            throw new NoSuchAlgorithmException("invalid combination algOID:" + algOid + " paramsOID: " + paramsOid);
        }
        // The native key type is the fixed mask ORed with the parameter-set id found for
        // paramsOid; decodePublicKey checks the same mask and reads the id back from the low 16
        // bits.
        final int algoMask = 0x07DC0000;
        final int algoKey = algoMask | GostParamIds.getParamId(new GostKeySpec(paramsOid).getParamSet());
        return NativeSmartCardLib.generateKey(engineHolder.getHandle(), algoKey, pin);
    }

    @Override
    public PublicKey decodePublicKey(byte[] key, char[] pin) {
        int algID = NativeSmartCardLib.getKeyAlgorithm(engineHolder.getHandle(), key, pin);
        if ((algID & 0x07DC0000) != 0x07DC0000) {
            throw new IllegalArgumentException("invalid private key algo: " + algID);
        }
        // Every mask bit has been checked above; the low 16 bits pick the curve, e.g. 0x07DC000C
        // gives id 12, PARAMS_256_A, with 32-byte coordinates, while 42 and 43 pick the 512 sets
        // with 64-byte coordinates. Any other id throws IllegalArgumentException.
        int paramid = algID & 0xFFFF;
        int coordLength = 32;
        GOST3410ECParams2012 params = null;
        switch (paramid) {
            case 12:
                params = GOST3410ECParams2012.PARAMS_256_A;
                break;
            case 13:
                params = GOST3410ECParams2012.PARAMS_256_B;
                break;
            case 14:
                params = GOST3410ECParams2012.PARAMS_256_C;
                break;
            case 42:
                params = GOST3410ECParams2012.PARAMS_512_A;
                coordLength = 64;
                break;
            case 43:
                params = GOST3410ECParams2012.PARAMS_512_B;
                coordLength = 64;
                break;
            default:
                throw new IllegalArgumentException("invalid private key params: " + paramid);
        }
        byte[] x = new byte[coordLength];
        byte[] y = new byte[coordLength];
        NativeSmartCardLib.getPublicKey(engineHolder.getHandle(), key, pin, x, y);
        return new GOST3410ECPublicKey2012(params, x, y);
    }

    /**
     * Builds a DER SubjectPublicKeyInfo: a SEQUENCE of the algorithm identifier and the key bytes
     * as a BIT STRING. The identifier holds the algorithm OID plus a SEQUENCE of the parameter-set
     * OID and a second OID chosen by the algorithm OID.
     */
    byte[] encodePublicKeyInfo(GOST3410ECPublicKey2012 key) throws IOException {
        DerOutputStream out = new DerOutputStream(),
                spki = new DerOutputStream(),
                algId = new DerOutputStream();
        algId.putOID(new ObjectIdentifier(key.getAlgParams().getAlgorithmOID()));
        DerOutputStream algParams = new DerOutputStream();
        algParams.putOID(new ObjectIdentifier(key.getAlgParams().getOID()));
        algParams.putOID(new ObjectIdentifier("1.2.643.7.1.1.1.2".equals(key.getAlgParams().getAlgorithmOID()) ? "1.2.643.7.1.1.2.3" : "1.2.643.7.1.1.2.2"));
        algId.write(DerValue.tag_Sequence, algParams);

        spki.write(DerValue.tag_Sequence, algId);

        byte[] encoded = key.getEncoded();
        // Bit length is byte count times 8, so the key bytes go in whole with no unused bits.
        spki.putUnalignedBitString(new BitArray(encoded.length*8, encoded));

        out.write(DerValue.tag_Sequence, spki);
        return out.toByteArray();
    }

    @Override
    public byte[] createCsr(byte[] key, char[] pin, X500Principal principal) throws IOException {

        // The signature OID follows the public key's algorithm OID; an unknown algorithm throws
        // IllegalArgumentException before anything is encoded or signed.
        GOST3410ECPublicKey2012 pubKey = (GOST3410ECPublicKey2012) decodePublicKey(key, pin);
        String signAlgOID = null;
        if ("1.2.643.7.1.1.1.2".equals(pubKey.getAlgParams().getAlgorithmOID())) {
            signAlgOID = "1.2.643.7.1.1.3.3";
        } else if ("1.2.643.7.1.1.1.1".equals(pubKey.getAlgParams().getAlgorithmOID())) {
            signAlgOID = "1.2.643.7.1.1.3.2";
        } else {
            throw new IllegalArgumentException("invalid private key algo: " + pubKey.getAlgParams().getAlgorithmOID());
        }

        byte[] bytesEncodedPublicKey = encodePublicKeyInfo(pubKey);

        CsrAttributes attributes  = new CsrAttributes();

        DerOutputStream dos = new DerOutputStream();
        dos.putInteger(BigInteger.ZERO);
        // The subject stays an empty CN when principal is null or its encoding cannot be parsed,
        // because that IOException is swallowed.
        X500Name certName = new X500Name("CN=");
        try {
            if(principal != null)
                certName = new X500Name(principal.getEncoded());
        } catch (IOException e) {
        }
        certName.encode(dos);
        dos.write(bytesEncodedPublicKey);
        attributes.encodeTo(dos);
        DerOutputStream param = new DerOutputStream();
        param.write(DerValue.tag_Sequence, dos);
        // The bytes are taken while param holds only the request-info SEQUENCE, so the card signs
        // exactly that; the algorithm id and signature are appended to the same stream only
        // afterwards.
        byte[] certReq = param.toByteArray();
        byte[] sign = GostSigner.sign(engineHolder, key, pin, certReq);
        SignatureAlgorithmId algId = new SignatureAlgorithmId(new ObjectIdentifier(signAlgOID));
        algId.encode(param);
        param.putBitString(sign);
        DerOutputStream d = new DerOutputStream();
        d.write(DerValue.tag_Sequence, param);

        return d.toByteArray();
    }

    @Override
    public byte[] signData(byte[] key, char[] pin, char[] message) {
        return NativeSmartCardLib.sign(engineHolder.getHandle(), key, pin, message);
    }

    @Override
    public String getProviderName() {
        // Null unless the key store is a KeyBytesHolder, whose key bytes are then encoded with
        // ByteCodec.
        String s = null;
        if (engineHolder instanceof KeyBytesHolder) {
            s = ByteCodec.encode(((KeyBytesHolder) engineHolder).getKey());
        }
        return s;
    }

}
