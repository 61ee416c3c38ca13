/*
 * Carries raw nonce bytes as the extension value under OID, with no ASN.1 encoding step in either
 * direction. The byte-array constructor and getData both go through PKIXUtils.copy, while equals,
 * hashCode and toString work on the array contents through java.util.Arrays.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Arrays;

public class Nonce extends ExtensionBase {

	/**
	 * <pre>
	 * 1.3.6.1.5.5.7.48.1.2 ocspNonce
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.48.1.2");

	private final byte[] data;

	public Nonce(byte[] data) {
		super(Nonce.class);

		debug("VALUE = " + PKIXUtils.arrayToString(data));

		this.data = PKIXUtils.copy(data);
	}

	public Nonce(Extension ext) {
		super(ext, Nonce.class, OID);

		// The value bytes are stored as returned, and this class makes no copy of them.
		this.data = ext.getExtnValueBytes();
	}

	public byte[] getData() {
		return PKIXUtils.copy(this.data);
	}

	@Override
	public Extension getExtension(boolean critical) {
		// data is passed over as is, so the extension value is exactly the nonce bytes.
		return buildExtension(OID, critical, this.data);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(this.data);
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		Nonce other = (Nonce) obj;
		// Compares contents, so two nonces with the same bytes are equal even when they are held
		// in different arrays.
		if (!Arrays.equals(this.data, other.data)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Nonce [data=" + Arrays.toString(this.data) + "]";
	}
}
