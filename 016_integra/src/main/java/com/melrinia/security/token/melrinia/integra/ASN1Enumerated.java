/*
 * Models an ASN.1 ENUMERATED value (universal tag 10) as a specialised ASN1Integer. It reuses the
 * integer's two's-complement content bytes unchanged; only the tag differs. Parsing goes through
 * BerUtil.decode with the nested decoder, which reads the header, checks tag and primitive form,
 * then builds the value from the content bytes. Encoding goes through BerUtil.getEncoded with the
 * ENUMERATED tag.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1TagClass;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Object;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ASN1 enumerated type
 */
public final class ASN1Enumerated extends ASN1Integer {
    public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 10L);
    private static Decoder2 DECODER = new EnumeratedDecoder();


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
     * @throws DecodingException if the argument is not valid DER.
     */
    public static ASN1Enumerated parse2(byte[] der) throws DecodingException {
        // EnumeratedDecoder.decode builds an ASN1Enumerated, which is why this cast holds.
        return (ASN1Enumerated) BerUtil.decode(DECODER, der);
    }

    
    /**
     * get the DER encoded form
     *
     * @return A byte array.
     */
    @Override
    public final byte[] encode() {
        return BerUtil.getEncoded(TAG, this);
    }
    
    /**
     * Decodes an enumerated value
     */
    public static final class EnumeratedDecoder extends IntegerDecoder implements Decoder2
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
		public final TaggedEncodable decode(Asn1Tag tag, InputStream der) throws DecodingException, IOException {
			try {
		        Asn1Object intStream = new Asn1Object(der);
		        intStream.checkTagAndForm(tag, TAG_CLASS);
		        
		        // A zero-length body is rejected, since an integer value needs at least one
		        // content octet.
		        if (intStream.getLength() < 1)
		            throw new DecodingException("Invalid 0 length for ENUMERATED");
		        
		        byte[] b = new byte[(int)intStream.getLength()];
		        BerUtil.readFully(b, der);
		        return new ASN1Enumerated(b);
	        } catch (DecodingException e) {
	        	// Rewrapping adds the type name to any decoding failure from the header check or
	        	// the length test.
	        	throw new DecodingException(e, "ASN1Enumerated");
	        }
		}

    }

}
