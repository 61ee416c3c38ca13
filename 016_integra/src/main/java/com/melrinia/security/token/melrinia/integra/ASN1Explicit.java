package com.melrinia.security.token.melrinia.integra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class represents an ASN.1 explicit tagging 
 */
public final class ASN1Explicit extends Asn1Object  {
    
    /**
     * Explicit tagging always wraps its content in a constructed encoding.
     */
    private static TagClass TAG_CLASS = TagClass.CONSTRUCTED;
	
    private final Asn1Value content;
	
    private final Asn1Tag tag;
	
    /**
     * Constructor
     */
    public ASN1Explicit(Asn1Tag tag, Asn1Value content)
    {
    	// Both tag and content are required.
    	AnyValue.require(tag != null && content != null);
		this.content = content;
		this.tag = tag;
    }
    
    /**
     * Returns the content
     */
    public final Asn1Value getContent() {
    	return content;
    }
    
    /** {@inheritDoc} */
    public final Asn1Tag getTag() {
    	return tag;
    }
    
    /** {@inheritDoc} */
    public final void encode(final Asn1Tag outerTag, final OutputStream der) throws IOException {
        // The content is encoded into a buffer first because its length must be written in the
        // header before the bytes.
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        
        content.encode(blob);
        
        byte[] buffer = blob.toByteArray();
        Asn1Stream asn1OutStream = new Asn1Stream(outerTag, TAG_CLASS, buffer.length);
        asn1OutStream.writeHeader(der);
        der.write(buffer);
    }
    
    /**
     * Returns a decoder for an explicit tag
     */
    public static ExplicitDecoder createDecoder(Asn1Tag tag, Asn1Codec decoder) {
    	return new ExplicitDecoder(tag, decoder);
    }
    
    public static final class ExplicitDecoder implements Asn1Codec {
    	
    	private final Asn1Codec decoder;
    	private final Asn1Tag tag;
    	
    	public ExplicitDecoder(Asn1Tag tag, Asn1Codec decoder) {
    		this.decoder = decoder;
    		this.tag = tag;
    	}

		public final boolean matchesTag(Asn1Tag tag) {
			return this.tag.equals(tag);
		}
		
		public final Asn1Value decode(InputStream der) throws Asn1Exception, IOException {
			return decodeTagged(tag, der);
		}
		
		public final Asn1Value decodeTagged(Asn1Tag tag, InputStream der) throws Asn1Exception, IOException {
			try {
		        Asn1Stream asn1Stream = new Asn1Stream(der);
		        asn1Stream.readHeader(tag, TagClass.CONSTRUCTED);
		        // Length -1 marks indefinite-length form, in which an end-of-contents marker is
		        // read and required before the inner value.
		        if (asn1Stream.getLength() == -1) {
		            asn1Stream = new Asn1Stream(der);
		            if (!asn1Stream.isEndOfContents()) {
		            	throw new Asn1Exception("No end-of-contents marker");
		            }
		        }

		        // The result keeps this decoder's own tag, not the tag passed in.
		        return new ASN1Explicit(this.tag, decoder.decode(der));
			} catch (Asn1Exception e) {
				throw new Asn1Exception(e, "ASN1Explicit");
			}
		}
    	
    }
    
}
