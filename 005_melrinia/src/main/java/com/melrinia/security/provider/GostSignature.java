package com.melrinia.security.provider;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;
import sun.security.pkcs.PKCS9Attribute;
import com.melrinia.ui.ParamCodec;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.ContentInfo;
import sun.security.x509.AlgorithmId;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;
import sun.security.x509.X500Name;

/**
 * ГОСТ-ЭП.
 */
public class GostSignature extends GostSignature2 {

    /**
     * Hash engine chosen in initSign or initVerify by the key's parameter type; it is reset with a
     * 32-byte all-zero start value before use.
     */
    protected DigestBase digest;

    protected BigInteger serialNumber;

    protected AlgorithmId digestAlgId;
    protected AlgorithmId signAlgId;

    protected final Map<ObjectIdentifier,Object> additionalAttributes =
        new HashMap<ObjectIdentifier,Object>();
    
    /**
     * True only for GostCurveParams keys: the digest is then reversed end to end before it reaches
     * the engine.
     */
    protected boolean reverseBytes;


    /**
     * The parameter set is handed to GostSignature2, which supplies engine and state.
     */
    public GostSignature(GostAlgParams algParams)
        throws CryptoException
    {
        super(algParams);
    }

    /**
     * Инициализировать подпись.
     */
    @Override
    public void initSign(EncodedKeyView keyView) {
        super.initSign(keyView);

        // The digest and algorithm identifiers follow the key's parameters, not the constructor's,
        // so a later initSign with a key of another size switches them.
        GostAlgParams algParams = keyView.getAlgParams();
        CryptoFactory provider = CryptoFactory.getInstance();
        try {
            if (algParams instanceof GostParameterSet) {
                int keySize = algParams.getKeySize();
                // Digest length in bytes is the key size over eight: a 512-bit key gives a 64-byte
                // hash, a 256-bit key a 32-byte one.
                digest = provider.getDigestEngine2012(keySize/8);
                // Any GostParameterSet key size other than 512 gets the 256-bit identifiers.
                if (keySize == 512) {
                    digestAlgId = new AlgorithmId
                        (ObjectIdentifier.of("1.2.643.7.1.1.2.3"));
                    signAlgId = new AlgorithmId
                        (ObjectIdentifier.of("1.2.643.7.1.1.3.3"));
                } else {
                    digestAlgId = new AlgorithmId
                        (ObjectIdentifier.of("1.2.643.7.1.1.2.2"));
                    signAlgId = new AlgorithmId
                        (ObjectIdentifier.of("1.2.643.7.1.1.3.2"));
                }
                reverseBytes = false;
            } else if (algParams instanceof GostCurveParams) {
                digest = provider.getDigestEngine();
                digestAlgId = new AlgorithmId(ObjectIdentifier.of("1.2.643.2.2.9"));
                signAlgId = new AlgorithmId
                    (ObjectIdentifier.of("1.2.643.2.2.3"));
                reverseBytes = true;

            } else
                throw new IllegalArgumentException
                    ("unsupported params type: "+algParams);

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }

        // Runs after the branch so every accepted parameter type starts from the same initial
        // value.
        digest.init(new byte[32]);
    }

    /**
     * Подписать текущие данные.
     */
    public byte[] sign() {
        // 1 — режим подписи
        if (state != 1)
            throw new IllegalStateException("not in signing mode");

        // doFinal ends the message; data given to update after this starts a new hash.
        byte []hashValue = digest.doFinal();

        if (reverseBytes) {
            // Reverses the whole array as one block, e.g. a 32-byte hash with bytes 0..31 becomes
            // 31..0.
            ParamCodec.reverseBlocks
                (hashValue, 0, hashValue, 0, hashValue.length,
                 hashValue.length);
        }

        return engine.sign(hashValue);
    }

    /**
     * Приготовиться к подписи.
     * @param keyView ключ
     * @param serialNumber серийный номер для SignerInfo
     */
    public void initCmsSign(EncodedKeyView keyView, String serialNumber) {
        // Parsed before initSign, so a serial string that is not a decimal number fails with
        // NumberFormatException and the key is never set up.
        this.serialNumber = new BigInteger(serialNumber);
        initSign(keyView);
    }

    /**
     * Attributes are kept for the next cmsSign only; a second put with the same OID replaces the
     * earlier value.
     */
    public void setAdditionalSignedAttribute
        (ObjectIdentifier oid, Object value)
    {
        if (oid == null)
            throw new IllegalArgumentException("id");

        additionalAttributes.put(oid, value);
    }
    
    /**
     * Подписать текущие данные.
     */
    public byte []cmsSign() {
        // The CMS form signs the attribute set, not the data: the data hash goes into the
        // messageDigest attribute, and that attribute set's DER encoding is hashed again and
        // signed.
        if (state != 1)
            throw new IllegalStateException("not in signing mode");

        byte []hashValue = digest.doFinal();

        if (reverseBytes) {
            ParamCodec.reverseBlocks
                (hashValue, 0, hashValue, 0, hashValue.length,
                 hashValue.length);
        }

        try {
            PKCS9Attributes authAttrs = buildCmsAttributes(hashValue);
            // Cleared right after use, so extra attributes never carry over into a later
            // signature.
            additionalAttributes.clear();

            byte []chunk = authAttrs.getDerEncoding();

            digest.update(chunk);
            // The digest was already finished by the earlier doFinal, so this second hash covers
            // only the attribute encoding.
            hashValue = digest.doFinal();

            if (reverseBytes) {
                ParamCodec.reverseBlocks
                    (hashValue, 0, hashValue, 0, hashValue.length,
                     hashValue.length);
            }

            byte []signValue = engine.sign(hashValue);

            // Сформировать структуру подписи
            AlgorithmId []digestAlgorithms =
                new AlgorithmId[]{ digestAlgId };

            // The content is an empty OCTET STRING, so the data itself is not carried in the
            // result.
            ContentInfo content = new ContentInfo
                (ContentInfo.DATA_OID,
                 new DerValue((byte)0x04, new byte[0]));

            // Issuer is an empty name; the signer is identified only by the serial number given to
            // initCmsSign.
            X500Name issuer = new X500Name("");

            SignerInfo []signers = new SignerInfo[] {
                new SignerInfo
                    (issuer, serialNumber, digestAlgId, authAttrs,
                     signAlgId, signValue, null)
            };

            PKCS7 signedData = new PKCS7
                (digestAlgorithms, content, null, null, signers);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            signedData.encodeSignedData(out);
            return out.toByteArray();

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /////////////////////////////////////////////////////////////////////
    
    /**
     * Инициализировать проверку подписи.
     */
    @Override
    public void initVerify(PublicKey key) {
        // Same digest choice as initSign but no algorithm identifiers are set, since verification
        // reads them from nothing.
        super.initVerify(key);

        GostAlgParams algParams = key.getAlgParams();
        CryptoFactory provider = CryptoFactory.getInstance();
        try {
            if (algParams instanceof GostParameterSet) {
                digest = provider.getDigestEngine2012(algParams.getKeySize()/8);
                reverseBytes = false;
            } else if (algParams instanceof GostCurveParams) {
                digest = provider.getDigestEngine();
                reverseBytes = true;
            } else
                throw new IllegalArgumentException
                    ("unsupported params type: "+algParams);

        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }

        digest.init(new byte[32]);
    }

    /**
     * Проверить подпись.
     */
    public boolean verify(byte [] sgn) {
        // 2 — режим проверки
        if (state != 2)
            throw new IllegalStateException("not in verifying mode");

        byte []hashValue = digest.doFinal();

        if (reverseBytes) {
            ParamCodec.reverseBlocks
                (hashValue, 0, hashValue, 0, hashValue.length,
                 hashValue.length);
        }

        // The byte order must match the one used when signing, or a valid signature fails.
        return engine.verify(hashValue, sgn);
    }


    /**
     * Приготовиться к проверке подписи.
     * @param publicKey открытый ключ
     */
    public void initCmsVerify(PublicKey publicKey) {
        initVerify(publicKey);
    }

    /**
     * Проверить подпись.
     */
    public boolean cmsVerify(byte [] sgn) {
        // Any missing piece, size mismatch or decoding error gives false rather than an exception.
        if (state != 2)
            throw new IllegalStateException("not in verifying mode");

        byte []hashValue = digest.doFinal();

        if (reverseBytes) {
            ParamCodec.reverseBlocks
                (hashValue, 0, hashValue, 0, hashValue.length,
                 hashValue.length);
        }

        try {
            // Декодировать данные
            PKCS7 signedData = new PKCS7(new ByteArrayInputStream(sgn));

            SignerInfo []signers = signedData.getSignerInfos();
            if (signers == null)
                return false;
            // Only structures with exactly one signer are accepted.
            if (signers.length != 1)
                return false;

            if (signers[0].getEncryptedDigest() == null)
                return false;

            // Проверить хеш-код
            PKCS9Attributes authAttrs = signers[0].getAuthenticatedAttributes();
            if (authAttrs == null) return false;

            // messageDigest
            byte []digest1 = (byte [])authAttrs.getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID);
            if (digest1 == null) return false;
            if (digest1.length != hashValue.length) return false;

            // The messageDigest attribute must equal the hash of the data given through update, in
            // the byte order used for signing.
            if (! Arrays.equals(digest1, hashValue)) {
                return false;
            }

            byte []chunk = authAttrs.getDerEncoding();

            // Hashes the received attribute encoding, mirroring the second hash in cmsSign.
            digest.update(chunk, 0, chunk.length);

            hashValue = digest.doFinal();

            if (reverseBytes) {
                ParamCodec.reverseBlocks
                    (hashValue, 0, hashValue, 0, hashValue.length,
                     hashValue.length);
            }
            
            return engine.verify(hashValue, signers[0].getEncryptedDigest());

        } catch (IOException e) {
            return false;
        }

    }

    /**
     * Включить кусок данных в хеш-блок.
     */
    public void update(byte []msg, int offset, int size) {
        // Feeds both the plain and the CMS paths; call only after initSign or initVerify has set
        // the digest.
        digest.update(msg, offset, size);
    }

    /**
     * Content type and messageDigest always take the first two places; extra attributes follow in
     * map order, which is not fixed.
     */
    protected PKCS9Attributes buildCmsAttributes(byte []hashValue) throws IOException {
        PKCS9Attribute []attributes =
            new PKCS9Attribute[2+additionalAttributes.size()];

        attributes[0] = new PKCS9Attribute
            (PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID);

        attributes[1] = new PKCS9Attribute
            (PKCS9Attribute.MESSAGE_DIGEST_OID, hashValue);

        int ix = 2;
        for (Map.Entry<ObjectIdentifier,Object> entry :
                 additionalAttributes.entrySet())
        {
            attributes[ix++] = new PKCS9Attribute(entry.getKey(), entry.getValue());
        }

        return new PKCS9Attributes(attributes);
    }
}
