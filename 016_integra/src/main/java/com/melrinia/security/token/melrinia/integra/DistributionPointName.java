/*
 * Represents the distribution point name CHOICE by holding the chosen alternative in an
 * EncodedWrapper that carries its context tag, [0] for a GeneralNames full name and [1] for an
 * RDN. Encoding and getTag both delegate to that wrapper. The decoder lets
 * EncodedWrapper.AsnChoice pick the alternative by tag, then rebuilds the object through the
 * matching constructor.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.EncodableBase;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CHOICE of fullName [0] (GeneralNames) or nameRelativeToCRLIssuer [1] (RDN).
 */
public class DistributionPointName extends EncodableBase {
	private final EncodedWrapper value;
	
	public DistributionPointName(GeneralNames fullName) {
		LOG.debug("fullName = " + fullName);
		value = new EncodedWrapper(Asn1Tag.valueOf(0), fullName);
	}
	
	public DistributionPointName(RDN name) {
		LOG.debug("nameRelativeToCRLIssuer = " + name);
		value = new EncodedWrapper(Asn1Tag.valueOf(1), name);
	}
	
	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		value.encode(tag, stream);
	} 
	
	@Override
	public final Asn1Tag getTag() {
		return value.getTag();
	}

	public String toString() {
		return "DistributionPointName [value=" + value + "]";
	}

	public final static Decoder2 DECODER = new DistributionPointNameDecoder();
	
	final static class DistributionPointNameDecoder implements Decoder2 {
		private final EncodedWrapper.AsnChoice choice = new EncodedWrapper.AsnChoice();

		public DistributionPointNameDecoder() {
			{
				Asn1Tag fullNameTag = Asn1Tag.valueOf(0);
				choice.addAlternative(fullNameTag, GeneralNames.DECODER);
			}
			choice.addAlternative(Asn1Tag.valueOf(1), RDN.codec);
		}
		
		@Override
		public final boolean matchesTag(Asn1Tag tag) {
			// The array always holds exactly one non-null entry, so the builder holds the entry
			// text plus ", " before the delete, and the delete removes only the comma.
			KeyValue[] values = {new KeyValue(LogKey.TAG, tag)};
			StringBuilder sb = new StringBuilder();
			for (KeyValue keyValue : values) {
				if (keyValue != null) {
					sb.append(keyValue);
					sb.append(", ");
				}
			}
			sb.delete(sb.length() - 2, sb.length() - 1);
			LOG.debug(sb.toString());
			return choice.matchesTag(tag);
		} 

		
		@Override
		public final TaggedEncodable decode(InputStream stream)
				throws DecodingException, IOException {
			// Dispatch is on the runtime type of the chosen content, not on the tag; content of
			// any other type is rejected.
			EncodedWrapper w = (EncodedWrapper) choice.decode(stream);
			if(w.getContent() instanceof GeneralNames) {
				return new DistributionPointName((GeneralNames)w.getContent());
			} else if(w.getContent() instanceof RDN) {
				return new DistributionPointName((RDN)w.getContent());
			} else {
				throw new DecodingException("Illegal value");
			}
		}

		
		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream in) throws DecodingException, IOException {
			// The supplied tag is ignored, because the alternative's own context tag decides what
			// is read.
			LOG.warn(KeyValue.comment("A ASN1Choice cannot be implicitly tagged"));
			return decode(in);
		}
	}
	
	private static final Logger2 LOG = LoggerProvider.createLogger(DistributionPointName.class);
}
