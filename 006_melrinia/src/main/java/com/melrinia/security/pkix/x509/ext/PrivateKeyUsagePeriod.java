/*
 * Holds an optional start Date and end Date and converts them to and from an extension value
 * shaped as a sequence of context-tagged times, with [0] for notBefore and [1] for notAfter.
 * Decoding runs the value bytes through the shared TEMPLATE, then unwraps each present component
 * from TaggedObject2 to DateValue to Date. Encoding wraps each non-null Date the other way and
 * adds it in tag order. The getters and setters copy each Date on the way in and on the way out.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagTypeMap;
import com.melrinia.security.asn1.Asn1TemplateField;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.log.LogUtils;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Date;

public class PrivateKeyUsagePeriod extends ExtensionBase {

	public static final PolicyOid OID = new PolicyOid("2.5.29.16");

	/**
	 * Built once in the static block and shared by every instance, it maps tag 0 and tag 1 each to
	 * DateValue.DECODER.
	 */
	private static final TagTypeMap TEMPLATE;

	static {
		TEMPLATE = new TagTypeMap();
		TEMPLATE.addField(new Asn1TemplateField(
				Asn1Tag.valueOf(0), DateValue.DECODER));
		TEMPLATE.addField(new Asn1TemplateField(
				Asn1Tag.valueOf(1), DateValue.DECODER));
	}

	private Date notBefore;
	private Date notAfter;

	public PrivateKeyUsagePeriod(Extension ext) throws DecodingException {
		super(ext, PrivateKeyUsagePeriod.class, OID);

		ASN1Sequence decoder = ASN1Sequence.decode(TEMPLATE, ext.getExtnValueBytes());

		// A null component means that tag was absent, so the matching field stays null.
		if (decoder.getComponent(0) != null) {
			this.notBefore = ((DateValue) ((TaggedObject2) decoder.getComponent(0)).getObject()).getDate();
		}

		if (decoder.getComponent(1) != null) {
			this.notAfter = ((DateValue) ((TaggedObject2) decoder.getComponent(1)).getObject()).getDate();
		}

		debug(LogUtils.format("notBefore=" + this.notBefore + ", notAfter=" + this.notAfter));
	}

	/**
	 * Both dates start null, so getExtension emits a sequence with no components until a setter is
	 * used.
	 */
	public PrivateKeyUsagePeriod() {
		super(PrivateKeyUsagePeriod.class);
	}

	public Date getNotBefore() {
		return this.notBefore == null ? null : new Date(this.notBefore.getTime());
	}

	/**
	 * A null argument throws NullPointerException at getTime, so a date cannot be cleared through
	 * this setter.
	 */
	public void setNotBefore(Date notBefore) {
		debug("notBefore=" + notBefore);
		this.notBefore = new Date(notBefore.getTime());
	}

	public Date getNotAfter() {
		return this.notAfter == null ? null : new Date(this.notAfter.getTime());
	}

	public void setNotAfter(Date notAfter) {
		debug("notAfter=" + notAfter);
		this.notAfter = new Date(notAfter.getTime());
	}

	@Override
	public Extension getExtension(boolean critical) {
		ASN1Sequence encoder = new ASN1Sequence();

		// Tag 0 is added before tag 1, matching TEMPLATE's order, and either one may be left out.
		if (this.notBefore != null) {
			DateValue notBeforeTime = new DateValue(notBefore);
			encoder.addComponent(new TaggedObject2(Asn1Tag.valueOf(0), notBeforeTime));
		}
		if (this.notAfter != null) {
			DateValue notAfterTime = new DateValue(notAfter);
			encoder.addComponent(new TaggedObject2(Asn1Tag.valueOf(1), notAfterTime));
		}

		return buildExtension(OID, critical, encoder.encode());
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
		result = prime * result + ((this.notAfter == null) ? 0 : this.notAfter.hashCode());
		// For example, with both dates null the result is 31 * (31 * 1 + 0) + 0 = 961.
		result = prime * result + ((this.notBefore == null) ? 0 : this.notBefore.hashCode());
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
		PrivateKeyUsagePeriod other = (PrivateKeyUsagePeriod) obj;
		if (this.notAfter == null) {
			if (other.notAfter != null) {
				return false;
			}
		} else if (!this.notAfter.equals(other.notAfter)) {
			return false;
		}
		if (this.notBefore == null) {
			if (other.notBefore != null) {
				return false;
			}
		} else if (!this.notBefore.equals(other.notBefore)) {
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
		return "PrivateKeyUsagePeriod [notBefore=" + this.notBefore + ", notAfter=" + this.notAfter + "]";
	}
}
