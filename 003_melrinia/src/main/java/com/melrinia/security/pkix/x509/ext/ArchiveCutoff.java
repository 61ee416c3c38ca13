/*
 * Extension carrying a single cutoff time as a DateValue. It is built either from a date the
 * caller supplies or by decoding the value bytes of an existing Extension, and it is written back
 * by encoding that date. The time is final, so an instance never changes after construction.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.DateValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class ArchiveCutoff extends AbstractExtension {

	private final DateValue time;
	public static final PolicyOid oid = new PolicyOid("1.3.6.1.5.5.7.48.1.6");

	public ArchiveCutoff(Extension extension) throws DecodingException {
		super(extension, ArchiveCutoff.class, oid);
		// The value bytes must decode as one DateValue; a DecodingException from the decode leaves
		// the constructor.
		this.time = DateValue.decode(extension.getExtnValueBytes());
	}

	public ArchiveCutoff(DateValue time) {
		super(ArchiveCutoff.class);

		this.debug("time = " + time);

		PKIXUtils.verifyNotNull(time);

		this.time = time;
	}

	public DateValue getTime() {
		return this.time;
	}

	@Override
	public Extension toExtension(boolean isCritical) {
		// The caller chooses criticality at encoding time; it is not stored in this object.
		return createExtension(oid, isCritical, this.time.encode());
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (this.time == null ? 0 : this.time.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		ArchiveCutoff other = (ArchiveCutoff) obj;
		if (this.time == null) {
			if (other.time != null)
				return false;
		} else if (!this.time.equals(other.time))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ArchiveCutoff [time=" + this.time + "]";
	}
}
