/*
 * Holds one GeneralName alternative as its kind plus the decoded value, which the StreamCodec base
 * keeps as encoder. The kind fixes the context tag: encode writes directory names inside an
 * explicit wrapper and all others with the tag applied implicitly. The decoder strips the explicit
 * wrapper, so the stored value is always the inner content. Values under tags 3 and 5 are kept as
 * uninterpreted AnyValue.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.OctetStringValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A tagged name of one of the kinds listed in {@link GeneralNameType}.
 * Directory names are explicitly tagged, all other kinds implicitly.
 */
public class GeneralName extends StreamCodec {
	private final GeneralNameType type;
	
	public GeneralName(GeneralNameType type, TaggedEncodable name) {
		super(GeneralName.class, name);
		debug("type = " + type + ", name = " + name);
		this.type = type;
	}
	
	@Override
	public final Asn1Tag getTag() {
		return type.getTag();
	}
	
	@Override
	public final void encode(OutputStream stream) throws IOException {
		// The stored value is the bare Name, so the explicit [4] wrapper the decoder stripped is
		// rebuilt here.
		if(type == GeneralNameType.DIRECTORY_NAME) {
			new ASN1Explicit(type.getTag(), encoder).encode(stream);
		} else {
			encoder.encode(type.getTag(), stream);
		}
	} 
	
	/**
	 * IP addresses are printed as two halves of the octets separated by '/',
	 * each half as dotted unsigned bytes.
	 */
	@Override
	public String toString() {
		if(type == GeneralNameType.IP_ADDRESS) {
			byte[] data = ((OctetStringValue)encoder).getBytes();
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < 2; i ++) { 
				for(int j = 0; j < data.length/2; j++) { 
					sb.append((data[j+i*data.length/2] & 0xff ) + ".");
				}
				sb.deleteCharAt(sb.length()-1);
				sb.append('/');
			}
			sb.deleteCharAt(sb.length()-1);
			return sb.toString();
		}
		return "GeneralName [type=" + type + ", name=" + encoder + "]";
		
	}
	
	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		// The tag argument is ignored because each alternative always carries its own tag from
		// type.
		encode(stream);
	} 
	
	public final static GeneralNameDecoder DECODER = new GeneralNameDecoder();
	
	final static class GeneralNameDecoder extends StreamReader {
 
		public GeneralNameDecoder() {
			choice.addAlternative(Asn1Tag.valueOf(0), OtherName.codec);
			choice.addAlternative(Asn1Tag.valueOf(1), ASN1IA5String.DECODER);
			choice.addAlternative(Asn1Tag.valueOf(2), ASN1IA5String.DECODER);
			choice.addAlternative(Asn1Tag.valueOf(3), AnyValue.PARSER);
			{
				Asn1Tag directoryNameTag = Asn1Tag.valueOf(4);
				Decoder2 nameDecoder = Name.DECODER;
				choice.addAlternative(ASN1Explicit.createDecoder(directoryNameTag, nameDecoder));
			} 
			choice.addAlternative(Asn1Tag.valueOf(5), AnyValue.PARSER);
			choice.addAlternative(Asn1Tag.valueOf(6), ASN1IA5String.DECODER);
			choice.addAlternative(Asn1Tag.valueOf(7), OctetStringValue.DECODER);
			choice.addAlternative(Asn1Tag.valueOf(8), PolicyOid.DECODER);
		}
 
		@Override
		public final TaggedEncodable decode(InputStream stream) throws DecodingException, IOException {
			EncodedWrapper w = (EncodedWrapper) choice.decode(stream);
			// The wrapper's tag number selects the kind, and only tag [4] content arrives wrapped
			// in ASN1Explicit.
			GeneralNameType t = GeneralNameType.fromTag(w.getTag());
			TaggedEncodable v = (t == GeneralNameType.DIRECTORY_NAME) ? 
					((ASN1Explicit) w.getContent()).getContent(): 
					w.getContent();
			return new GeneralName(t, v);
		}
	}


	
}
