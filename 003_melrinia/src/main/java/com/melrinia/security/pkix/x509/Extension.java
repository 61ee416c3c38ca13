package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnBoolean;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.exception.TspException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.AbstractExtension;
import com.melrinia.security.pkix.x509.ext.FirstExtension;
import com.melrinia.security.pkix.x509.ext.SecondExtension;
import com.melrinia.security.pkix.x509.ext.ThirdExtension;
import com.melrinia.security.pkix.x509.ext.FourthExtension;
import com.melrinia.security.pkix.x509.ext.FifthExtension;
import com.melrinia.security.pkix.x509.ext.SixthExtension;
import com.melrinia.security.pkix.x509.ext.SeventhExtension;
import com.melrinia.security.pkix.x509.ext.EighthExtension;
import com.melrinia.security.pkix.x509.ext.NinthExtension;
import com.melrinia.security.pkix.x509.ext.TenthExtension;
import com.melrinia.security.pkix.x509.ext.EleventhExtension;
import com.melrinia.security.pkix.x509.ext.TwelfthExtension;
import com.melrinia.security.pkix.x509.ext.ThirteenthExtension;
import com.melrinia.security.pkix.x509.ext.FourteenthExtension;
import com.melrinia.security.pkix.x509.ext.FifteenthExtension;
import com.melrinia.security.pkix.x509.ext.SixteenthExtension;
import com.melrinia.security.pkix.x509.ext.SeventeenthExtension;
import com.melrinia.security.pkix.x509.ext.EighteenthExtension;
import com.melrinia.security.pkix.x509.ext.NineteenthExtension;
import com.melrinia.security.pkix.x509.ext.TwentiethExtension;
import com.melrinia.security.pkix.x509.ext.TwentyFirstExtension;
import com.melrinia.security.pkix.x509.ext.TwentySecondExtension;
import com.melrinia.security.pkix.x509.ext.TwentyThirdExtension;
import com.melrinia.security.pkix.x509.ext.TwentyFourthExtension;
import com.melrinia.security.pkix.x509.ext.TwentyFifthExtension;
import com.melrinia.security.pkix.x509.ext.TwentySixthExtension;
import com.melrinia.security.pkix.x509.ext.UnrecognizedExtension;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One extension entry: an OID, a criticality flag and the value wrapped in an octet string.
 */
public class Extension extends PrimitiveBase {
	public static final Decoder2 DECODER = new ExtensionDecoder();

	private PolicyOid extnId;

	private boolean critical;

	private OctetStringValue extnValue;

	/**
	 * Both the OID and the value are checked for null up front; only the flag may be left at its
	 * default.
	 */
	public Extension(PolicyOid extnId, boolean critical,
			OctetStringValue extnValue) {
		super(Extension.class);

		debug("extnID = " + extnId + ", critical = " + critical
				+ ", extnValue = " + extnValue);

		PKIXUtils.verifyNotNull(extnId, extnValue);

		this.extnId = extnId;
		this.critical = critical;
		this.extnValue = extnValue;
	}

	/**
	 * @param extnId
	 *            the extnId to set
	 */
	public void setExtnId(PolicyOid extnId) {
		this.extnId = extnId;
	}

	/**
	 * @param critical
	 *            the critical to set
	 */
	public void setCritical(boolean critical) {
		this.critical = critical;
	}

	/**
	 * @param extnValue
	 *            the extnValue to set
	 */
	public void setExtnValue(OctetStringValue extnValue) {
		this.extnValue = extnValue;
	}

	/**
	 * @return the extnId
	 */
	public PolicyOid getExtnId() {
		return extnId;
	}

	/**
	 * @return the critical
	 */
	public boolean isCritical() {
		return critical;
	}

	/**
	 * @return the extnValue
	 */
	public OctetStringValue getExtnValue() {
		return extnValue;
	}

	/**
	 * Return value of extension in bytes
	 * 
	 * @return value
	 */
	public byte[] getExtnValueBytes() {
		return extnValue.getBytes();
	}

	/**
	 * Return initialized instance of value
	 * 
	 * @return extension value
	 * @throws TspException
	 */
	public AbstractExtension decodeValue() throws TspException {
		try {
			if (extnId.equals(FirstExtension.OID)) {
				return new FirstExtension(this);
			}

			if (extnId.equals(SecondExtension.OID)) {
				return new SecondExtension(this);
			}

			if (extnId.equals(ThirdExtension.OID)) {
				return new ThirdExtension(this);
			}

			if (extnId.equals(FourthExtension.OID)) {
				return new FourthExtension(this);
			}

			if (extnId.equals(FifthExtension.OID)) {
				return new FifthExtension(this);
			}

			if (extnId.equals(SixthExtension.OID)) {
				return new SixthExtension(this);
			}

			if (extnId.equals(SeventhExtension.OID)) {
				return new SeventhExtension(this);
			}

			if (extnId.equals(EighthExtension.OID)) {
				return new EighthExtension(this);
			}

			if (extnId.equals(NinthExtension.OID)) {
				return new NinthExtension(this);
			}

			if (extnId.equals(TenthExtension.OID)) {
				return new TenthExtension(this);
			}

			if (extnId.equals(EleventhExtension.OID)) {
				return new EleventhExtension(this);
			}

			if (extnId.equals(TwelfthExtension.OID)) {
				return new TwelfthExtension(this);
			}

			if (extnId.equals(ThirteenthExtension.OID)) {
				return new ThirteenthExtension(this);
			}

			if (extnId.equals(FourteenthExtension.OID)) {
				return new FourteenthExtension(this);
			}

			if (extnId.equals(FifteenthExtension.OID)) {
				return new FifteenthExtension(this);
			}

			if (extnId.equals(SixteenthExtension.OID)) {
				return new SixteenthExtension(this);
			}

			if (extnId.equals(SeventeenthExtension.OID)) {
				return new SeventeenthExtension(this);
			}

			if (extnId.equals(EighteenthExtension.OID)) {
				return new EighteenthExtension(this);
			}

			if (extnId.equals(NineteenthExtension.OID)) {
				return new NineteenthExtension(this);
			}

			if (extnId.equals(TwentiethExtension.OID)) {
				return new TwentiethExtension(this);
			}

			if (extnId.equals(TwentyFirstExtension.OID)) {
				return new TwentyFirstExtension(this);
			}

			if (extnId.equals(TwentySecondExtension.OID)) {
				return new TwentySecondExtension(this);
			}

			if (extnId.equals(TwentyThirdExtension.OID)) {
				return new TwentyThirdExtension(this);
			}

			if (extnId.equals(TwentyFourthExtension.OID)) {
				return new TwentyFourthExtension(this);
			}

			if (extnId.equals(TwentyFifthExtension.OID)) {
				return new TwentyFifthExtension(this);
			}

			if (extnId.equals(TwentySixthExtension.OID)) {
				return new TwentySixthExtension(this);
			}

			// An unknown OID is not an error; it is logged and wrapped so callers still get the
			// raw value.
			warn("NO_DECODER = " + extnId);
			return new UnrecognizedExtension(this);
		} catch (Exception e) {
			throw new TspException(e);
		}
	}

	/**
	 * The boolean is written only when true, so a non-critical extension encodes as two elements
	 * instead of three; decoding must treat the missing flag as false.
	 */
	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence sequence = new ASN1Sequence();

		sequence.add(extnId);
		if (critical) {
			sequence.add(new AsnBoolean(true));
		}
		sequence.add(extnValue);

		sequence.encode(tag, out);
	}

	/**
	 * Build Extension from DER encoding
	 * 
	 * @param encoded
	 * @return Extension
	 * @throws PKIXException
	 */
	public static Extension decode(final byte[] encoded) throws PKIXException {
		try {
			return (Extension) BerUtil.decode(DECODER, encoded);
		} catch (DecodingException e) {
			throw new PKIXException(2, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Extension [extnId=");
		builder.append(extnId);
		builder.append(", critical=");
		builder.append(critical);
		builder.append(", extnValue=");
		builder.append(extnValue);
		builder.append("]");
		return builder.toString();
	}
}
