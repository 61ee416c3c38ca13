package com.melrinia.ui;

public final class KeyPairManager {

    private final RandomWordSource randomSource;
    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;
    private final ParamSet2001 parameters;

    public KeyPairManager(ParamSet2001 params, RandomWordSource randomSource) {
        this.randomSource = randomSource;
        parameters = params;
    }
    /**
     * Generates the key pair
     */
    public final void generate() {
        int[] p = parameters.getModulus();
        ModularIntMath vcg = new ModularIntMath(512 / 64);
        int[] pm2 = new int[512 / 64];
        vcg.subtract(p, vcg.getTwo(), pm2);

        //Random value bounded by p - 2, then incremented by one
        int[] keyElement = new int[512 / 64];
        vcg.randomBelowFrom(randomSource, pm2, keyElement);
        vcg.add(keyElement, vcg.getOne(), keyElement);
        privateKey = new PrivateKey(parameters, keyElement);

        publicKey = derivePublicKey(privateKey);
    }
    /**
     * Returns the generated public key
     */
    public final PublicKey getPublicKey() {
        if (publicKey == null) {
            throw new IllegalStateException("key pair were not generated");
        }
        return publicKey;
    }
    /**
     * Returns the generated private key
     */
    public final PrivateKey getPrivateKey() {
        if (privateKey == null) {
            throw new IllegalStateException("key pair were not generated");
        }
        return privateKey;
    }

    /**
     * Parameter set getter, returns parameter set associated with key pair
     */
    public final ParamSet2001 getParameters() {
        return parameters;
    }

    /**
     * Derives the public key belonging to the given private key.
     */
    public static PublicKey derivePublicKey(PrivateKey privKey) {
        ParamSet2001 params = privKey.getParameters();
        KeyPairEngine helper = new KeyPairEngine(params);
        ArrayGroup g = params.getGenerator();

        ArrayGroup publicElement = new ArrayGroup(helper.getMath().getZero(), helper.getMath().getZero());
        helper.multiply(g, privKey.getElement(), publicElement);
        return new PublicKey(params, publicElement);
    }
}
