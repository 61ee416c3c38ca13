/*
 * Pairs an object identifier with any ASN.1 value and encodes them as a sequence whose value part
 * is explicitly tagged [0]. Both fields are fixed at construction, and neither constructor checks
 * for null.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class OtherName extends PrimitiveBase {

	private final PolicyOid typeId;
	private final Asn1Value value;

	public OtherName(PolicyOid typeId, Asn1Value value) {
		super(OtherName.class);
		debug("typeID = " + typeId + ", value = " + value);
		this.typeId = typeId;
		this.value = value;
	}
	
	public OtherName(String typeIdStr, Asn1Value value) {
		super(OtherName.class);
		debug("typeID = " + typeIdStr + ", value = " + value);
		// Builds the identifier from its string form; the other constructor takes a ready
		// PolicyOid.
		this.typeId = new PolicyOid(typeIdStr);
		this.value = value;
	}


	public PolicyOid getTypeId() {
		return typeId;
	}

	public Asn1Value getValue() {
		return value;
	}

	@Override
	public void encode(Asn1Tag klass, OutputStream _out) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		seq.add(typeId);
		// Explicit tagging wraps the value's full encoding, so the value's own tag stays inside
		// the [0] wrapper.
		seq.addExplicit(Asn1Tag.valueOf(0), value);
		seq.encode(klass, _out);
	}

	@Override
	public String toString() {
		return "OtherName [typeId=" + typeId + ", value=" + value + "]";
	}

	public static final Decoder2 DECODER = new IssuerSerialTemplate();
}
