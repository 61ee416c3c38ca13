/*
 * Wraps one encodable value inside an explicit, constructed ASN.1 tag. Encoding serialises the
 * inner value into a buffer first, so the outer header can carry its exact length, then writes the
 * header and the buffered bytes. Decoding reads and checks the outer header, then hands the rest
 * of the stream to the wrapped decoder for exactly one inner value. When the outer length is
 * indefinite, it also consumes an end-of-contents marker after that value and requires it to be
 * present.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TagClass;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.Asn1Object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents an ASN.1 explicit tagging 
 */
public final class ASN1Explicit extends EncodableBase  {
    
    private static TagClass TAG_CLASS = TagClass.CONSTRUCTED;
	
    private final TaggedEncodable content;
	
    private final Asn1Tag tag;
	
    /**
     * Constructor
     */
    public ASN1Explicit(Asn1Tag tag, TaggedEncodable content)
    {
    	// Both tag and content are required, so a null in either fails here rather than later at
    	// encode time.
    	Asn1Assert.assertTrue(tag != null && content != null);
		this.content = content;
		this.tag = tag;
    }
    
    /**
     * Returns the content
     */
    public final TaggedEncodable getContent() {
    	return content;
    }
    
    /** {@inheritDoc} */
    public final Asn1Tag getTag() {
    	return tag;
    }
    
    /** {@inheritDoc} */
    public final void encode(final Asn1Tag outerTag, final OutputStream der) throws IOException {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        
        // The content must be fully encoded before the header is built, because the header needs
        // its byte count; for example, a 3-byte inner encoding gives an outer length of 3.
        content.encode(blob);
        
        byte[] buffer = blob.toByteArray();
        Asn1Object asn1OutStream = new Asn1Object(outerTag, TAG_CLASS, buffer.length);
        asn1OutStream.encodeTo(der);
        der.write(buffer);
    }
    
    /**
     * Returns a decoder for an explicit tag
     */
    public static ExplicitDecoder createDecoder(Asn1Tag tag, Decoder2 decoder) {
    	return new ExplicitDecoder(tag, decoder);
    }
    
    public static final class ExplicitDecoder implements Decoder2 {
    	
    	private final Decoder2 decoder;
    	private final Asn1Tag tag;
    	
    	public ExplicitDecoder(Asn1Tag tag, Decoder2 decoder) {
    		this.decoder = decoder;
    		this.tag = tag;
    	}

		public final boolean matchesTag(Asn1Tag tag) {
			return this.tag.equals(tag);
		}
		
		/**
		 * Uses the tag given at construction as the expected outer tag.
		 */
		public final TaggedEncodable decode(InputStream der) throws DecodingException, IOException {
			return decode(tag, der);
		}
		
		public final TaggedEncodable decode(Asn1Tag tag, InputStream der) throws DecodingException, IOException {
			try {
		        Asn1Object asn1Stream = new Asn1Object(der);
		        asn1Stream.checkTagAndForm(tag, TagClass.CONSTRUCTED);
		        // The result keeps this decoder's own tag, not the argument tag. The inner decoder
		        // reads from the same stream directly after the outer header.
		        ASN1Explicit result = new ASN1Explicit(this.tag, decoder.decode(der));
		        // Length -1 marks indefinite-length form, in which an end-of-contents marker is
		        // read and required after the inner value.
		        if (asn1Stream.getLength() == -1) {
		            asn1Stream = new Asn1Object(der);
		            if (!asn1Stream.isEndOfContents()) {
		            	throw new DecodingException("No end-of-contents marker");
		            }
		        }
		        return result;
			} catch (DecodingException e) {
				throw new DecodingException(e, "ASN1Explicit");
			}
		}
    	
    }
    
}
