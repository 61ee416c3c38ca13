/*
 * Wraps a HashEngine, built from the S-box parameters that GepardManager returns for a DKE array,
 * as a DigestAdapter labeled with the GOST 34.311 algorithm identifier. Each digest call feeds in
 * the whole input and passes the final hash through PKIXUtils.swap.
 */
package com.melrinia.security;

import com.melrinia.security.core.HashEngine;
import com.melrinia.security.core.SBox;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

class KeyedGost3411Digest implements DigestAdapter {
    private final HashEngine hasher;
    private final AlgorithmIdentifier digestAlgorithm;

    KeyedGost3411Digest(final byte[] dke) {
        final SBox cipherParams = GepardManager.getCipherParamsByDke(dke);
        hasher = new HashEngine(cipherParams);
        hasher.init(new byte[32]);

        digestAlgorithm = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
    }

    @Override
    public byte[] digest(final byte[] input) {
        // A null input fails here with NullPointerException; one engine instance serves every
        // call.
        hasher.update(input, 0, input.length);
        return PKIXUtils.swap(hasher.doFinal());
    }

    @Override
    public AlgorithmIdentifier getDigestAlgorithm() {
        return digestAlgorithm;
    }
}
