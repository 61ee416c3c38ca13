/*
 * Generates and derives key pairs through native CryptoC2 LR34_10_2001 calls, holding one signing
 * context and one RNG handle for the generator's lifetime. Each operation first calls loadParams,
 * which clears the context and loads a curve, then sets or generates the secret key, computes the
 * public point, copies its X and Y out of a temporary native point and clears both keys from the
 * context. Every non-zero return code becomes a RuntimeException naming the failed call, and each
 * temporary point is freed in a finally block. The generated pair is kept in fields that the
 * getters return.
 */
package com.melrinia.security.gost;

import com.melrinia.security.GostKeyBase;
import com.melrinia.security.PublicKey;
import com.melrinia.ui.ParamCodec;
import com.melrinia.security.core.GOST3410ECParams;

final class GostKeyPairGenerator extends GostKeyHandler {
	private long rndHandle = 0L;
	/**
	 * Native handles: the RNG state from CryptoRandom and the signing context; the context is
	 * released only in finalize.
	 */
	private long contextHandle = 0L;
	private GOST3410ECParams paramSet = null;
	private GostKeyBase privateKey = null;
	private PublicKey publicKey = null;

	public GostKeyPairGenerator(GOST3410ECParams args) {
		this.paramSet = args;
		this.rndHandle = CryptoRandom.getSeed();
		this.contextHandle = CryptoC2.cryptoc2_LR34_10_2001();
	}

	@Override
	public void setEntropy(byte[] seed) {
	}

	/**
	 * This method generates a fresh key pair into privateKey and publicKey; it throws
	 * IllegalStateException before touching the context if the RNG flag is not 1.
	 */
	@Override
	public void wipe() {
		int rc = 0;
		byte[] status = new byte[1];
		// byte 72 of the RNG context is its "initialized" flag
		CryptoC2.mem_read(this.rndHandle, 72, status, 0, 1);
		if(status[0] != 1) {
			throw new IllegalStateException("RND not initialized");
		} else {
			this.loadParams(this.paramSet);
			rc = CryptoC2.cryptoc2_LR34_10_2001_gen_secret_key(this.contextHandle);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_gen_secret_key: " + rc);
			} else {
				// The secret is read into a 64-byte buffer, the same size derivePublicKey pads an
				// encoded key to.
				byte[] secretKey = new byte[64];
				rc = CryptoC2.cryptoc2_LR34_10_2001_get_secret_key(this.contextHandle, secretKey);
				if(rc != 0) {
					throw new RuntimeException("cryptoc2_LR34_10_2001_get_secret_key: " + rc);
				} else {
					this.privateKey = new GostPrivateKey2(this.paramSet, secretKey);
					rc = CryptoC2.cryptoc2_LR34_10_2001_gen_public_key(this.contextHandle);
					if(rc != 0) {
						throw new RuntimeException("cryptoc2_LR34_10_2001_gen_public_key: " + rc);
					} else {
						// point starts at 0 and is freed in the finally block whether or not the
						// public key was read.
						long point = 0L;
						byte[] x = new byte[32];
						byte[] y = new byte[32];

						try {
							point = CryptoC2.cryptoc2_LPoint();
							rc = CryptoC2.cryptoc2_LR34_10_2001_get_public_key(this.contextHandle, point);
							if(rc != 0) {
								throw new RuntimeException("cryptoc2_LR34_10_2001_get_public_key: " + rc);
							}

							// The native point holds X in bytes 0 to 31 and Y in bytes 32 to 63,
							// the same layout loadParams writes the base point in.
							CryptoC2.mem_read(point, 0, x, 0, 32);
							CryptoC2.mem_read(point, 32, y, 0, 32);
							this.publicKey = new GostPublicKey(this.paramSet, x, y);
							// Both keys are cleared from the context only after their values have
							// been copied into Java objects.
							rc = CryptoC2.cryptoc2_LR34_10_2001_clear_secret_key(this.contextHandle);
							if(rc != 0) {
								throw new RuntimeException("cryptoc2_LR34_10_2001_clear_secret_key: " + rc);
							}

							rc = CryptoC2.cryptoc2_LR34_10_2001_clear_public_key(this.contextHandle);
							if(rc != 0) {
								throw new RuntimeException("cryptoc2_LR34_10_2001_clear_public_key: " + rc);
							}
						} finally {
							CryptoC2.mem_free(point);
						}

					}
				}
			}
		}
	}

	/**
	 * Both getters throw IllegalStateException until wipe has succeeded; derivePublicKey sets
	 * publicKey but never privateKey.
	 */
	@Override
	public GostKeyBase getPrivateKey() {
		if(this.privateKey == null) {
			throw new IllegalStateException("not generated");
		} else {
			return this.privateKey;
		}
	}

	@Override
	public PublicKey getPublicKey() {
		if(this.publicKey == null) {
			throw new IllegalStateException("not generated");
		} else {
			return this.publicKey;
		}
	}

	@Override
	public PublicKey derivePublicKey(GostKeyBase args) {
		int rc = 0;
		// The argument must be a GostPrivateKey2 whose param spec is a Gost3410PrivateKey, or the
		// casts throw ClassCastException; the curve loaded is the key's own, not paramSet.
		GostPrivateKey2 privKey = (GostPrivateKey2)args;
		GOST3410ECParams key = ((Gost3410PrivateKey)privKey.getParamSpec()).getParams();
		this.loadParams(key);
		long point = 0L;
		byte[] x = new byte[32];
		byte[] y = new byte[32];

		try {
			// The encoded key is left-padded to 64 bytes, matching the buffer size wipe reads a
			// generated secret into.
			byte[] secret = ParamCodec.padLeft(privKey.getEncoded(), 64);
			rc = CryptoC2.cryptoc2_LR34_10_2001_set_secret_key(this.contextHandle, secret);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_set_secret_key: " + rc);
			}

			rc = CryptoC2.cryptoc2_LR34_10_2001_gen_public_key(this.contextHandle);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_gen_public_key: " + rc);
			}

			point = CryptoC2.cryptoc2_LPoint();
			rc = CryptoC2.cryptoc2_LR34_10_2001_get_public_key(this.contextHandle, point);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_get_public_key: " + rc);
			}

			CryptoC2.mem_read(point, 0, x, 0, 32);
			CryptoC2.mem_read(point, 32, y, 0, 32);
			this.publicKey = new GostPublicKey(this.paramSet, x, y);
			rc = CryptoC2.cryptoc2_LR34_10_2001_clear_secret_key(this.contextHandle);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_clear_secret_key: " + rc);
			}

			rc = CryptoC2.cryptoc2_LR34_10_2001_clear_public_key(this.contextHandle);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_clear_public_key: " + rc);
			}
		} finally {
			CryptoC2.mem_free(point);
		}

		return new GostPublicKey(key, x, y);
	}

	/**
	 * Clears and frees the native context when the generator is garbage-collected.
	 */
	@Override
	protected void finalize() {
		CryptoC2.cryptoc2_LR34_10_2001_clear(this.contextHandle);
		CryptoC2.mem_free(this.contextHandle);
	}

	/**
	 * Resets the context, then loads p, a, b, q and the base point (Px, Py), each left-padded to
	 * 32 bytes, together with the RNG handle, so each operation starts from the curve it is given.
	 */
	private void loadParams(GOST3410ECParams params) {
		int rc = 0;
		long point = 0L;

		try {
			rc = CryptoC2.cryptoc2_LR34_10_2001_clear(this.contextHandle);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_clear: " + rc);
			}

			point = CryptoC2.cryptoc2_LPoint();
			// Px fills bytes 0 to 31 and Py bytes 32 to 63 of the temporary point passed to
			// set_parms.
			CryptoC2.mem_write(point, 0, ParamCodec.padLeft(params.getPx(), 32), 0, 32);
			CryptoC2.mem_write(point, 32, ParamCodec.padLeft(params.getPy(), 32), 0, 32);
			rc = CryptoC2.cryptoc2_LR34_10_2001_set_parms(this.contextHandle, this.rndHandle, ParamCodec.padLeft(params.getP(), 32), ParamCodec.padLeft(params.getA(), 32), ParamCodec.padLeft(params.getB(), 32), ParamCodec.padLeft(params.getQ(), 32), point);
			if(rc != 0) {
				throw new RuntimeException("cryptoc2_LR34_10_2001_set_parms: " + rc);
			}
		} finally {
			CryptoC2.mem_free(point);
		}

	}
}
