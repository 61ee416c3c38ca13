/*
 * Holds a reference to a private key kept on a token: the keystore URL, algorithm parameters, an
 * external id and a flag for whether parameters are optional, all fixed at construction. No key
 * material is exposed, since getEncoded always throws UnsupportedOperationException.
 */
package com.melrinia.security.scard;

import com.melrinia.security.EncodedKeyView;
import com.melrinia.security.GostAlgParams;

import java.net.URL;

public class MultiSoftGOST3410ECPrivateKey implements EncodedKeyView {
        private GostAlgParams algParams;
        private URL ksUrl;
        private int externalId;
        private boolean paramsOptional;

        public MultiSoftGOST3410ECPrivateKey(URL ksUrl, GostAlgParams algParams, int externalId, boolean paramsOptional) {
            this.algParams = algParams;
            this.externalId = externalId;
            this.paramsOptional = paramsOptional;
            this.ksUrl = ksUrl;
        }

        @Override
        public GostAlgParams getAlgParams() {
            return algParams;
        }

        public URL getKsURL() {
            return ksUrl;
        }

        public int getExternalId() {
            return externalId;
        }

        public boolean isParamsOptional() {
            return paramsOptional;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }
    };
