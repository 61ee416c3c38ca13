/*
 * Encrypts and decrypts byte arrays with GOST 28147 in CFB or OFB mode, as the algorithm
 * identifier selects. The constructor decodes the identifier's BER-encoded EncryptionParameters
 * and builds cipher parameters from their derivation-key octets. It then creates the engine for
 * the mode and records the mode for later dispatch. Each encrypt or decrypt call re-initialises
 * that engine, using the stored iv argument as key material and the IV from the decoded
 * parameters. It then processes the whole array into an output of the same length.
 */
package com.melrinia.security;

import com.melrinia.util.DecodingException;
import com.melrinia.util.BerUtil;
import com.melrinia.security.core.OutputSink;
import com.melrinia.security.core.KeyMaterial;
import com.melrinia.security.core.Gost28147CfbCipher;
import com.melrinia.security.core.Gost28147OfbCipher;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.EncryptionParameters;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

class Gost28147Cipher implements CipherAdapter {
    /**
     * mode decides which cast of cipherEngine is valid and which branch encrypt and decrypt take.
     * gostParams holds the decoded EncryptionParameters that supply the IV on every call.
     */
    protected CipherMode mode;
    private Object cipherEngine;
    private Object gostParams;
    private AlgorithmIdentifier cipherAlgorithm;
    private byte[] iv;

    Gost28147Cipher(AlgorithmIdentifier cipherAlgorithm, byte[] iv) throws CryptoException {
        if (cipherAlgorithm == null) {
            throw new CryptoException("Invalid cipherAlgorithm");
        }

        // Only the CFB and OFB identifiers are accepted, and both need parameters. A null
        // identifier, any other OID or missing parameters each throw CryptoException.
        if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_CFB) ||
                cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_OFB)) {
            if (cipherAlgorithm.getParameters() != null) {
                try {
                    // A BER decoding failure is rethrown as CryptoException.
                    EncryptionParameters params = (EncryptionParameters) BerUtil.decode(
                            cipherAlgorithm.getParameters(), EncryptionParameters.class, EncryptionParameters.DECODER);

                    gostParams = params;
                    OutputSink cipherParams = GepardManager.getCipherParamsByDke(params.getDerivationKey().getOctets());
                    this.iv = iv;
                    if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_CFB)) {
                        cipherEngine = new Gost28147CfbCipher(cipherParams);
                        mode = CipherMode.GOST28147_CFB;
                    } else if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_OFB)) {
                        cipherEngine = new Gost28147OfbCipher(cipherParams);
                        mode = CipherMode.GOST28147_OFB;
                    } else {
                        throw new CryptoException("Unsupported algorithm");
                    }
                    this.cipherAlgorithm = cipherAlgorithm;
                } catch (DecodingException ex) {
                    throw new CryptoException(ex);
                }

            } else {
                throw new CryptoException("Invalid parameters");
            }
        } else {
            throw new CryptoException("Unsupported algorithm");
        }
    }


    @Override
    public byte[] encrypt(byte[] data) throws CryptoException {
        if (mode == CipherMode.GOST28147_CFB) {
            EncryptionParameters params = (EncryptionParameters) gostParams;
            ((Gost28147CfbCipher) cipherEngine).init(0, new KeyMaterial(iv), params.getIv().getOctets());
            byte[] out = new byte[data.length];
            ((Gost28147CfbCipher) cipherEngine).process(data, 0, out, 0, data.length);
            return out;
        } else if (mode == CipherMode.GOST28147_OFB) {
            EncryptionParameters params = (EncryptionParameters) gostParams;
            ((Gost28147OfbCipher) cipherEngine).init(new KeyMaterial(iv), params.getIv().getOctets());
            byte[] out = new byte[data.length];
            ((Gost28147OfbCipher) cipherEngine).process(data, 0, out, 0, data.length);
            return out;
        } else {
            throw new CryptoException("Invalid type");
        }
    }


    @Override
    public byte[] decrypt(byte[] data) throws CryptoException {
        if (mode == CipherMode.GOST28147_CFB) {
            byte[] buf = new byte[data.length];
            EncryptionParameters params = (EncryptionParameters) gostParams;
            ((Gost28147CfbCipher) cipherEngine).init(1, new KeyMaterial(iv), params.getIv().getOctets());
            ((Gost28147CfbCipher) cipherEngine).process(data, 0, buf, 0, data.length);
            return buf;
        } else if (mode == CipherMode.GOST28147_OFB) {
            EncryptionParameters params = (EncryptionParameters) gostParams;
            ((Gost28147OfbCipher) cipherEngine).init(new KeyMaterial(iv), params.getIv().getOctets());
            byte[] out = new byte[data.length];
            ((Gost28147OfbCipher) cipherEngine).process(data, 0, out, 0, data.length);
            return out;
        } else {
            throw new CryptoException("Invalid type");
        }
    }


    @Override
    public AlgorithmIdentifier getCipherAlgorithm() {
        return cipherAlgorithm;
    }
}
