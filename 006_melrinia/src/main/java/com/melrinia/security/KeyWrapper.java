/*
 * Wraps a content key for a recipient certificate, using DSTU 4145 key agreement followed by GOST
 * 28147 key wrapping. The constructor fixes the private key used for agreement. It is the issuer's
 * own key when the peer certificate's key parameters equal the requested ones; otherwise it is a
 * freshly generated pair on those parameters, whose public half getPublicKey returns. wrap checks
 * that the subject's parameters match, derives a shared secret from that private key and the
 * subject's public key, and wraps the stored key. The key-encryption cipher for that wrap is built
 * from the subject's parameters.
 */
package com.melrinia.security;

import com.melrinia.util.BitString;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.Dstu4145PrivateKey;
import com.melrinia.security.core.OutputSink;
import com.melrinia.security.core.KeyMaterial;
import com.melrinia.security.core.Gost28147KeyWrap;
import com.melrinia.security.core.Dstu4145KeyPairGenerator;
import com.melrinia.security.core.Dstu4145EcPublicKey;
import com.melrinia.security.core.Dstu4145KeyAgreement;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.WrapAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

class KeyWrapper implements WrapAdapter {
    private final byte[] keyBytes;
    private final byte[] ukm;
    private final AlgorithmIdentifier paramsAlgorithm;
    private byte[] privateKeyBytes;
    private BitString publicKeyBits;

    KeyWrapper(byte[] keyData, byte[] issuerPrivKey, Certificate peersCert, byte[] ukm, AlgorithmIdentifier paramsAID) throws CryptoException {
        this.keyBytes = keyData;
        this.ukm = ukm;
        this.paramsAlgorithm = paramsAID;
        try {
            if (peersCert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier().equals(paramsAID)) {
                // Same parameters as the peer: the issuer's own key is used
                privateKeyBytes = issuerPrivKey;
                // With no generated pair, getPublicKey returns null.
                publicKeyBits = null;
            } else if (paramsAID.getAlgorithm().checkParentBranch(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
                // Different parameters: an ephemeral key pair is generated
                GepardManager.ensureInitialized();
                DSTU4145Params dstuParams = GepardManager.getDSTU4145Params(paramsAID);
                DSTU4145ECParams ecParams = GepardManager.getDSTU4145EcParams(paramsAID.getAlgorithm(), dstuParams);
                // ensureInitialized runs before GepardManager.random is handed to the generator,
                // as it does again in wrap before the wrap engine uses it.
                Dstu4145KeyPairGenerator engine = new Dstu4145KeyPairGenerator(ecParams, GepardManager.random);
                engine.generateKeyPair();
                // The encoded public key is byte-reversed before it is converted to a BitString
                // for paramsAID. The private value is kept as returned.
                byte[] pub = PKIXUtils.swap(engine.getPublicKey().getEncoded());
                privateKeyBytes = engine.getPrivateKey().getValue();
                publicKeyBits = GepardManager.convertPubKeyBytesToBitString(paramsAID.getAlgorithm(), pub);
            } else {
                throw new CryptoException("Unsupported paramsAID");
            }
        } catch (PKIXException e) {
            throw new CryptoException(e);
        }
    }

    @Override
    public BitString getPublicKey() {
        return publicKeyBits;
    }


    @Override
    public byte[] wrap(Certificate subject) throws CryptoException {
        try {
            // Rejects any subject whose key parameters differ from paramsAlgorithm, because the
            // stored private key was chosen or generated for exactly those parameters.
            if (!subject.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier().equals(paramsAlgorithm)) {
                throw new CryptoException("Different subject params occured");
            }

            Dstu4145EcPublicKey dstuPubKey = GepardManager.getDSTU4145PublicKey(subject);
            DSTU4145ECParams params = dstuPubKey.getParams();
            Dstu4145PrivateKey dstuPrivKey;
            try {
                // The private key bytes are truncated to fit the subject's curve parameters. Any
                // failure here is reported as a mismatch between the private key and the subject's
                // parameters.
                dstuPrivKey = new Dstu4145PrivateKey(params, Utils.truncatePrivateKey(privateKeyBytes, params));
            } catch (Exception e) {
                throw new CryptoException("Does not correspond issuerPrivKey for subjectCert params");
            }
            Dstu4145KeyAgreement signEngine = new Dstu4145KeyAgreement();
            signEngine.init(dstuPrivKey, null);
            signEngine.setPeerKey(dstuPubKey);
            // The agreed secret, together with ukm and the encoded wrap OID, becomes the key-wrap
            // engine's input, under cipher parameters taken from the subject's algorithm
            // identifier.
            byte[] res = signEngine.generateSecret();

            GepardManager.ensureInitialized();
            OutputSink kek = GepardManager.getGOST28147CipherParams(subject.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier());
            Gost28147KeyWrap engine = new Gost28147KeyWrap();
            engine.init(kek, res, ukm, OidUA.GOST28147_WRAP.encode(), GepardManager.random);
            return engine.wrap(new KeyMaterial(keyBytes));
        } catch (PKIXException e) {
            throw new CryptoException(e);
        }
    }


    @Override
    public AlgorithmIdentifier getSignatureAlgorithm() {
        return paramsAlgorithm;
    }
}
