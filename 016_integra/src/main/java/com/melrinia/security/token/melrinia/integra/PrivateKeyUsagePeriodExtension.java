/*
 * Decodes the private key usage period into two Dates. Its value is a sequence of two optional
 * GeneralizedTime values under explicit tags [0] and [1]. The shared template decodes [0] as
 * notBefore and [1] as notAfter. The constructor reads the decoded sequence by position and leaves
 * a date null when its entry is null.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;

import java.util.Date;

//  PrivateKeyUsagePeriod ::= SEQUENCE
//  {
//    notBefore       [0]     GeneralizedTime OPTIONAL,
//    notAfter        [1]     GeneralizedTime OPTIONAL
//  }

public class PrivateKeyUsagePeriodExtension extends Asn1Extension {

	private Date notBefore;
	private Date notAfter;

	public final static PolicyOid oid	= new PolicyOid("2.5.29.16");

	public PrivateKeyUsagePeriodExtension(Extension ext) throws DecodingException {
		super(ext, PrivateKeyUsagePeriodExtension.class, oid);
		//decode
		ASN1Sequence seq	= ASN1Sequence.decode(template, ext.getValueBytes());
		// Position 0 holds the [0] element and position 1 the [1] element. Each is unwrapped from
		// its explicit tag before its GeneralizedTime is turned into a Date.
		if(seq.get(0) != null)
			this.notBefore = ((ASN1GeneralizedTime)((ASN1Explicit)seq.get(0)).getContent()).getDate();
		if(seq.get(1) != null)
			this.notAfter = ((ASN1GeneralizedTime)((ASN1Explicit)seq.get(1)).getContent()).getDate();
		// Logs both decoded dates, with null for either one that was absent.
		debug(KeyValue.comment("notBefore=" + this.notBefore + ", notAfter=" + this.notAfter));
	}

	/**
	 * Both dates stay null, so neither bound is set.
	 */
	public PrivateKeyUsagePeriodExtension() {
		super(PrivateKeyUsagePeriodExtension.class);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.notAfter == null) ? 0 : this.notAfter.hashCode());
		result = prime * result + ((this.notBefore == null) ? 0 : this.notBefore.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (this.getClass() != obj.getClass()) return false;
		PrivateKeyUsagePeriodExtension other = (PrivateKeyUsagePeriodExtension)obj;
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
		return	new StringBuilder()
			.append("PrivateKeyUsagePeriod [")
			.append("notBefore=").append(this.notBefore)
			.append(", notAfter=").append(this.notAfter)
			.append("]")
			.toString();
	}

	/**
	 * Declared after the constructor but filled in by the static block during class
	 * initialization, which always finishes before any constructor runs.
	 */
	static private final TagTypeMap template	= new TagTypeMap();
	static {
		template.add(new ASN1Explicit.ExplicitDecoder(Asn1Tag.valueOf(0L), ASN1GeneralizedTime.DECODER));
		template.add(new ASN1Explicit.ExplicitDecoder(Asn1Tag.valueOf(1L), ASN1GeneralizedTime.DECODER));
	}
}
