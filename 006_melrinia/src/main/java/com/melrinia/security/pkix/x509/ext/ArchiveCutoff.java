package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * Holds one DateValue; the field is final and has no setter, so the time is fixed once
 * constructed.
 */
public class ArchiveCutoff extends ExtensionBase {

	/**
	 * <pre>
	 * 1.3.6.1.5.5.7.48.1.6 OID ocspArchiveCutoff
	 * </pre>
	 */
	public static final PolicyOid OID = new PolicyOid("1.3.6.1.5.5.7.48.1.6");

	private final DateValue time;

	public ArchiveCutoff(Extension ext) throws DecodingException {
		super(ext, ArchiveCutoff.class, OID);

		// The whole extension value is decoded as a DateValue; decoding failures surface as
		// DecodingException.
		this.time = DateValue.decode(ext.getExtnValueBytes());
	}

	public ArchiveCutoff(DateValue time) {
		super(ArchiveCutoff.class);

		debug("time = " + time);

		PKIXUtils.verifyNotNull(time);
		this.time = time;
	}

	public DateValue getTime() {
		// Returns the stored object; this class makes no copy.
		return this.time;
	}

	@Override
	public Extension getExtension(boolean critical) {
		return buildExtension(OID, critical, this.time.encode());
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
		result = prime * result + ((this.time == null) ? 0 : this.time.hashCode());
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
		ArchiveCutoff other = (ArchiveCutoff) obj;
		if (this.time == null) {
			if (other.time != null) {
				return false;
			}
		} else if (!this.time.equals(other.time)) {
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
		return "ArchiveCutoff [time=" + this.time + "]";
	}
}
