package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Attribute value assertion: an attribute type OID paired with its value.
 */
public class AttributeTypeAndValue extends FormatCodec {
	
	private AlgorithmOid type;
	private AnyValue value;
	
	public AttributeTypeAndValue(AlgorithmOid type, Asn1Value value) {
		super(AttributeTypeAndValue.class);
		this.type = type;
		// Values that are not already an AnyValue are encoded and parsed back, so the field holds
		// the generic form that AnyValue.DECODER would have produced on input.
		if (value instanceof AnyValue)
			this.value = (AnyValue) value;
		else
			try {
				// re-read the encoded value as a generic ASN.1 value
				this.value = AnyValue.parse(AnyValue.PARSER.encode(value));
			} catch (Asn1Exception e) {
				e.printStackTrace();
			}
	}
	
	@Override
	public final void encode(Asn1Tag r, OutputStream stream) throws IOException {
		Asn1Encoder encoder = new Asn1Encoder();
		// The type OID must come first, then the value. This matches the order the decoder
		// registers its element decoders.
		encoder.add(this.type);
		encoder.add(this.value);
		encoder.encode(r, stream);
	} 

	@Override
	public String toString() {
		return "AttrValueAssertion [type=" + type + ", value=" + value + "]";
	}

	public final static Asn1Codec DECODER = new AttributeValueAssertionDecoder();
	
	final static class AttributeValueAssertionDecoder extends FormatStreamReader {

		public AttributeValueAssertionDecoder() {
			builder.add(AlgorithmOid.DECODER);
			builder.add(AnyValue.DECODER);
		}
		
		@Override
		public final Asn1Value decode(Asn1Tag r, InputStream stream) throws Asn1Exception, IOException {
			// Element 0 is the OID and element 1 the value, in the order set up in the constructor
			// above.
			Asn1Encoder encoder = parseTyped(r, stream);
			AlgorithmOid type = (AlgorithmOid) encoder.get(0);
			Asn1Value value = encoder.get(1);
			return new AttributeTypeAndValue(type, value);
		} 
	} 
}
