package com.melrinia.signer;

import com.melrinia.signer.entities.DataFormat;
import com.melrinia.signer.entities.Pkc9Attribute;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Data to sign plus its options; built only through SignPropertiesBuilder.
 */
public class SignData {

    private final String data;
    private final DataFormat dataFormat;
    private boolean attached;
    /**
     * Digest is computed by default; digest() clears it to mark the data as already a digest.
     */
    private boolean computeDigest = true;
    private boolean addUserCertificate;
    private final Map<String, Object> signedAttributes;

    private SignData(String data, DataFormat dataFormat) {
        this.data = data;
        this.dataFormat = dataFormat;
        this.signedAttributes = new HashMap<>();
    }

    /**
     * Returns a builder for signed attributes based on byte array for hex format.
     * @param data
     * @return {@link SignData.SignPropertiesBuilder}
     */
    public static SignPropertiesBuilder asByteArray(byte[] data) {
        // Bytes are turned into a hex string, so the format is always HEX here.
        return asString(ByteConverter.toHex(data));
    }

    /**
     * Returns a builder for signed attributes based on {@link InputStream} for hex format.
     * @param data
     * @return {@link SignData.SignPropertiesBuilder}
     */
    public static SignPropertiesBuilder asStream(InputStream data) {
        throw new UnsupportedOperationException("Method not implemented yet");
    }

    /**
     * Returns a builder for signed attributes based on {@link String} for hex format.
     * @param data
     * @return {@link SignData.SignPropertiesBuilder}
     */
    public static SignPropertiesBuilder asString(String data) {
        return asString(data, DataFormat.HEX);
    }

    /**
     * Returns a builder for signed attributes based on {@link String} for specific data format.
     * @param data
     * @return {@link SignData.SignPropertiesBuilder}
     */
    public static SignPropertiesBuilder asString(String data, DataFormat dataFormat) {
        return new SignPropertiesBuilder(data, dataFormat);
    }

    /**
     * Returns data for sign.
     */
    public String getData() {
        return data;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    /**
     * Puts in only options that differ from their defaults, so a plain signing gives an empty map.
     * Returns the live attribute map, not a copy.
     */
    public Map<String, Object> getSignProperties() {
        Map<String, Object> properties = new HashMap<>();

        if (attached) {
            properties.put("attached", attached);
        }
        if (!computeDigest) {
            properties.put("computeDigest", computeDigest);
        }
        if (addUserCertificate) {
            properties.put("addUserCertificate", addUserCertificate);
        }
        // Attributes are included only when attributes() was given at least one.
        if (!signedAttributes.isEmpty()) {
            properties.put("signedAttributes", signedAttributes);
        }

        return properties;
    }

    public static final class SignPropertiesBuilder {

        /**
         * The builder changes this one instance directly, so calling it after build() also changes
         * the object already returned.
         */
        private final SignData signData;

        private SignPropertiesBuilder(String data, DataFormat dataFormat) {
            this.signData = new SignData(data ,dataFormat);
        }

        /**
         * Sets attached signing.
         * @return this builder
         */
        public SignPropertiesBuilder attached() {
            signData.attached = true;
            return this;
        }

        /**
         * Sets digest signing.
         * @return this builder
         */
        public SignPropertiesBuilder digest() {
            signData.computeDigest = false;
            return this;
        }

        /**
         * Sets adding user certificate.
         * @return this builder
         */
        public SignPropertiesBuilder addUserCertificate() {
            signData.addUserCertificate = true;
            return this;
        }

        /**
         * Sets signed attributes.
         * @param attributes signed attributes
         * @return this builder
         */
        public SignPropertiesBuilder attributes(Pkc9Attribute... attributes) {
            // An empty array is skipped, so calling attributes() with no arguments leaves earlier
            // attributes in place; a non-empty one replaces them.
            if (attributes.length > 0) {
                signData.signedAttributes.put("attributes", attributes);
            }
            return this;
        }

        /**
         * Builds new SignData instance
         * @return new instance of {@link SignData}
         */
        public SignData build() {
            return signData;
        }
    }
}
