package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ASN1 enumerated type
 */
public final class ASN1Enumerated extends ASN1Integer {
    /**
     * Universal tag 10 identifies ENUMERATED; values are stored and compared as integers.
     */
    public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.TagType.UNIVERSAL, 10L);
    private static Asn1Codec DECODER = new EnumeratedDecoder();


	@Override
	public final Asn1Tag getTag() {
		return TAG;
	}
    

    ASN1Enumerated(byte[] buffer) {
        super(buffer);
    }

    /**
     * Parses the argument
     *
     * @throws Asn1Exception if the argument is not valid DER.
     */
    public static ASN1Enumerated parse2(byte[] der) throws Asn1Exception {
        // The cast assumes DECODER only ever yields ASN1Enumerated, which decodeTagged guarantees.
        return (ASN1Enumerated) AnyValue.parse(DECODER, der);
    }

    
    /**
     * get the DER encoded form
     *
     * @return A byte array.
     */
    @Override
    public final byte[] getEncoded() {
        return AnyValue.encode(TAG, this);
    }
    
    /**
     * Decodes an enumerated value
     */
    public static final class EnumeratedDecoder extends IntegerDecoder implements Asn1Codec
    {

		@Override
		protected final Asn1Tag getTag() {
			return TAG;
		}

		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			return tag.equals(TAG);
		}
		
		@Override
		public final Asn1Value decodeTagged(Asn1Tag tag, InputStream der) throws Asn1Exception, IOException {
			try {
		        Asn1Stream intStream = new Asn1Stream(der);
		        intStream.readHeader(tag, TAG_CLASS);
		        
		        // A zero-length contents field is rejected, as DER requires at least one octet.
		        if (intStream.getLength() < 1)
		            throw new Asn1Exception("Invalid 0 length for ENUMERATED");
		        
		        byte[] b = new byte[(int)intStream.getLength()];
		        AnyValue.readFully(b, der);
		        return new ASN1Enumerated(b);
	        } catch (Asn1Exception e) {
	        	// Wraps the error so the message names the ENUMERATED type that failed.
	        	throw new Asn1Exception(e, "ASN1Enumerated");
	        }
		}

    }

}
