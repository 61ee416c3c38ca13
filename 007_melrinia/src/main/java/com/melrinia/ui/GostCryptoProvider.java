package com.melrinia.ui;

import com.melrinia.security.gost.CryptoFactory;

import java.security.KeyStoreException;

/**
 * Предоставляет объекты, работающие с общим мастер-криптоконтейнером
 * провайдера ccom2rutoken.
 */
public class GostCryptoProvider {

	/**
	 * Static and unsynchronized: concurrent first constructions may each read the container, and
	 * later instances reuse whichever was stored.
	 */
	static KeyBytesHolder masterContainer = null;
	
	private CertificateEncoder cipher = null;
	private SignerEngine signer = null;
	private CertificateSigner hasher = null;
	
	/**
	 * @param provider - краткое название провайдера
	 * @throws java.security.KeyStoreException
	 *             если не удалось получить мастер-криптоконтейнер
	 */
	public GostCryptoProvider(String provider) throws KeyStoreException {
		// Only "ccom2rutoken" is supported; any other name, including null, fails before the
		// container is touched.
		if (!"ccom2rutoken".equals(provider)) {
			throw new IllegalArgumentException("invalid provider: " + provider);
		}
		if (!CryptoFactory.isAllowedCrypto("ccom33"))
		{
			throw new IllegalArgumentException("cryptofactory not allowed: ccom33");
		}
		// the master container is read once and shared by all instances
		if (masterContainer == null) {
			try
			{
				// On failure the field stays null, so the next construction retries the read.
				masterContainer = RutokenCommands.readKeyContainer();
			}catch(Exception e)
			{
				throw new KeyStoreException("The master cryptocontainer not found", e);

			}
		}
		// All three objects share the same container instance.
		cipher = new CertificateGenerator(masterContainer);
		signer = new GostKeyConverter(masterContainer);
		hasher = new HashEngineImpl(masterContainer);
	}

	/**
	 * @return экземпляр реализации CertificateEncoder
	 */
	public CertificateEncoder getCipher() {
		return cipher;
	}

	/**
	 * @return экземпляр реализации SignerEngine
	 */
	public SignerEngine getSigner() {
		return signer;
	}

	/**
	 * @return экземпляр реализации CertificateSigner
	 */
	public CertificateSigner getHasher() {
		return hasher;
	}
}
