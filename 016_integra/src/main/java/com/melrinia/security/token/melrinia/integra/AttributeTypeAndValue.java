package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Attribute value assertion: an attribute type OID paired with its value.
 */
public class AttributeTypeAndValue extends FormatCodec {
	
	private PolicyOid type;
	private AnyValue value;
	
	public AttributeTypeAndValue(PolicyOid type, TaggedEncodable value) {
		super(AttributeTypeAndValue.class);
		this.type = type;
		// Values that are not already an AnyValue are encoded and parsed back, so the field holds
		// the generic form that AnyValue.PARSER would have produced on input.
		if (value instanceof AnyValue)
			this.value = (AnyValue) value;
		else
			try {
				// re-read the encoded value as a generic ASN.1 value
				this.value = AnyValue.parse(BerUtil.getEncoded(value));
			} catch (DecodingException e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		// The type OID must come first, then the value. This matches the order the decoder
		// registers its element decoders.
		encoder.add(this.type);
		encoder.add(this.value);
		encoder.encode(tag, stream);
	} 

	@Override
	public String toString() {
		return "AttrValueAssertion [type=" + type + ", value=" + value + "]";
	}

	public final static Decoder2 DECODER = new AttributeValueAssertionDecoder();
	
	final static class AttributeValueAssertionDecoder extends FormatStreamReader {

		public AttributeValueAssertionDecoder() {
			template.add(PolicyOid.DECODER);
			template.add(AnyValue.PARSER);
		}
		
		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
			// Element 0 is the OID and element 1 the value, in the order set up in the constructor
			// above.
			ASN1Sequence seq = parseTyped(tag, stream);
			PolicyOid type = (PolicyOid) seq.get(0);
			TaggedEncodable value = seq.get(1);
			return new AttributeTypeAndValue(type, value);
		} 
	} 
}
