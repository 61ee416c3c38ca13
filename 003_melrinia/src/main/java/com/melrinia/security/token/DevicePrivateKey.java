/*
 * Represents a key pair held on a hardware device. Every operation goes through the login
 * context's device API and session, while a KeypairInfo holds the name and ids. Certificates and
 * the public key are fetched lazily and cached. store() writes the name, ids and cached
 * certificates back to the device. delete() and activateFutureKey() drop the KeypairInfo and clear
 * isValid, so later calls guarded by checkValidity throw IllegalStateException. copyTo moves the
 * key between two devices by a signed secure-copy exchange.
 */
package com.melrinia.security.token;

import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.SecurityCheckException;
import com.melrinia.security.SignEngine;
import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.SBox;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;
import com.melrinia.util.BitString;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class DevicePrivateKey extends PrivateKey {

	/**
	 * Supplies both the device and the session context that every device API call needs.
	 */
	private final LoginContext loginContext;
	private KeypairInfo keypairInfo;
	/**
	 * isKeyStored starts true, is set by the package constructor and is set back to true by
	 * store(); the future-key methods refuse to run while it is false. isValid is set by both
	 * constructors and cleared by delete() and activateFutureKey().
	 */
	private boolean isKeyStored = true, isValid;
	/**
	 * A null value means the list has not been loaded yet; getCertificates fills it on first use.
	 */
	private Vector certificates = null;
	private DevicePublicKey publicKey;
	/**
	 * Set only by the protected constructor, and cleared on the future key when it is activated.
	 */
	private boolean isFutureKey = false;

	public long getKeypairId() {
		return keypairInfo.getExtId();
	}

	public void setKeypairId(long keypairId) {
		if (keypairInfo == null) throw new RuntimeException("keypairInfo null");
		keypairInfo.setExtId(keypairId);
	}

	public int getSystemId() {
		return keypairInfo.getSystemId();
	}

	public void setSystemId(int systemId) {
		if (keypairInfo == null) throw new RuntimeException("keypairInfo null");
		keypairInfo.setSystemId(systemId);
	}

	public String getName() {
		return keypairInfo.getName();
	}

	public void setName(String name) {
		if (keypairInfo == null) throw new RuntimeException("keypairInfo null");
		// Renaming to the current name returns early, so a key never collides with its own name in
		// the duplicate check below.
		if (keypairInfo.getName() != null &&
				keypairInfo.getName().equals(name)) return;
		// Duplicate names are rejected with code 102 only on devices that can hold many keys.
		if (loginContext.getDevice().canContainManyKeys() &&
				loginContext.getDevice().containsKey(name)) {
			throw new DeviceException(102);
		}
		keypairInfo.rename(name);
	}

	public String getSystemName() {
		return null;

	}

	public void setSystemName(String systemName) {

	}

	public byte[] getParams() {
		return loginContext.getDevice().getAPI().getKeypairParams(loginContext.getSessionContext(), keypairInfo.getKeyId());
	}

	public Vector getCertificates() {
		// An empty device list leaves the cache null, so the next call asks the device again. Any
		// exception returns null and caches nothing.
		if (certificates == null) {

			try {
				byte[][] certList =
						loginContext.getDevice().getAPI().getCertList(loginContext.getSessionContext(), keypairInfo.getKeyId());
				if (certList.length != 0)
					certificates = new Vector(Arrays.asList(certList));
			} catch (Exception e) {

				return null;
			}

		}
		return certificates;
	}

	public void setCertificates(Vector certificates) {
		this.certificates = certificates;
	}

	public KeyStorage getKeyStorage() {
		return loginContext.getDevice();
	}

	public void setDate(Date date) {

	}

	public Date getDate() {
		return null;
	}

	public byte[] getSubjectPublicKeyBytes() {
		SubjectPublicKeyInfo spki;

		// Parameter ids "DEFAULT_1" and "DEFAULT_2" use fixed DSTU 4145 curve parameters
		// (DEFAULT_7 and DEFAULT_5) with sBox1 and the PB_LE OID. Other ids parse the device's
		// stored keypair parameters instead. In every branch the public point goes through
		// PKIXUtils.swap first.
		if (loginContext.getDevice().getAPI().getiBankParamsId().equals("DEFAULT_1")) {
			byte[] qc = PKIXUtils.swap(getPublicKey().getQc());
			spki = GepardManager.getDSTU4145SubjectPublicKeyInfo(
					OidUA.PKI_DSTU4145_PB_LE,
					DSTU4145ECParams.DEFAULT_7,
					SBox.sBox1,
					qc
			);
		} else if (loginContext.getDevice().getAPI().getiBankParamsId().equals("DEFAULT_2")) {
			byte[] qc = PKIXUtils.swap(getPublicKey().getQc());
			spki = GepardManager.getDSTU4145SubjectPublicKeyInfo(
					OidUA.PKI_DSTU4145_PB_LE,
					DSTU4145ECParams.DEFAULT_5,
					SBox.sBox1,
					qc
			);
		} else {
			byte[] keypairParams = loginContext.getDevice().getAPI().getKeypairParams(loginContext.getSessionContext(), keypairInfo.getKeyId());
			try {
				AlgorithmIdentifier algId = AlgorithmIdentifier.getInstance(keypairParams);
				byte[] qc = PKIXUtils.swap(getPublicKey().getQc());
				BitString bs = GepardManager.convertPubKeyBytesToBitString(algId.getAlgorithm(), qc);
				spki = new SubjectPublicKeyInfo(algId, bs);
			} catch (PKIXException e) {
				// An unparsable parameter blob from the device surfaces as DeviceException code
				// 213.
				throw new DeviceException(213);
			}
		}
		return spki.encode();
	}

	public boolean isAvailable() {
		return isValid;
	}

	public boolean hasPassword() {
		return false;
	}

	public void changePassword(char[] oldPassword, char[] newPassword) {

	}

	public void store() {
		if (!loginContext.isSessionOpened()) {
			throw new RuntimeException("Session is not opened");
		}
		if (keypairInfo == null)
			throw new RuntimeException("keypairInfo null");
		// The name is trimmed once, and that trimmed form is both validated and written to the
		// device, so the local name matches what was stored.
		String s = keypairInfo.getName().trim();
		checkPrivateKeyName(s);

		loginContext.getDevice().getAPI().storePrivateKey(
				loginContext.getSessionContext(),
				keypairInfo.getKeyId(),
				keypairInfo.getSystemId(),
				keypairInfo.getExtId(),
				s);

		keypairInfo.rename(s);

		// The certificate list is written only when one was loaded or set; otherwise the device's
		// list is left untouched.
		if (certificates != null) {
			loginContext.getDevice().getAPI().setCertList(
					loginContext.getSessionContext(),
					keypairInfo.getKeyId(),
					(byte[][]) certificates.toArray(new byte[certificates.size()][]));
		}
		isKeyStored = true;
	}

	public void copyTo(LoginContext lc, PrivateKey pkey) {
		Device sourceDevice = loginContext.getDevice();
		Device destinationDevice = lc.getDevice();
		byte[] buf;
		DeviceAPI sourceAPI = sourceDevice.getAPI();
		DeviceAPI destinationAPI = destinationDevice.getAPI();
		// The destination is checked for a clashing name before any secure-copy step starts.
		if (destinationDevice.containsKey(keypairInfo.getName())) throw new DeviceException(102);
		if (!sourceAPI.scpIsSupport(sourceDevice.getDeviceContext())) {
			throw new RuntimeException("Secure copying is not support on the source device.");
		}
		if (!destinationAPI.scpIsSupport(destinationDevice.getDeviceContext())) {
			throw new RuntimeException("Secure copying is not support on the destination device.");
		}
		// The caller's key pkey signs both prepare requests. Each device's init output is later
		// fed to the other device's connect, so both inits must finish before either connect.
		byte[] requestSourceToDestin =
				sourceAPI.scpPrepare(loginContext.getSessionContext(), pkey.getParams(), pkey.getPublicKeyBytes());
		byte[] requestDestinToSource =
				destinationAPI.scpPrepare(lc.getSessionContext(), pkey.getParams(), pkey.getPublicKeyBytes());
		byte[][] sourceBuffer = null, destinBuffer = null;
		try {
			sourceBuffer =
					sourceAPI.scpInit(loginContext.getSessionContext(),
							pkey.getSignEngine().sign(requestSourceToDestin));
			destinBuffer =
					destinationAPI.scpInit(lc.getSessionContext(),
							pkey.getSignEngine().sign(requestDestinToSource));
		} catch (IllegalStateException e) {
			// Signing or init failures stop the copy before the connect steps below.
			throw e;
		} catch (KeyStorageException e) {
			throw e;
		} catch (Exception e) {
			// SignEngine.sign(byte[]) throws SecurityCheckException undeclared, so it is caught
			// here by its superclass.
			throw new RuntimeException(e);
		}
		sourceAPI.scpConnect(loginContext.getSessionContext(), destinBuffer);
		destinationAPI.scpConnect(lc.getSessionContext(), sourceBuffer);
		buf = sourceAPI.scpCopy(loginContext.getSessionContext(), getKeypairInfo().getKeyId());
		// The pasted key reuses this key's parameters. The new object starts with isKeyStored
		// false until store() below writes its name, ids and certificates.
		int destinKeyKeyId = destinationAPI.scpPaste(lc.getSessionContext(), buf, getParams());
		DevicePrivateKey destinKey = new DevicePrivateKey(lc, false, destinKeyKeyId);
		destinKey.setCertificates(getCertificates());
		destinKey.getKeypairInfo().updateKeypairInfo(getName(),
				getSystemId(),
				getKeypairInfo().getExtId());
		destinKey.store();
		// The sessions are disconnected only after the destination key has been stored.
		sourceAPI.scpDisconnect(loginContext.getSessionContext());
		destinationAPI.scpDisconnect(lc.getSessionContext());
	}

	public void delete() {
		checkValidity();
		loginContext.getDevice().getAPI().removePrivateKey(loginContext.getSessionContext(), keypairInfo.getKeyId());
		// After this, accessors that read keypairInfo directly cannot be used on this object.
		keypairInfo = null;
		isValid = false;
	}

	public void clear() {
		// Only the cached info is dropped; isValid stays true.
		keypairInfo = null;

	}

	/**
	 * Create instance.
	 *
	 * @param lc         a login context for this private key
	 * @param isKeyStored a flag is key stored on the device
	 * @param keyId      a key id on the device
	 */
	DevicePrivateKey(LoginContext lc, boolean isKeyStored, int keyId) {
		this.loginContext = lc;
		this.isKeyStored = isKeyStored;
		// Builds fresh KeypairInfo from the key id and the device's parameter id instead of
		// reading it from the device. copyTo uses this for a just-pasted key.
		keypairInfo = new KeypairInfo(keyId, lc.getDevice().getiBankParamsId());
		isValid = true;
	}

	protected DevicePrivateKey(LoginContext lc, int keyId) {
		this.loginContext = lc;
		// The stored info is read from the device. isKeyStored keeps its default of true.
		keypairInfo = lc.getDevice().getAPI().getKeypairInfo(lc.getSessionContext(), keyId);
		// For example, key id 1 on a single-key device is a future key, while on a multi-key
		// device no key is.
		isFutureKey =
				(!lc.getDevice().canContainManyKeys() && keyId == 1);
		isValid = true;
	}

	public SignEngine getSignEngine() {
		// A new engine wraps this key on every call.
		return new SignEngine(new DeviceSignatureAdapter(this));
	}

	public boolean isKeyStored() {
		return isKeyStored;
	}

	public boolean isCertificatesSupported() {
		return loginContext.getDevice().getAPI().isCertificatesSupported(getKeypairInfo().getKeyId());
	}

	public DevicePublicKey getPublicKey() {
		if (publicKey == null) {
			// Built once per instance; the DevicePublicKey constructor reads the point from the
			// device.
			publicKey = new DevicePublicKey(this);
		}
		return publicKey;
	}

	public KeypairInfo getKeypairInfo() {
		return keypairInfo;
	}

	public LoginContext getLoginContext() {
		return loginContext;
	}

	public boolean isFutureKey() {
		return isFutureKey;
	}

	public void addFutureKey(DevicePrivateKey fKey) {
		if (!isKeyStored) throw new IllegalStateException("key is not stored on device");
		checkValidity();
		// The device records the link first; the local info is updated only if that call returns.
		loginContext.getDevice().getAPI().addFutureKey(
				loginContext.getSessionContext(), keypairInfo.getKeyId(), fKey.getKeypairInfo().getKeyId()
		);
		keypairInfo.addFutureKeyId(fKey.getKeypairInfo().getKeyId());

	}

	public boolean hasFutureKey() {
		if (!isKeyStored) throw new IllegalStateException("key is not stored on device");
		checkValidity();
		if (keypairInfo.getFutureKeyId() == null) return false;
		else return true;
	}

	public DevicePrivateKey getFutureKey() {
		if (!isKeyStored) throw new IllegalStateException("key is not stored on device");
		DevicePrivateKey pkey = null;
		// Returns null when no future key id is recorded.
		Integer fkid = keypairInfo.getFutureKeyId();
		if (fkid != null)
			pkey = loginContext.getPrivateKey(fkid);
		return pkey;
	}

	public DevicePrivateKey getBaseKey() {
		DevicePrivateKey pkey = this;
		if (isFutureKey) {
			// A future key resolves to the key at index 0 of the login context; any other key
			// returns itself.
			pkey = loginContext.getPrivateKeyByInd(0);
		}
		return pkey;
	}

	public void activateFutureKey() {
		if (!isKeyStored) throw new IllegalStateException("key is not stored on device");
		if (!hasFutureKey()) throw new IllegalStateException("future key doesn't exist");
		checkValidity();
		// The future key loses its flag and takes key id 0 before the device swaps the keys. This
		// key then becomes unusable.
		getFutureKey().isFutureKey = false;
		getFutureKey().getKeypairInfo().setKeyId(0);
		loginContext.getDevice().getAPI().activateFutureKey(
				loginContext.getSessionContext(),
				keypairInfo.getKeyId(),
				keypairInfo.getFutureKeyId());
		keypairInfo = null;
		isValid = false;
	}

	void checkValidity() {
		if (!isValid) throw new IllegalStateException("key owerwritten");
	}

	private static void checkPrivateKeyName(String name) {
		// Length is checked after trimming: "  ab " passes with 2, 41 characters fail with 206,
		// and a blank name fails with 207.
		if (name.trim().length() > 40) {
			throw new DeviceException(206);
		}
		if (name.trim().length() < 1) {
			throw new DeviceException(207);
		}
	}

}
