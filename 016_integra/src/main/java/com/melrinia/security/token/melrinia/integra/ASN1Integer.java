package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Class representation for ASN1Integer types.
 */
public class ASN1Integer extends BigInteger implements Asn1Value{
    
	/**
	 * The tag for this value.
	 */
	public static final Asn1Tag TAG = new Asn1Tag(Asn1Tag.TagType.UNIVERSAL, 2L);
	
	/**
	 * The tag class for this value.
	 */
    public static final TagClass TAG_CLASS = TagClass.PRIMITIVE;
    
    /**
     * The decoder instance for decoding this object.
     */
    public static final Asn1Codec DECODER = new IntegerDecoder();
    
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
        final Asn1Stream stream = new Asn1Stream(tag, TAG_CLASS, getValueBytes().length);
        stream.writeHeader(der);
        der.write(getValueBytes());
    }
    
    /**
     * Decodes an argument and constructs a new ASN1Integer. 
     *
     * @param binary  the argument DER data
     * @return the corresponding ASN1Integer
     * @throws Asn1Exception if the argument does not represent an ASN1Integer
     */
    public static ASN1Integer parse(byte[] binary) throws Asn1Exception {
        return (ASN1Integer) AnyValue.parse(DECODER, binary);
    }

    /** {@inheritDoc} */
    public byte[] getEncoded() {
        return AnyValue.encode(getTag(), this);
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
        return prime * result + Arrays.hashCode(AnyValue.encodeValue(this));
    }
    
    
	/**
	 * Utility class for decoding an Integer value.
	 */
    public static class IntegerDecoder implements Asn1Codec {
    	
		protected Asn1Tag getTag() {
			return TAG;
		}
		
		public boolean matchesTag(Asn1Tag tag) {
			return tag.equals(TAG);
		}
		
		public final Asn1Value decode(InputStream der) throws Asn1Exception, IOException {
			return decodeTagged(getTag(), der);
		}
		
		public Asn1Value decodeTagged(Asn1Tag tag, InputStream der) throws Asn1Exception, IOException {
			try {
		        Asn1Stream intStream = new Asn1Stream(der);
		        intStream.readHeader(tag, TAG_CLASS);
		        
		        // A zero-length INTEGER is rejected, as DER requires at least one content octet.
		        if (intStream.getLength() < 1)
		            throw new Asn1Exception("Invalid 0 length for ASN1Integer");
		        
		        // The length is cast to int, so it is taken to fit in an array.
		        byte[] b = new byte[(int)intStream.getLength()];
		        AnyValue.readFully(b, der);
		        return new ASN1Integer(b);
	        } catch (Asn1Exception e) {
	        	throw new Asn1Exception(e, "ASN1Integer");
	        }
		}
    };
    
}
