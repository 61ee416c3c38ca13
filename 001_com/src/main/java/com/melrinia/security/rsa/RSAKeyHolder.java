/*
 * Pairs one RSAPublic with its matching RSAPrivate, as returned by RSAKeyPairGen.genKeyPair; the
 * constructor rejects a null for either half, so both getters always return a non-null key.
 */
package com.melrinia.security.rsa;

public class RSAKeyHolder {
    private RSAPublic publicKey;
    private RSAPrivate privateKey;


    public RSAKeyHolder(RSAPublic publicKey, RSAPrivate privateKey) {
        if(publicKey == null){
            throw new IllegalArgumentException("null public key");
        }  else if(privateKey == null){
            throw new IllegalArgumentException("null private key");
        }
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    public RSAPublic getPublic() {
        return this.publicKey;
    }

    public RSAPrivate getPrivate() {
        return this.privateKey;
    }
}
