package com.melrinia.security.token.melrinia.integra;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CHOICE of fullName [0] (GeneralNames) or nameRelativeToCRLIssuer [1] (RDN).
 */
public class DistributionPointName extends Asn1ExtensionValue {
	/**
	 * Holds the chosen alternative together with its context tag, [0] for fullName or [1] for an
	 * RDN. That tag serves as this value's encoding type.
	 */
	private final EncodedWrapper value;
	
	public DistributionPointName(GeneralNames fullName) {
		LOG.debug("fullName = " + fullName);
		value = new EncodedWrapper(Asn1Tag.of(0), fullName);
	}
	
	public DistributionPointName(RDN name) {
		LOG.debug("nameRelativeToCRLIssuer = " + name);
		value = new EncodedWrapper(Asn1Tag.of(1), name);
	}
	
	@Override
	public final void encode(Asn1Tag r, OutputStream stream) throws IOException {
		value.encode(r, stream);
	} 
	
	@Override
	public final Asn1Tag getEncodingType() {
		return value.getAlgorithm();
	}

	public String toString() {
		return "DistributionPointName [value=" + value + "]";
	}

	public final static Asn1Codec DECODER = new DistributionPointNameDecoder();
	
	final static class DistributionPointNameDecoder implements Asn1Codec {
		private final EncodedWrapper.AsnChoice choice = new EncodedWrapper.AsnChoice();

		public DistributionPointNameDecoder() {
			{
				Asn1Tag r1 = Asn1Tag.of(0);
				choice.addAlternative(r1, GeneralNames.DECODER);
			}
			choice.addAlternative(Asn1Tag.of(1), RDN.codec);
		}
		
		@Override
		public final boolean supports(Asn1Tag r) {
			KeyValue[] values = {new KeyValue(LogKey.TAG, r)};
			StringBuilder sb = new StringBuilder();
			for (KeyValue keyValue : values) {
				if (keyValue != null) {
					sb.append(keyValue);
					sb.append(", ");
				}
			}
			// The array always has one non-null entry, so the builder is never empty here. This
			// call removes only the trailing comma and keeps the final space.
			sb.delete(sb.length() - 2, sb.length() - 1);
			LOG.debug(sb.toString());
			return choice.matches(r);
		} 

		
		@Override
		public final Asn1Value decode(InputStream stream)
				throws Asn1Exception, IOException {
			EncodedWrapper w = (EncodedWrapper) choice.decode(stream);
			// The alternative is chosen by the decoded content type. Any other content is
			// rejected.
			if(w.getContent() instanceof GeneralNames) {
				return new DistributionPointName((GeneralNames)w.getContent());
			} else if(w.getContent() instanceof RDN) {
				return new DistributionPointName((RDN)w.getContent());
			} else {
				throw new Asn1Exception("Illegal value");
			}
		}

		
		@Override
		public final Asn1Value decode(Asn1Tag r, InputStream in) throws Asn1Exception, IOException {
			// A CHOICE carries its own tag, so the caller's tag is ignored and the alternative's
			// tag is read from the stream.
			LOG.warn(KeyValue.comment("A ASN1Choice cannot be implicitly tagged"));
			return decode(in);
		}
	}
	
	private static final Logger2 LOG = LoggerProvider.createLogger(DistributionPointName.class);
}
