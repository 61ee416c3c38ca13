/*
 * Models one CRL distribution point as a SEQUENCE with the distribution point name under explicit
 * tag [0], reason flags under [1] and issuer names under [2]. The constructor enforces that
 * reasons never stand alone, and the decoder rebuilds instances through that constructor, so
 * decoded input obeys the same rule. Encoding and decoding use the same tag numbers in the same
 * order.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CRL distribution point: an explicitly tagged distribution point name [0],
 * optional reasons [1] and optional issuer names [2].
 * The reasons field must not be the only one present.
 */
public class DistributionPoint extends FormatCodec {
	private final DistributionPointName distributionPoint;
	private ReasonFlags reasons;
	private GeneralNames names;
	
	public DistributionPoint(DistributionPointName distributionPoint, ReasonFlags reasons, GeneralNames names) throws ErrorException {
		super(DistributionPoint.class);
		debug("distrPoint = " + distributionPoint + ", reasons = " + reasons + ", names = " + names);
		// Rejects only one combination, reasons set with both other fields null; all three null,
		// or any combination that includes a name or issuer, passes.
		if(reasons != null && distributionPoint == null && names == null) throw new ErrorException("DistributionPoint MUST NOT consist of only the reasons field");
		this.distributionPoint = distributionPoint;
		this.reasons = reasons;
		this.names = names;
	}

	@Override
	public final void encode(Asn1Tag tag, OutputStream stream) throws IOException {
		ASN1Sequence encoder = new ASN1Sequence();
		{
			Asn1Tag explicitTag = Asn1Tag.valueOf(0);
			encoder.addExplicit(explicitTag, this.distributionPoint);
		}
		encoder.addOptional(Asn1Tag.valueOf(1), this.reasons);
		{
			Asn1Tag r1_1 = Asn1Tag.valueOf(2);
			encoder.addOptional(r1_1, this.names);
		}
		encoder.encode(tag, stream);
	} 

	@Override
	public String toString() {
		return "DistributionPoint [distrPoint=" + distributionPoint + ", reasons=" + reasons + ", names=" + names + "]";
	}
	
	public final static Decoder2 DECODER = new DistributionPointDecoder();
	
	final static class DistributionPointDecoder extends FormatStreamReader {
		
		public DistributionPointDecoder() {
			{
				Asn1Tag explicitTag = Asn1Tag.valueOf(0);
				template.addOptional(ASN1Explicit.createDecoder(explicitTag, DistributionPointName.DECODER));
			}
			template.addOptional(Asn1Tag.valueOf(1), ReasonFlags.codec);
			{
				Asn1Tag r1_1 = Asn1Tag.valueOf(2);
				template.addOptional(r1_1, GeneralNames.DECODER);
			} 
		}

		
		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream stream) throws DecodingException, IOException {
			ASN1Sequence seq = parseTyped(tag, stream);
			// Element 0 is null when [0] is absent; otherwise the ASN1Explicit wrapper is
			// unwrapped to reach the DistributionPointName inside.
			DistributionPointName distributionPoint = seq.get(0) == null ? null : (DistributionPointName) ((ASN1Explicit) seq.get(0)).getContent();
			ReasonFlags reasons = (ReasonFlags) seq.get(1);
			GeneralNames names = (GeneralNames) seq.get(2);
			try {
				return new DistributionPoint(distributionPoint, reasons, names);
			} catch (Exception ex) {
				// A constructor failure becomes a DecodingException carrying only the message, so
				// callers see one exception type for malformed input.
				throw new DecodingException(ex.getMessage());
			}
		} 
	} 
	
}
