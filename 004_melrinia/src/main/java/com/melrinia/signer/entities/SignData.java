/*
 * Describes what to sign. ofBytes wraps raw data whose digest still has to be computed, while
 * ofStream takes the finished digest of a SignDataOutputStream; the nested builder then sets
 * attached mode and signed attributes before build.
 */
package com.melrinia.signer.entities;

public class SignData {

    private final byte[] data;
    boolean attached;
    Pkcs9Attribute[] signedAttributes;
    boolean computeDigest;

    SignData(byte[] data) {
        this.data = data;
    }

    public static SignPropertiesBuilder ofBytes(byte[] data) {
        return new SignPropertiesBuilder(data, true);
    }

    /**
     * getDigest finalizes the stream's digest, so every byte must be written to the stream before
     * this call.
     */
    public static SignPropertiesBuilder ofStream(SignDataOutputStream out) {
        return new SignPropertiesBuilder(out.getDigest(), false);
    }

    public byte[] getData() {
        return data;
    }

    public boolean isComputeDigest() {
        return computeDigest;
    }

    public boolean isAttached() {
        return attached;
    }

    public Pkcs9Attribute[] getSignedAttributes() {
        return signedAttributes;
    }

    public static final class SignPropertiesBuilder {

        private final SignData signData;

        SignPropertiesBuilder(byte[] data, boolean computeDigest) {
            this.signData = new SignData(data);
            signData.computeDigest = computeDigest;
        }

        public SignPropertiesBuilder attached() {
            signData.attached = true;
            return this;
        }

        /**
         * Stores the varargs array itself: a call with no arguments gives an empty array, and
         * never calling leaves the field null.
         */
        public SignPropertiesBuilder attributes(Pkcs9Attribute... attributes) {
            signData.signedAttributes = attributes;
            return this;
        }

        /**
         * Returns the same instance the builder keeps mutating, so builder calls made after build
         * still change it.
         */
        public SignData build() {
            return signData;
        }
    }
}
