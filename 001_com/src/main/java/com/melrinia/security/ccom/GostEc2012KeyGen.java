/*
 * Generates 2012-variant GOST EC key pairs through ECGOST_generate_key, with ECGOST2012_ALG_MASK
 * ORed into the parameter id. The constructor fixes the key length from the parameter set, and
 * generate fills a fresh native key container and its buffers. The getters return the results and
 * throw until generate has run. getPublic(PrivateKey) recomputes a public key from an existing
 * private key's container and parameters.
 */
package com.melrinia.security.ccom;

import com.melrinia.security.PrivateKey;
import com.melrinia.security.PublicKey;
import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.GOST3410ECParamsWrapper2012;
import com.melrinia.security.GOST3410ECPublicKeyWrapper2012;
import com.melrinia.security.KeyGen;

final class GostEc2012KeyGen extends KeyGen
{
    private final GOST3410ECParams2012 params;
    private final int paramId;
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;

    private final int keyLength;

    public GostEc2012KeyGen(GOST3410ECParams2012 params)
    {
        super(CComCryptoCombine.provider2);

        this.params = params;
        paramId = CComParam.getParam(params);

        // DEFAULT_2 and DEFAULT_3 select 64-byte coordinates; every other parameter set gets
        // 32-byte coordinates.
        if (params.equals(GOST3410ECParams2012.DEFAULT_2) || params.equals(GOST3410ECParams2012.DEFAULT_3))
        {
            keyLength = 64;
        }
        else
        {
            keyLength = 32;
        }
    }

    /**
     * The master key is ignored; generation needs no setup beyond the constructor.
     */
    @Override
    public final void init(byte[] mkey)
    {
    }

    @Override
    public final void generate()
    {
        // Each generated key gets its own container, which the private key keeps, so
        // getPublic(PrivateKey) later runs its native call on the same context.
        CComKeyContainer container = new CComKeyContainer();
        // The private buffer is four bytes longer than a coordinate: 36 bytes for 32-byte keys and
        // 68 bytes for 64-byte keys.
        byte[] privKey_ = new byte[ keyLength + 4 ];
        byte[] pubKeyX = new byte[ keyLength ];
        byte[] pubKeyY = new byte[ keyLength ];

        CryptoCom.ECGOST_generate_key(container.getContext(), paramId | CryptoCom.ECGOST2012_ALG_MASK, privKey_, pubKeyX, pubKeyY);

        privateKey = new CComGOST3410PrivateKey(params, privKey_, container);

        publicKey = new GOST3410ECPublicKeyWrapper2012(params, pubKeyX, pubKeyY);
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
        // Anything other than a CComGOST3410PrivateKey is rejected. Its algorithm parameters must
        // also be a GOST3410ECParamsWrapper2012, or the cast below throws ClassCastException.
        if (!(pr instanceof CComGOST3410PrivateKey))
        {
            throw new IllegalArgumentException("not CComGOST3410PrivateKey: " + pr);
        }
        CComGOST3410PrivateKey privKey = (CComGOST3410PrivateKey) pr;
        GOST3410ECParamsWrapper2012 paramWrapper = (GOST3410ECParamsWrapper2012) privKey.getAlgParams();
        int gostParamId = CComParam.getParam(paramWrapper.getParams());

        // Buffers sized from the key's own parameter set.
        GOST3410ECParams2012 keyParams = paramWrapper.getParams();
        // Same rule as the constructor: DEFAULT_2 or DEFAULT_3 give 64-byte coordinates, so a
        // DEFAULT_2 key yields 64-byte X and Y, and every other set gives 32.
        int keyLen = (keyParams.equals(GOST3410ECParams2012.DEFAULT_2) || keyParams.equals(GOST3410ECParams2012.DEFAULT_3)) ? 64 : 32;
        byte[] pubKeyX = new byte[ keyLen ];
        byte[] pubKeyY = new byte[ keyLen ];

        CryptoCom.ECGOST_generate_public_key(privKey.getKeyContainer().getContext(), gostParamId | CryptoCom.ECGOST2012_ALG_MASK, privKey.getKey(), pubKeyX, pubKeyY);

        // The result uses the key's params.
        PublicKey pub = new GOST3410ECPublicKeyWrapper2012(keyParams, pubKeyX, pubKeyY);
        return pub;
    }
}
