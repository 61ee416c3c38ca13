package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1TagClass;
import com.melrinia.util.TagClass;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Object;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Class representation for ASN1Integer types.
 */
public class ASN1Integer extends BigInteger implements TaggedEncodable{
    
	/**
	 * The tag for this value.
	 */
	public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 2L);
	
	/**
	 * The tag class for this value.
	 */
    public static final TagClass TAG_CLASS = TagClass.PRIMITIVE;
    
    /**
     * The decoder instance for decoding this object.
     */
    public static final Decoder2 DECODER = new IntegerDecoder();
    
	/**
	 * Cached two's-complement value bytes; filled on first use since the value never changes.
	 */
	private byte[] encodedValue;
	
	private byte[] getValueBytes() {
		if (encodedValue == null)
			encodedValue = this.toByteArray();
		return encodedValue;
	}
	
    /**
     * Constructs a new ASN1Integer based on the values retrieved from the
     * argument byte array.
     * @param input the DER encoded ASN1Integer
     */
    public ASN1Integer(byte[] input) {
        super(input);
    }
    
    /**
     * Constructs a new ASN1Integer object from a long value
     */
    public ASN1Integer(long value) {
    	// Goes through the byte array because BigInteger has no public long constructor for
    	// subclasses.
    	super(BigInteger.valueOf(value).toByteArray());
    }
    
    /**
     * Constructs a new ASN1Integer object from a BigInteger
     */
    public ASN1Integer(BigInteger value) {
    	super(value.toByteArray());
    }
    
    /** {@inheritDoc} */
    public Asn1Tag getTag() {
    	return TAG;
    }
    
    /** {@inheritDoc} */
    public final void encode(final OutputStream der) throws IOException
    {
    	encode(getTag(), der);
    }
    
    /** {@inheritDoc} */
    public final void encode(final Asn1Tag tag, final OutputStream der) throws IOException
    {
        // The header length comes from the minimal two's-complement bytes, as DER needs.
        final Asn1Object stream = new Asn1Object(tag, TAG_CLASS, getValueBytes().length);
        stream.encodeTo(der);
        der.write(getValueBytes());
    }
    
    /**
     * Decodes an argument and constructs a new ASN1Integer. 
     *
     * @param binary  the argument DER data
     * @return the corresponding ASN1Integer
     * @throws DecodingException if the argument does not represent an ASN1Integer
     */
    public static ASN1Integer parse(byte[] binary) throws DecodingException {
        return (ASN1Integer) BerUtil.decode(DECODER, binary);
    }

    /** {@inheritDoc} */
    public byte[] encode() {
        return BerUtil.getEncoded(getTag(), this);
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object other) {
        if (!(other instanceof ASN1Integer)) {
            return false;
        }
        ASN1Integer o = (ASN1Integer)other;
        
        // Two integers are equal only with the same tag and the same value bytes, so an ENUMERATED
        // and an INTEGER of equal value differ.
        return getTag().equals(o.getTag()) && Arrays.equals(getValueBytes(), o.getValueBytes());
    }
    

    
    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is taken from the encoded value, so values that are equal by equals give the
        // same hash.
        return prime * result + Arrays.hashCode(BerUtil.getEncoded(this));
    }
    
    
	/**
	 * Utility class for decoding an Integer value.
	 */
    public static class IntegerDecoder implements Decoder2 {
    	
		protected Asn1Tag getTag() {
			return TAG;
		}
		
		public boolean matchesTag(Asn1Tag tag) {
			return tag.equals(TAG);
		}
		
		public final TaggedEncodable decode(InputStream der) throws DecodingException, IOException {
			return decode(getTag(), der);
		}
		
		public TaggedEncodable decode(Asn1Tag tag, InputStream der) throws DecodingException, IOException {
			try {
		        Asn1Object intStream = new Asn1Object(der);
		        intStream.checkTagAndForm(tag, TAG_CLASS);
		        
		        // A zero-length INTEGER is rejected, as DER requires at least one content octet.
		        if (intStream.getLength() < 1)
		            throw new DecodingException("Invalid 0 length for ASN1Integer");
		        
		        // The length is cast to int, so it is taken to fit in an array.
		        byte[] b = new byte[(int)intStream.getLength()];
		        BerUtil.readFully(b, der);
		        return new ASN1Integer(b);
	        } catch (DecodingException e) {
	        	throw new DecodingException(e, "ASN1Integer");
	        }
		}
    };
    
}
