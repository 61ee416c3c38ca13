package com.melrinia.security.pkix.tsp;

import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AsnInteger;

import java.io.IOException;
import java.io.OutputStream;

//Accuracy ::= SEQUENCE {
//	seconds INTEGER OPTIONAL,
//	millis [0] INTEGER (1..999) OPTIONAL,
//	micros [1] INTEGER (1..999) OPTIONAL
//}
public class Accuracy extends PrimitiveBase {

	/** The parser. */
	public static final Decoder2 PARSER = new AccuracyParser();
	
	/** The seconds. */
	private AsnInteger seconds;

	/** The millis. */
	private AsnInteger millis;

	/** The micros. */
	private AsnInteger micros;

	/**
	 * Ctor.
	 */
	public Accuracy() {
		super(Accuracy.class);
	}

	/**
	 * @return accuracy in seconds.
	 */
	public AsnInteger getSeconds() {
		return seconds;
	}

	/**
	 * Set accuracy in seconds.
	 * @param seconds the new value
	 */
	public void setSeconds(AsnInteger seconds) {
		debug("seconds = " + seconds); //$NON-NLS-1$
		// A zero value is stored as null, so encode omits the field. The argument must not be
		// null, since intValue() is called on it.
		this.seconds = seconds.intValue() != 0 ? seconds : null;
	}

	/**
	 * @return accuracy in milliseconds (1..999).
	 */
	public AsnInteger getMillis() {
		return millis;
	}

	/**
	 * Set accuracy in milliseconds.
	 * @param millis the new value
	 */
	public void setMillis(AsnInteger millis) {
		debug("millis = " + millis); //$NON-NLS-1$
		// Zero millis is dropped the same way; the 1..999 range itself is not checked here.
		this.millis = millis.intValue() != 0 ? millis : null;
	}

	/**
	 * @return accuracy in mircoseconds (1..999).
	 */
	public AsnInteger getMicros() {
		return micros;
	}

	/**
	 * Set accuracy in micros.
	 * @param micros the new value
	 */
	public void setMicros(AsnInteger micros) {
		debug("micros = " + micros); //$NON-NLS-1$
		// Zero micros is dropped the same way; the 1..999 range is not checked.
		this.micros = micros.intValue() != 0 ? micros : null;
	}

	@Override
	public void encode(Asn1Tag tag, OutputStream out) throws IOException {
		ASN1Sequence seq = new ASN1Sequence();
		// Null fields are skipped, so an Accuracy with all zeros encodes as an empty SEQUENCE.
		seq.addOptional(seconds);
		seq.addOptional(Asn1Tag.valueOf(0), millis);
		seq.addOptional(Asn1Tag.valueOf(1), micros);
		seq.encode(tag, out);
	}
}
