/*
 * Signs data with a device-held key. It hashes locally with a digest chosen from the key's
 * SubjectPublicKeyInfo, and sends only that hash to the device's signHash. The device's signature
 * goes through PKIXUtils.swap before being returned.
 */
package com.melrinia.security.token;

import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

public class DeviceSignatureAdapter
	extends com.melrinia.security.DeviceSignatureAdapter {

	public DeviceSignatureAdapter(DevicePrivateKey privateKey) {
		super(privateKey);
	}

	public byte[] sign(byte[] data) throws CryptoException {
		DevicePrivateKey tprivateKey = (DevicePrivateKey)privateKey;
		DigestAdapter digestAdapter;
		try {
			digestAdapter = GepardManager.getDigestAdapter(
					SubjectPublicKeyInfo.getInstance(privateKey.getSubjectPublicKeyBytes()));
		} catch (PKIXException e) {
			throw new CryptoException(e.toString());
		} catch (KeyStorageException e) {
			throw new CryptoException(e);
		}
		// The caller's data is replaced by its hash, which is all the device receives.
		data = digestAdapter.digest(data);
		SessionContext sc = tprivateKey.getLoginContext().getSessionContext();
		// Checked before the device call, so a deleted or activated key throws
		// IllegalStateException here.
		tprivateKey.checkValidity();
		try {
			return PKIXUtils.swap(
					tprivateKey.getLoginContext().getDevice().getAPI().signHash(
							sc,
							tprivateKey.getKeypairInfo().getKeyId(),
							data));
		} catch (DeviceException e) {
			// Device failures are rethrown as CryptoException carrying the exception's suffix.
			throw new CryptoException(e.getSuffix());
		}
	}

}
