package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1Template;
import com.melrinia.security.asn1.Asn1TemplateField;
import com.melrinia.security.asn1.Asn1TaggedObject;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.log.LogUtils;
import com.melrinia.security.pkix.x509.Extension;

import java.util.Date;

/**
 * Two optional dates, each marked by a context tag number: [0] for notBefore and [1] for notAfter.
 */
public class PrivateKeyUsagePeriod extends ExtensionBase {

	public static final ASN1ObjectIdentifier OID = new ASN1ObjectIdentifier("2.5.29.16");

	private static final Asn1Template TEMPLATE;

	static {
		// Field order matters, because the component indexes 0 and 1 used when decoding refer to
		// these two fields in this order.
		TEMPLATE = new Asn1Template();
		TEMPLATE.addField(new Asn1TemplateField(
				ASN1Tag.ofNumber(0), GeneralizedTime.TYPE));
		TEMPLATE.addField(new Asn1TemplateField(
				ASN1Tag.ofNumber(1), GeneralizedTime.TYPE));
	}

	private Date notBefore;
	private Date notAfter;

	public PrivateKeyUsagePeriod(Extension ext) throws ASN1Exception {
		super(ext, PrivateKeyUsagePeriod.class, OID);

		ASN1Encoder decoder = ASN1Encoder.decode(TEMPLATE, ext.getExtnValueBytes());

		// An absent component leaves its date null, so either or both dates may be missing after
		// decoding.
		if (decoder.getComponent(0) != null) {
			this.notBefore = ((GeneralizedTime) ((Asn1TaggedObject) decoder.getComponent(0)).getObject()).getDate();
		}

		if (decoder.getComponent(1) != null) {
			this.notAfter = ((GeneralizedTime) ((Asn1TaggedObject) decoder.getComponent(1)).getObject()).getDate();
		}

		debug(LogUtils.format("notBefore=" + this.notBefore + ", notAfter=" + this.notAfter));
	}

	/**
	 * Both dates start null; set the ones to be encoded before calling getExtension.
	 */
	public PrivateKeyUsagePeriod() {
		super(PrivateKeyUsagePeriod.class);
	}

	public Date getNotBefore() {
		// Returns a copy so the caller cannot change the stored date.
		return new Date(this.notBefore.getTime());
	}

	public void setNotBefore(Date notBefore) {
		debug("notBefore=" + notBefore);
		// Stores a copy so later changes to the caller's Date do not alter this extension.
		this.notBefore = new Date(notBefore.getTime());
	}

	public Date getNotAfter() {
		return new Date(this.notAfter.getTime());
	}

	public void setNotAfter(Date notAfter) {
		debug("notAfter=" + notAfter);
		this.notAfter = new Date(notAfter.getTime());
	}

	@Override
	public Extension getExtension(boolean critical) {
		ASN1Encoder encoder = new ASN1Encoder();

		// notBefore is added first so tag [0] always comes before tag [1]; a null date is left out
		// of the encoding entirely.
		if (this.notBefore != null) {
			GeneralizedTime notBeforeTime = new GeneralizedTime(notBefore);
			encoder.addComponent(new Asn1TaggedObject(ASN1Tag.ofNumber(0), notBeforeTime));
		}
		if (this.notAfter != null) {
			GeneralizedTime notAfterTime = new GeneralizedTime(notAfter);
			encoder.addComponent(new Asn1TaggedObject(ASN1Tag.ofNumber(1), notAfterTime));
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
