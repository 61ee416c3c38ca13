/*
 * Turns encoded algorithm identifiers into parameter objects for the crypto layer: one path gives
 * elliptic-curve signature params, the other gives cipher params as rows. Both decode the bytes
 * into an AlgorithmIdentifier, accept only a fixed set of OIDs and hand the real extraction to
 * GepardManager. Null input, an unaccepted OID or any exception returns null, and exceptions are
 * printed rather than thrown.
 */
package com.melrinia.registrator;

import com.melrinia.security.GepardManager;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

public final class AlgorithmParamsParser {

    public static SignParamsSpec parseDstuSignParams(byte[] encodedParams) {
        if (encodedParams == null) {
            return null;
        }
        try {
            AlgorithmIdentifier signAlgId = AlgorithmIdentifier.getInstance(encodedParams);
            // Only the two DSTU 4145 OIDs pass; any other algorithm returns null before
            // GepardManager is called.
            if (!signAlgId.getAlgorithm().equals(OidUA.PKI_DSTU4145_ONB_LE) &&
                    !signAlgId.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE)) {
                return null;
            }

            DSTU4145Params dstu4145Params = GepardManager.getDSTU4145Params(signAlgId);
            return new DSTU4145ECSignParams(GepardManager.getDSTU4145EcParams(signAlgId.getAlgorithm(), dstu4145Params));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static CipherParam parseGostCipherParams(byte[] encodedParams) {
        if (encodedParams == null) {
            return null;
        }
        try {
            AlgorithmIdentifier cipherAlgId = AlgorithmIdentifier.getInstance(encodedParams);
            // Accepts the same two DSTU 4145 OIDs plus the GOST 34310 with 34311 OID.
            if (!cipherAlgId.getAlgorithm().equals(OidUA.PKI_DSTU4145_ONB_LE) &&
                !cipherAlgId.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE) &&
                !cipherAlgId.getAlgorithm().equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                return null;
            }
            return new CipherParam(GepardManager.getGOST28147CipherParams(cipherAlgId).toRows());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
