/*
 * Holds a binary field description made of a required degree integer and a choice between an
 * integer and a TrinomialParams sequence. It encodes them as a two-element sequence with the
 * degree first. The parser marks the choice optional, so a decoded value may carry a null choice,
 * while the constructor checks only the degree.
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
 * 
 *
 * Параметры бинарной кривой
 * 
 * <pre>
 * BinaryField ::= SEQUENCE {
 * 		m INTEGER,
 * 		choice CHOICE {
 * 			trinomialParameters INTEGER,
 * 			pentanomialParameters Pentanomial, }
 * }
 * 
 * Pentanomial ::= SEQUENCE {
 * 		k INTEGER,
 * 		j INTEGER,
 * 		l INTEGER }
 * </pre>
 * 
 * 
 * Описание полиномиального базиса криптографической кривой в конечном бинарном поле.
 */
public class CurveParams extends FormatCodec {

	private ASN1Integer degree;

	/**
	 * Holds whichever alternative was matched during decoding, and is null when it was absent.
	 */
	private EncodedWrapper choice;

	public static final Decoder2 PARSER = new BinaryFieldParser();

	public CurveParams(ASN1Integer degree, EncodedWrapper choice) {
		super(CurveParams.class);
		debug("m = " + degree + ", choi\u0441e = " + choice);
		// Only the degree is required; the choice may be null.
		Asn1Checks.requireNonNull(degree);
		this.degree = degree;
		this.choice = choice;
	}

	public final EncodedWrapper getChoice() {
		return choice;
	}

	/**
	 * Степень неприводимого двучлена/полинома, определяющего поле в двоичной системе.
	 */
	public final ASN1Integer getDegree() {
		return degree;
	}

	@Override
	public final void encode(Asn1Tag explicitTag, OutputStream os) throws IOException {
		final ASN1Sequence bfSequence = new ASN1Sequence();
		// The degree comes first and the choice second, which is the order the parser reads them
		// back by index.
		bfSequence.add(degree);
		bfSequence.add(choice);
		bfSequence.encode(explicitTag, os);
	}

	@Override
	public String toString() {
		return "BinaryField [m=" + degree + ", choi\u0441e=" + choice + "]";
	}

	/**
	 *
	 * Парсит параметры бинарной кривой
	 */
	static final class BinaryFieldParser extends FormatStreamReader {

		public BinaryFieldParser() {
			template.add(ASN1Integer.DECODER);

			// The second element is either a single integer or a TrinomialParams sequence of three
			// integers.
			final EncodedWrapper.AsnChoice choice = new EncodedWrapper.AsnChoice();
			choice.addAlternative(ASN1Integer.DECODER);
			choice.addAlternative(TrinomialParams.PARSER);

			template.addOptional(choice);
		}

		@Override
		public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
			final ASN1Sequence seq = parseTyped(tag, is);
			final ASN1Integer degree = (ASN1Integer) seq.getElement(0);
			// Null when the optional choice was absent from the input.
			final EncodedWrapper choice = (EncodedWrapper) seq.getElement(1);

			final TaggedEncodable value = new CurveParams(degree, choice);

			return value;
		}

	}

}
