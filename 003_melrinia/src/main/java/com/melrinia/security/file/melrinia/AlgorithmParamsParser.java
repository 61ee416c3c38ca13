/*
 * Turns an encoded AlgorithmIdentifier into parameter objects for signing or hashing. Both methods
 * decode the bytes with AlgorithmIdentifier.getInstance, check the algorithm OID against a fixed
 * set, and pass the identifier to GepardManager to extract the parameters. Null input, an OID
 * outside the set, or any exception gives null, and an exception's stack trace is printed first.
 */
package com.melrinia.security.file.melrinia;

import com.melrinia.security.GepardManager;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.DigestParamsSpec;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

public final class AlgorithmParamsParser {
    public static SignParamsSpec parseSignParams(byte[] params) {
        if (params == null) {
            return null;
        } else {
            try {
                AlgorithmIdentifier aid = AlgorithmIdentifier.getInstance(params);
                // Only the two DSTU 4145 OIDs pass here, so PKI_GOST34310_WITH_GOST34311, which
                // parseDigestParams does accept, returns null for signing.
                if (!aid.getAlgorithm().equals(OidUA.PKI_DSTU4145_ONB_LE) && !aid.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE)) {
                    return null;
                } else {
                    DSTU4145Params dstu4145Params = GepardManager.getDSTU4145Params(aid);
                    return new DSTU4145ECSignParams(GepardManager.getDSTU4145EcParams(aid.getAlgorithm(), dstu4145Params));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public static DigestParamsSpec parseDigestParams(byte[] params) {
        if (params == null) {
            return null;
        } else {
            try {
                AlgorithmIdentifier aid = AlgorithmIdentifier.getInstance(params);
                if (!aid.getAlgorithm().equals(OidUA.PKI_DSTU4145_ONB_LE) && !aid.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE) && !aid.getAlgorithm().equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
                    return null;
                } else {
                    // The digest parameters are the GOST 28147 cipher parameters carried by the
                    // identifier, converted to rows and wrapped in a CipherParam.
                    return new CipherParam(GepardManager.getGOST28147CipherParams(aid).toRows());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
