package com.melrinia.security.gost;

import com.melrinia.security.AlgParamSpec;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GOST3410ECPublicKeyWrapper2012;
import com.melrinia.security.GostKeyBase;
import com.melrinia.security.GostOidTable;
import com.melrinia.security.PublicKey;

import java.net.URL;

/**
 * Key pair generator of a smart-card ("mskey") key store: the card generates the pair in its next
 * free container from a seed hashed from the caller's entropy and fresh random bytes; only the
 * public part leaves the card, the private key is a reference to the container.
 */
public class GostKeyPairGenerator3 extends GostKeyHandler {
    private URL storeUrl;
    private String paramSet;
    private GostHash digest;
    private GostKeyBase privateKey;
    private PublicKey publicKey;

    public GostKeyPairGenerator3(URL storeUrl, String paramSet) {
        this.storeUrl = storeUrl;
        this.paramSet = paramSet;
        this.digest = CryptoFactory.getInstance().getDigestEngine();
        this.digest.init(new byte[32]);
    }

    public GostKeyPairGenerator3(URL storeUrl) {
        this(storeUrl, null);
    }

    @Override
    public void setEntropy(byte[] entropy) {
        if (entropy != null)
            digest.update(entropy);
    }

    @Override
    public void wipe() {
        privateKey = null;
        publicKey = null;
        if (paramSet == null)
            throw new IllegalStateException("illegal params");
        byte[] random = new byte[32];
        CryptoFactory.getInstance().getRndGenerator().fillRandom(random);
        digest.update(random);
        CardSession session = CardSession.findSession(storeUrl);
        int container = session.getContainerCount();
        byte[] keyBytes = session.computeMac(container, paramSet, digest.doFinal());
        AlgParamSpec spec = GostOidTable.getParamSpec(paramSet);
        privateKey = new GostKeyInfo2(storeUrl, spec, container, true);
        publicKey = makePublicKey(keyBytes, spec);
    }

    @Override
    public GostKeyBase getPrivateKey() {
        if (privateKey == null)
            throw new IllegalStateException("not generated");
        return privateKey;
    }

    @Override
    public PublicKey getPublicKey() {
        if (publicKey == null)
            throw new IllegalStateException("not generated");
        return publicKey;
    }

    @Override
    public PublicKey derivePublicKey(GostKeyBase privKey) {
        if (!(privKey instanceof GostKeyInfo2))
            throw new IllegalArgumentException("not a card key: " + privKey);
        GostKeyInfo2 key = (GostKeyInfo2) privKey;
        return makePublicKey(CardSession.findSession(key.getUrl()).readKey(key.getMode()), key.getParamSpec());
    }

    // The key bytes hold the X coordinate followed by the Y coordinate.
    private static PublicKey makePublicKey(byte[] keyBytes, AlgParamSpec spec) {
        int size = spec.getNBits() / 8;
        byte[] x = new byte[size];
        byte[] y = new byte[size];
        System.arraycopy(keyBytes, 0, x, 0, size);
        System.arraycopy(keyBytes, size, y, 0, size);
        if (spec instanceof GOST3410ECParamsWrapper2012)
            return new GOST3410ECPublicKeyWrapper2012(((GOST3410ECParamsWrapper2012) spec).getParams(), x, y);
        if (spec instanceof GOST3410ECParamsWrapper)
            return new GostPublicKey(((GOST3410ECParamsWrapper) spec).getParams(), x, y);
        throw new IllegalArgumentException("unknown params: " + spec.getOID());
    }
}
