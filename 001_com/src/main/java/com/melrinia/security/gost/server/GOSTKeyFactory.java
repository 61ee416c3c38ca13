package com.melrinia.security.gost.server;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Key factory that handles GOSTPublicKey and GOSTPublicKeySpec only.
 */
public final class GOSTKeyFactory extends KeyFactorySpi {

    /**
     * Translates a key to a GOSTPublicKey.
     * Only GOSTPublicKey keys are accepted.
     *
     * @param key the key to be translated.
     * @return the translated key.
     * @exception InvalidKeyException if the key is not a GOSTPublicKey.
     */
    protected final Key engineTranslateKey(Key key) throws InvalidKeyException {
        // Any other key type, and null, fails instanceof and is rejected with InvalidKeyException.
        if (key instanceof GOSTPublicKey) {
            // Returns a new GOSTPublicKey built from the params and y, not the same instance.
            return new GOSTPublicKey((GOSTPublicKey) key);
        }
        throw new InvalidKeyException("Only keys of type GOSTPublicKey can be " + "translated.");
    }

    /**
     * Gets a key specification.
     * A GOSTPublicKeySpec is always returned; the requested class is ignored.
     *
     * @param key the key for which the specification is to be returned.
     * @param keySpecClass the specification class.
     * @return the specification of the key.
     * @exception InvalidKeySpecException if <code>key</code> is not
     * a <code>GOSTPublicKey</code>.
     */
    protected final KeySpec engineGetKeySpec(Key key, Class keySpecClass)
                                                      throws InvalidKeySpecException {
        if (key instanceof GOSTPublicKey) {
            // The local variable takes the class name and shadows it within this block.
            GOSTPublicKey GOSTPublicKey = (GOSTPublicKey) key;
            return new GOSTPublicKeySpec(GOSTPublicKey.getParams(),
                                         GOSTPublicKey.getY());
        } else {
            throw new InvalidKeySpecException("Can only convert GOSTPublickKey keys.");
        }
    }

    /**
     * Generates a public key object from the given key specification.
     * Only {@link GOSTPublicKeySpec} is allowed.
     *
     * @param keySpec the key specification.
     * @return the public key.
     * @exception InvalidKeySpecException if the specification is not a
     * <code>GOSTPublicKeySpec</code>.
     */
    protected final PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {

        // A null spec fails instanceof and gets InvalidKeySpecException.
        if (keySpec instanceof GOSTPublicKeySpec) {
            GOSTPublicKeySpec spec = (GOSTPublicKeySpec) keySpec;
            // getY() returns a clone, so the new key does not share the spec's array.
            return new GOSTPublicKey(spec.getParams(), spec.getY());
        }
        throw new InvalidKeySpecException("Only GOST key specs allowed.");
    }

    protected final PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        // Every spec is rejected, GOSTPrivateKeySpec included.
        throw new InvalidKeySpecException("GOSTPrivateKeySpec key specs not allowed.");
    }
}
