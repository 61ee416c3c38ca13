/*
 * Wraps a hex-encoded DSTU 4145 public key into a SubjectPublicKeyInfo under
 * OidUA.PKI_DSTU4145_PB_LE, choosing curve parameters from a string id, and returns the encoding
 * as hex.
 */
package com.melrinia.util.security;

import com.melrinia.security.GepardManager;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.OutputSink;
import com.melrinia.security.gost.test.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

public abstract class Dstu4145KeyUtils {

    public static String encodeDstu4145Spki(String publicKey, String ecParamId) {
        SubjectPublicKeyInfo result = null;
        // Only the exact string "DEFAULT_2" selects DSTU4145ECParams.DEFAULT_5; every other id,
        // null included, selects DEFAULT_7.
        if ("DEFAULT_2".equals(ecParamId))
            result = GepardManager.getDSTU4145SubjectPublicKeyInfo(OidUA.PKI_DSTU4145_PB_LE, DSTU4145ECParams.DEFAULT_5, OutputSink.DEFAULT, Utils.hex2bytes(publicKey));
        else
            result = GepardManager.getDSTU4145SubjectPublicKeyInfo(OidUA.PKI_DSTU4145_PB_LE, DSTU4145ECParams.DEFAULT_7, OutputSink.DEFAULT, Utils.hex2bytes(publicKey));
        return Utils.bytes2hex(result.encode());
    }

}
