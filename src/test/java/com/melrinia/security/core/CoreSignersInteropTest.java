package com.melrinia.security.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECGOST3410Signer;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;

/**
 * The 003 core signers and RSA cipher, checked against other implementations of the same
 * standards: the JDK (ECDSA, RSA-OAEP) and Bouncy Castle (GOST 34.10-2001).
 */
class CoreSignersInteropTest {
    private static final byte[] MESSAGE = "payment order 42".getBytes(StandardCharsets.US_ASCII);

    private static byte[] swapHalves(byte[] signature) {
        int half = signature.length / 2;
        byte[] out = Arrays.copyOfRange(signature, half, signature.length + half);
        System.arraycopy(signature, 0, out, half, half);
        return out;
    }

    @Test
    void ecdsaSignaturesCrossVerifyWithTheJdk() throws Exception {
        SecureRandom random = new SecureRandom();
        KeyPairGenerator jdkKeys = KeyPairGenerator.getInstance("EC");
        jdkKeys.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair jdkPair = jdkKeys.generateKeyPair();
        Signature jdk = Signature.getInstance("SHA256withECDSAinP1363Format");
        jdk.initSign(jdkPair.getPrivate());
        jdk.update(MESSAGE);
        ECPublicKey jdkPublic = (ECPublicKey) jdkPair.getPublic();
        RsaSigner verifier = new RsaSigner(RsaSigner.DIGEST_TYPE_2);
        verifier.initVerify(new PublicKeyPrecomputed256(EcDomainParams.ofSize(256),
                jdkPublic.getW().getAffineX().toByteArray(), jdkPublic.getW().getAffineY().toByteArray()));
        // the core lays a signature out as s || r, P1363 as r || s
        assertTrue(verifier.verify(MESSAGE, swapHalves(jdk.sign())));

        EcKeyPairGenerator keys = new EcKeyPairGenerator(256, random);
        keys.generateKeyPair();
        RsaSigner signer = new RsaSigner(RsaSigner.DIGEST_TYPE_2);
        signer.initSign(keys.getPrivateKey(), random);
        byte[] signature = signer.sign(MESSAGE);
        PublicKey corePublic = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new java.security.spec.ECPoint(new BigInteger(1, keys.getPublicKey().getEncodedX()),
                        new BigInteger(1, keys.getPublicKey().getEncodedY())),
                jdkPublic.getParams()));
        jdk.initVerify(corePublic);
        jdk.update(MESSAGE);
        assertTrue(jdk.verify(swapHalves(signature)));
    }

    @Test
    void gost2001SignatureVerifiesWithBouncyCastle() {
        ECDomainParameters domain = new ECDomainParameters(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-A"));
        ECPoint g = domain.getG().normalize();
        Curve curve = new Curve(domain.getCurve().getField().getCharacteristic().toByteArray(),
                domain.getCurve().getA().toBigInteger().toByteArray(), domain.getCurve().getB().toBigInteger().toByteArray(),
                domain.getN().toByteArray(), g.getAffineXCoord().toBigInteger().toByteArray(),
                g.getAffineYCoord().toBigInteger().toByteArray());
        SeededRandomGenerator random = new SeededRandomGenerator(new SecureRandom().generateSeed(40));
        KeyPairGenerator2 keys = new KeyPairGenerator2(curve, random);
        keys.generate();
        byte[] hash = new byte[32];
        new SecureRandom().nextBytes(hash);
        HashSigner256 signer = new HashSigner256();
        signer.setupSign(keys.getPrivateKey(), random);
        byte[] signature = signer.sign(hash);

        ECGOST3410Signer bc = new ECGOST3410Signer();
        bc.init(false, new ECPublicKeyParameters(domain.getCurve().createPoint(
                new BigInteger(1, keys.getPublicKey().getEncodedX()), new BigInteger(1, keys.getPublicKey().getEncodedY())), domain));
        // Bouncy Castle reads the hash little-endian, the core big-endian
        byte[] reversed = new byte[32];
        for (int i = 0; i < 32; i++) {
            reversed[i] = hash[31 - i];
        }
        assertTrue(bc.verifySignature(reversed, new BigInteger(1, Arrays.copyOf(signature, 32)),
                new BigInteger(1, Arrays.copyOfRange(signature, 32, 64))));
    }

    @Test
    void rsaOaepDecryptsWhatTheJdkEncrypts() throws Exception {
        SecureRandom random = new SecureRandom();
        RsaKeyPairBuilder keys = new RsaKeyPairBuilder(1024, random);
        keys.generateKeyPair();
        PrivateKeyParams publicKey = keys.getPublicKey();
        Cipher jdk = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        jdk.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, publicKey.toBytes()), new BigInteger(1, publicKey.toCachedBytes()))));
        byte[] encrypted = jdk.doFinal(MESSAGE);

        OaepCipher cipher = new OaepCipher(OaepCipher.DIGEST_TYPE_0);
        cipher.init(OaepCipher.DECRYPT, keys.getPrivateKey(), random);
        cipher.update(encrypted, 0, encrypted.length);
        assertArrayEquals(MESSAGE, cipher.doFinal());
    }

    @Test
    void binaryCurveSumOf33PAnd31TimesMinusPIs2P() {
        DSTU4145ECParams curve = DSTU4145ECParams.DEFAULT_7;
        BinaryCurveMultiplier multiplier = new BinaryCurveMultiplier(curve);
        AffinePoint p = new AffinePoint(curve.getBasePoint().getX(), curve.getBasePoint().getY());
        long[] minusY = multiplier.getField().newElement();
        FieldArithmetic.add(p.getX(), p.getY(), minusY);
        int[] a = new int[curve.getOrder().length];
        int[] b = new int[a.length];
        int[] two = new int[a.length];
        a[a.length - 1] = 33;
        b[b.length - 1] = 31;
        two[two.length - 1] = 2;
        AffinePoint sum = new AffinePoint(multiplier.getField().newElement(), multiplier.getField().newElement());
        AffinePoint doubled = new AffinePoint(multiplier.getField().newElement(), multiplier.getField().newElement());
        // the last signed digit adds -(-P) to P, which doubles P
        multiplier.multiplyTwo(p, a, new AffinePoint(p.getX(), minusY), b, sum);
        multiplier.multiply(p, two, doubled);
        assertArrayEquals(doubled.getX(), sum.getX());
        assertArrayEquals(doubled.getY(), sum.getY());
    }

    @Test
    void evenModulusInversesStayRightOnTheSameField() {
        MontgomeryField field = new MontgomeryField(new int[] {0, 1000});
        int[] inverse = new int[2];
        field.modInverse(new int[] {0, 3}, inverse);
        assertArrayEquals(new int[] {0, 667}, inverse);
        field.modInverse(new int[] {0, 7}, inverse);
        assertArrayEquals(new int[] {0, 143}, inverse);
    }

    @Test
    void aRejectedSignatureLeavesNoMessageForTheNextVerify() throws Exception {
        KeyPairGenerator jdkKeys = KeyPairGenerator.getInstance("DSA");
        jdkKeys.initialize(1024);
        DSAPrivateKey key = (DSAPrivateKey) jdkKeys.generateKeyPair().getPrivate();
        DSAParams p = key.getParams();
        GfPrecomputedElement params = new GfPrecomputedElement(p.getP().toByteArray(), p.getQ().toByteArray(),
                p.getG().toByteArray());
        RandomizedSigner signer = new RandomizedSigner();
        signer.initSign(new WordKey(params, key.getX().toByteArray()), new SecureRandom());
        byte[] signature = signer.sign(MESSAGE);
        RandomizedSigner verifier = new RandomizedSigner();
        verifier.initVerify(new PrecomputedPublicKey(params, p.getG().modPow(key.getX(), p.getP()).toByteArray()));
        assertFalse(verifier.verify("another order".getBytes(StandardCharsets.US_ASCII), new byte[3]));
        assertTrue(verifier.verify(MESSAGE, signature));
    }
}
