/*
 * Encrypts and decrypts whole buffers with GOST 28147 in CFB or OFB mode, picked from an algorithm
 * identifier. The constructor checks the OID, decodes GOST28147Params from the identifier's
 * parameters, and finds S-boxes by the decoded DKE. It then builds the matching engine, and mode
 * records which engine type cipherEngine holds. encrypt and decrypt use mode to choose the cast.
 * Every call starts with a fresh init that uses the constructor's iv bytes wrapped in SboxRound
 * and the IV bytes from the decoded parameters.
 */
package com.melrinia.security;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.core.GOST28147CFBCipher;
import com.melrinia.security.core.SboxSource;
import com.melrinia.security.core.GOST28147OFBCipher;
import com.melrinia.security.core.SboxRound;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.GOST28147Params;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

class GostCipherAdapter implements CipherAdapter {

    /**
     * Holds a GOST28147CFBCipher or a GOST28147OFBCipher, whichever matches mode.
     */
    private Object cipherEngine;
    protected CipherMode mode;

    private AlgorithmIdentifier cipherAlgorithm;
    /**
     * Wrapped in SboxRound at each engine init; the engines' IV argument comes from cipherParams
     * instead.
     */
    private byte[] iv;
    /**
     * Decoded GOST28147Params, kept as Object and cast at each use.
     */
    private Object cipherParams;

    GostCipherAdapter(AlgorithmIdentifier cipherAlgorithm, byte[] iv) throws CryptoException {
        if (cipherAlgorithm == null) {
            throw new CryptoException("Invalid cipherAlgorithm");
        }

        // Only the GOST 28147 CFB and OFB OIDs pass this check.
        if (!cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_CFB)
            && !cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_OFB)) {
            throw new CryptoException("Unsupported algorithm");
        }

        // Parameters are required because they carry both the DKE for the S-box lookup and the IV.
        if (cipherAlgorithm.getParameters() == null) {
            throw new CryptoException("Invalid parameters");
        }
        try {
            this.cipherParams = ASN1Decoder.decode(
                        cipherAlgorithm.getParameters(),
                        GOST28147Params.class,
                        GOST28147Params.ASN1_TYPE);

            // S-boxes are chosen by the DKE bytes, not by the algorithm OID.
            SboxSource params = GepardManager.getCipherParamsByDke(((GOST28147Params) this.cipherParams).getDke().getBytes());

            this.iv = iv;
            if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_CFB)) {
                this.cipherEngine = new GOST28147CFBCipher(params);
                this.mode = CipherMode.GOST28147_CFB;
            }
            else if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_OFB)) {
                this.cipherEngine = new GOST28147OFBCipher(params);
                this.mode = CipherMode.GOST28147_OFB;
            }
            else {
                throw new CryptoException("Unsupported algorithm");
            }
            this.cipherAlgorithm = cipherAlgorithm;
        }
        catch (ASN1Exception ex) {
            // ASN.1 decoding failures of the parameters are rewrapped as CryptoException.
            throw new CryptoException(ex);
        }

    }

    @Override
    public byte[] encrypt(byte[] sourceData) throws CryptoException {
        // The engine is re-initialised on every call, so each buffer starts from the parameters'
        // IV; CFB gets 0 as its first init argument here and 1 in decrypt.
        if (this.mode == CipherMode.GOST28147_CFB) {
            GOST28147Params cipherParams = (GOST28147Params) this.cipherParams;
            ((GOST28147CFBCipher)this.cipherEngine).init(
                    0,
                    new SboxRound(this.iv),
                    cipherParams.getIv().getBytes());
            // Stream mode, no padding: the output is as long as the input, e.g. 13 bytes in gives
            // 13 bytes out.
            byte[] encrypted = new byte[sourceData.length];

            ((GOST28147CFBCipher)this.cipherEngine).processBytes(sourceData, 0, encrypted, 0, sourceData.length);
            return encrypted;
        }
        else if (this.mode == CipherMode.GOST28147_OFB) {
            GOST28147Params cipherParams = (GOST28147Params) this.cipherParams;
            ((GOST28147OFBCipher)this.cipherEngine).init(
                    new SboxRound(this.iv),
                    cipherParams.getIv().getBytes());
            byte[] encrypted = new byte[sourceData.length];

            ((GOST28147OFBCipher)this.cipherEngine).processBytes(sourceData, 0, encrypted, 0, sourceData.length);
            return encrypted;
        }
        else {
            // The constructor sets mode to one of the two values; this branch covers any other
            // value.
            throw new CryptoException("Invalid type");
        }
    }

    @Override
    public byte[] decrypt(byte[] sourceData) throws CryptoException {
        // Same steps as encrypt. CFB differs only by init flag 1, while OFB init is the same
        // because OFB decryption applies the same keystream as encryption.
        if (this.mode == CipherMode.GOST28147_CFB) {
            byte[] decrypted = new byte[sourceData.length];

            GOST28147Params cipherParams = (GOST28147Params) this.cipherParams;
            ((GOST28147CFBCipher)this.cipherEngine).init(
                    1,
                    new SboxRound(this.iv),
                    cipherParams.getIv().getBytes());

            ((GOST28147CFBCipher)this.cipherEngine).processBytes(sourceData, 0, decrypted, 0, sourceData.length);
            return decrypted;
        }
        else if (this.mode == CipherMode.GOST28147_OFB) {
            GOST28147Params cipherParams = (GOST28147Params) this.cipherParams;
            ((GOST28147OFBCipher)this.cipherEngine).init(
                    new SboxRound(this.iv),
                    cipherParams.getIv().getBytes());
            byte[] decrypted = new byte[sourceData.length];

            ((GOST28147OFBCipher)this.cipherEngine).processBytes(sourceData, 0, decrypted, 0, sourceData.length);
            return decrypted;
        }
        else {
            throw new CryptoException("Invalid type");
        }
    }

    @Override
    public AlgorithmIdentifier getCipherAlgorithm() {
        // The identifier as passed in, stored only after its checks and decoding succeeded.
        return this.cipherAlgorithm;
    }
}
