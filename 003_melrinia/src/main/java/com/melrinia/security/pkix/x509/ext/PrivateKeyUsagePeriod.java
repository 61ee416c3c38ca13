/*
 * Extension holding an optional start date and an optional end date, each stored as a
 * java.util.Date. Decoding reads a sequence of two optional, explicitly tagged dates, [0] and [1],
 * described by tagTemplate. Encoding writes back only the dates that are set, tagged the same way.
 * Dates are copied on the way in and on the way out, so callers never share the stored objects.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.DecodingException;
import com.melrinia.util.DateValue;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Date;

public class PrivateKeyUsagePeriod extends AbstractExtension {

	private Date notBefore;
	private Date notAfter;

	public static final PolicyOid oid = new PolicyOid("2.5.29.16");

	/**
	 * Filled once by the static block at the end of the class; the same template drives every
	 * decode.
	 */
	private static final TagTypeMap tagTemplate = new TagTypeMap();

	public PrivateKeyUsagePeriod(Extension extension) throws DecodingException {
		super(extension, PrivateKeyUsagePeriod.class, oid);
		ASN1Sequence sequence = ASN1Sequence.decode(tagTemplate, extension.getExtnValueBytes());
		// A slot is null when its optional element is absent, which leaves the matching field
		// null. A present slot is unwrapped first from its tag and then from DateValue.
		if (sequence.get(0) != null) {
			this.notBefore = ((DateValue) ((TaggedValue) sequence.get(0)).getValue()).getDate();
		}

		if (sequence.get(1) != null) {
			this.notAfter = ((DateValue) ((TaggedValue) sequence.get(1)).getValue()).getDate();
		}
		this.debug(LogField
				.comment(new StringBuilder().append("notBefore=").append(this.notBefore).append(", notAfter=")
						.append(this.notAfter).toString()));
	}

	/**
	 * Leaves both dates null, so toExtension on such an instance encodes an empty sequence.
	 */
	public PrivateKeyUsagePeriod() {
		super(PrivateKeyUsagePeriod.class);
	}

	public Date getNotBefore() {
		// Returns a copy so callers cannot change the stored date; null if the date was never set.
		return this.notBefore == null ? null : new Date(this.notBefore.getTime());
	}

	public void setNotBefore(Date notBefore) {
		this.debug("notBefore=" + notBefore);

		// Stores a copy, so later changes to the caller's Date do not reach this object; a null
		// argument throws NullPointerException at getTime.
		this.notBefore = new Date(notBefore.getTime());
	}

	public Date getNotAfter() {
		return this.notAfter == null ? null : new Date(this.notAfter.getTime());
	}

	public void setNotAfter(Date notAfter) {
		this.debug("notAfter=" + notAfter);

		this.notAfter = new Date(notAfter.getTime());
	}

	@Override
	public Extension toExtension(boolean isCritical) {
		DateValue value;
		ASN1Sequence sequence = new ASN1Sequence();
		// A date is added only when set, and its tag number matches the slot the template reads it
		// from. A period with only notAfter therefore encodes a single element tagged [1].
		if (this.notBefore != null) {
			value = new DateValue(this.notBefore);
			sequence.add(new TaggedValue(Asn1Tag.valueOf(0L), value));
		}

		if (this.notAfter != null) {
			value = new DateValue(this.notAfter);
			sequence.add(new TaggedValue(Asn1Tag.valueOf(1L), value));
		}
		return createExtension(oid, isCritical, sequence.encode());
	}

	@Override
	public int hashCode() {
		int prime = 31;
		int result = 1;
		result = prime * result + (this.notAfter == null ? 0 : this.notAfter.hashCode());
		result = prime * result + (this.notBefore == null ? 0 : this.notBefore.hashCode());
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
		PrivateKeyUsagePeriod other = (PrivateKeyUsagePeriod) obj;
		if (this.notAfter == null) {
			if (other.notAfter != null)
				return false;
		} else if (!this.notAfter.equals(other.notAfter))
			return false;
		if (this.notBefore == null) {
			if (other.notBefore != null)
				return false;
		} else if (!this.notBefore.equals(other.notBefore))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PrivateKeyUsagePeriod [notBefore=" + this.notBefore + ", notAfter=" + this.notAfter + "]";
	}

	static {
		// [0] notBefore and [1] notAfter, both explicitly tagged dates
		tagTemplate.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(0L), DateValue.DECODER));

		tagTemplate.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(1L), DateValue.DECODER));
	}
}
