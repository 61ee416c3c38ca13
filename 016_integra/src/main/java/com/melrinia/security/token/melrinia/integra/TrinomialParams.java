/*
 * Holds three INTEGER exponents k, j and l and converts them to and from a three-element sequence.
 * The class and its schema describe them as the pentanomial basis of a binary field. It is one
 * alternative of the choice in CurveParams, and its parser reads the integers in order and
 * rebuilds the object with all three required.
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
 * <pre>
 * Pentanomial ::= SEQUENCE {
 * 		k INTEGER,
 * 		j INTEGER,
 * 		l INTEGER }
 * </pre>
 * 
 */
public class TrinomialParams extends FormatCodec {

    private final ASN1Integer exponentK;
    private final ASN1Integer exponentJ;
    private final ASN1Integer exponentL;

    public static final Decoder2 PARSER = new PentanomialParser();

    /**
     * Параметры пентаномиального базиса.
     *
     * Степени неприводимого полинома двоичного поля
     */
    public TrinomialParams(ASN1Integer exponentK, ASN1Integer exponentJ, ASN1Integer exponentL) {
        super(TrinomialParams.class);
        debug("k = " + exponentK + ", j = " + exponentJ + ", l = " + exponentL);

        // All three exponents are required, and any null throws NullPointerException before a
        // field is set.
        Asn1Checks.requireNonNull(exponentK, exponentJ, exponentL);
        this.exponentK = exponentK;
        this.exponentJ = exponentJ;
        this.exponentL = exponentL;
    }

    /**
     * Экспонента первого порядка
     */
    public final ASN1Integer getExponentK() {
        return exponentK;
    }

    /**
     * Экспонента второго порядка
     */
    public final ASN1Integer getExponentJ() {
        return exponentJ;
    }

    /**
     * Экспонента третьего порядка
     */
    public final ASN1Integer getExponentL() {
        return exponentL;
    }

    @Override
    public final void encode(Asn1Tag explicitTag, OutputStream os) throws IOException {
        final ASN1Sequence seq = new ASN1Sequence();
        // The order k, j, l must match the parser, which reads them back as indices 0, 1 and 2.
        seq.add(exponentK);
        seq.add(exponentJ);
        seq.add(exponentL);

        // A null tag falls back to defaultFormat from the base class, so callers can encode
        // without choosing a tag.
        seq.encode(explicitTag != null ? explicitTag : defaultFormat, os);
    }

    @Override
    public String toString() {
        return "Pentanomial [k=" + exponentK + ", j=" + exponentJ + ", l=" + exponentL + "]";
    }

    /**
     * Парсер пентаномиальных параметров
     */
    static final class PentanomialParser extends FormatStreamReader {

        public PentanomialParser() {
            // Three plain integers, none marked optional, read in the order k, j and l.
            template.add(ASN1Integer.DECODER);
            template.add(ASN1Integer.DECODER);
            template.add(ASN1Integer.DECODER);
        }

        @Override
        public final TaggedEncodable decode(Asn1Tag tag, InputStream is) throws DecodingException, IOException {
            // The parsed sequence already holds the three integers in template order, so the casts
            // below pick them by position.
            final ASN1Sequence seq = parseTyped(tag, is);
            final ASN1Integer k = (ASN1Integer) seq.getElement(0);
            final ASN1Integer j = (ASN1Integer) seq.getElement(1);
            final ASN1Integer l = (ASN1Integer) seq.getElement(2);

            // The constructor repeats the null check, so a decoded object always has all three
            // exponents set.
            return new TrinomialParams(k, j, l);
        }

    }

}
