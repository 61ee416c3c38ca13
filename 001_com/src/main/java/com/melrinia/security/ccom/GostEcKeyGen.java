/*
 * Generates GOST EC key pairs without the 2012 mask, using fixed 36-byte opaque private keys and
 * 32-byte public coordinates. generate creates a new native key container for each pair and keeps
 * the results until the next call; the getters throw IllegalStateException until then.
 * getPublic(PrivateKey) derives a public key from an existing private key through that key's own
 * container and parameter id.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.GOST3410ECParamsWrapper;
import com.melrinia.security.GOST3410ECPublicKeyWrapper;
import com.melrinia.security.KeyGen;

final class GostEcKeyGen extends KeyGen
{
    private final GOST3410ECParams params;
    private final int paramId;
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;

    public GostEcKeyGen(GOST3410ECParams params)
    {
        super(CComCryptoCombine.provider2);

        this.params = params;
        paramId = CComParam.getParam(params);
    }

    /**
     * The master key argument is ignored; the constructor has already resolved the parameter id.
     */
    @Override
    public final void init(byte[] mkey)
    {
    }

    @Override
    public final void generate()
    {
        // The private key keeps this container, so getPublic(PrivateKey) later runs the native
        // call on the same context.
        CComKeyContainer container = new CComKeyContainer();
        byte[] privKey_ = new byte[ CryptoCom.OPAQUE_PRIVATE_KEY_LENGTH ];
        byte[] pubKeyX = new byte[ CryptoCom.ECGOST_PUB_X_LENGTH ];
        byte[] pubKeyY = new byte[ CryptoCom.ECGOST_PUB_Y_LENGTH ];

        CryptoCom.ECGOST_generate_key(container.getContext(), paramId, privKey_, pubKeyX, pubKeyY);

        privateKey = new CComGOST3410PrivateKey(params, privKey_, container);

        publicKey = new GOST3410ECPublicKeyWrapper(params, pubKeyX, pubKeyY);
    }

    @Override
    public final PrivateKey getPrivate()
    {
        if (privateKey == null) throw new IllegalStateException("not generated");
        return privateKey;
    }

    @Override
    public final PublicKey getPublic()
    {
        if (publicKey == null) throw new IllegalStateException("not generated");
        return publicKey;
    }

    @Override
    public final PublicKey getPublic(PrivateKey pr)
    {
        // Only a CComGOST3410PrivateKey is accepted, and its algorithm parameters must be a
        // GOST3410ECParamsWrapper, or the cast below throws ClassCastException.
        if (!(pr instanceof CComGOST3410PrivateKey))
        {
            throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + pr);
        }
        CComGOST3410PrivateKey privKey = (CComGOST3410PrivateKey) pr;
        int gostParamId = CComParam.getParam(((GOST3410ECParamsWrapper) privKey.getAlgParams()).getParams());

        byte[] pubKeyX = new byte[ CryptoCom.ECGOST_PUB_X_LENGTH ];
        byte[] pubKeyY = new byte[ CryptoCom.ECGOST_PUB_Y_LENGTH ];
        CryptoCom.ECGOST_generate_public_key(privKey.getKeyContainer().getContext(), gostParamId, privKey.getKey(), pubKeyX, pubKeyY);

        PublicKey pub = new GOST3410ECPublicKeyWrapper(params, pubKeyX, pubKeyY);
        return pub;
    }
}
