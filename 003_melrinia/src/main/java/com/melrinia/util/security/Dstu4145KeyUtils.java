/*
 * Turns a hex-encoded DSTU 4145 public key into an encoded SubjectPublicKeyInfo, returned as hex.
 * The identifier argument only selects which curve parameter set goes into the structure; the
 * algorithm OID and S-box stay the same.
 */
package com.melrinia.util.security;

import com.melrinia.util.CodecUtils;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.GepardManager;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.SBox;
import com.melrinia.security.token.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

public abstract class Dstu4145KeyUtils {
	
	public static String buildSubjectKeyInfoHex (String dstu4145PublicKeyAsHex, String signatureAlgorithmIdentifier) {
		SubjectPublicKeyInfo  spki = null;

		PolicyOid algorithm = OidUA.PKI_DSTU4145_PB_LE;
		
		// Only the exact string "DEFAULT_2" selects DEFAULT_5. Any other value, null included,
		// falls through to DEFAULT_7.
		if ("DEFAULT_2".equals(signatureAlgorithmIdentifier)) {
			spki = GepardManager.getDSTU4145SubjectPublicKeyInfo(algorithm, DSTU4145ECParams.DEFAULT_5, SBox.sBox1, CodecUtils.fromHexString(dstu4145PublicKeyAsHex));
		}
		else {
			spki = GepardManager.getDSTU4145SubjectPublicKeyInfo(algorithm, DSTU4145ECParams.DEFAULT_7, SBox.sBox1, CodecUtils.fromHexString(dstu4145PublicKeyAsHex));
		}
		
		return Utils.bytes2hex(spki.encode());
		
	}
	
}
