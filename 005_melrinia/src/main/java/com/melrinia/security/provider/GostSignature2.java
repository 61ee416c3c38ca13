/*
 * Wraps a signature engine that is chosen per key. The constructor picks an engine from the
 * algorithm params. initSign or initVerify then replace it with an engine matched to the key and
 * set a mode that sign and verify check before delegating. Calls must run init first, so sign
 * before initSign throws IllegalStateException. The inherited provider field follows the current
 * engine's provider after construction and initSign.
 */
package com.melrinia.security.provider;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.PublicKey;
import com.melrinia.security.ccom.CComGOST3410PrivateKey;
import com.melrinia.security.scard.MultiSoftGOST3410ECPrivateKey;
import com.melrinia.security.scard.SmartCardCryptoProvider;

import java.net.URL;

public class GostSignature2 extends SignatureEngine {
    protected static final int STATE_NONE   = 0;
    protected static final int STATE_SIGN   = 1;
    protected static final int STATE_VERIFY = 2;

    protected int state;
    protected SignatureEngine engine;

    /**
     * Picks the provider for the algorithm derived from params; engine and provider are replaced
     * again by initSign or initVerify.
     */
    GostSignature2(GostAlgParams params) throws CryptoException {
        // Starts with a placeholder provider because super must run first, and the real provider
        // is known only after the engine lookup below.
        super(NullProvider.INSTANCE);
        CryptoFactory instance = CryptoFactory.getInstance();
        GostAlgorithm gostAlgorithm = CryptoFactory.signIdFor(params);
        AbstractCryptoFactory findProvider = instance.findProvider(gostAlgorithm);
        engine = findProvider.getSignEngine(params);
        provider = engine.provider;
        state = STATE_NONE;
    }
    @Override
    public void initSign(EncodedKeyView encoded){
        CryptoFactory instance = CryptoFactory.getInstance();
        GostAlgParams params = encoded.getAlgParams();
        GostAlgorithm gostAlgorithm = CryptoFactory.signIdFor(params);
        AbstractCryptoFactory findProvider;
        try {
            // The key's runtime type chooses where the provider comes from. Crypto-com keys search
            // only the three CRYPTO_COM types. Multi-soft keys get a provider built from their key
            // store URL. All other keys search only STANDARD.
            if (encoded instanceof CComGOST3410PrivateKey){
                findProvider = instance.findProvider(gostAlgorithm, 
                    CryptoProviderType.CRYPTO_COM,
                    CryptoProviderType.CRYPTO_COM33, 
                    CryptoProviderType.CRYPTO_COM34);
            } else if(encoded instanceof MultiSoftGOST3410ECPrivateKey){
                MultiSoftGOST3410ECPrivateKey key = (MultiSoftGOST3410ECPrivateKey)encoded;
        	    URL ksURL = key.getKsURL();
            	SmartCardCryptoProvider instance2 = SmartCardCryptoProvider.getInstance(ksURL);
                findProvider = instance2.createCryptoCombine();
        	} else {
                findProvider = instance.findProvider(gostAlgorithm, CryptoProviderType.STANDARD);
                }
            engine = findProvider.getSignEngine(params);                
        }  catch (CryptoException e) {
            // Lookup failures are rethrown as unchecked exceptions because this override of
            // initSign declares no checked exceptions.
            throw new RuntimeException(e);
        } catch(FaultyCryptoException  e){
            throw new RuntimeException(e);
        }
        // State switches to signing only after the engine accepts the key, so a failed init leaves
        // the previous state.
        engine.initSign(encoded);
        provider = engine.provider;
        state = STATE_SIGN;
    }
    @Override
    public byte[] sign(byte[] data){
        // sign and verify check the mode so an engine initialized for one operation is never used
        // for the other.
        if (state != STATE_SIGN){
            throw new IllegalStateException("not in signing mode");
        }
        return engine.sign(data);
    }
    @Override
    public void initVerify(PublicKey key){
        CryptoFactory instance = CryptoFactory.getInstance();
        GostAlgParams params = key.getAlgParams();
        GostAlgorithm gostAlgorithm = CryptoFactory.signIdFor(params);
        try {
            // Unlike initSign, verification always uses the default provider search whatever the
            // key type. provider is not updated here, so it keeps the value from the constructor
            // or the last initSign.
            engine = instance.findProvider(gostAlgorithm).getSignEngine(params);
        } catch (CryptoException e) {
            throw new RuntimeException(e);
        }
        engine.initVerify(key);;
        state = STATE_VERIFY;
    }
    @Override
    public boolean verify(byte[] data, byte[] signature){
        if (state != STATE_VERIFY){
            throw new IllegalStateException("not in verifying mode");
        }
        return engine.verify(data, signature);
    }
}
