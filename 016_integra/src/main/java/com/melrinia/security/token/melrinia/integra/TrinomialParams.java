package com.melrinia.security.token.melrinia.integra;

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

    /**
     * Despite the class name, this holds the Pentanomial SEQUENCE of three exponents k, j and l.
     */
    private final Asn1Integer exponentK;
    private final Asn1Integer exponentJ;
    private final Asn1Integer exponentL;

    public static final Asn1Codec PARSER = new PentanomialParser();

    /**
     * Параметры пентаномиального базиса.
     *
     * Степени неприводимого полинома двоичного поля
     */
    public TrinomialParams(Asn1Integer exponentK, Asn1Integer exponentJ, Asn1Integer exponentL) {
        super(TrinomialParams.class);
        describe("k = " + exponentK + ", j = " + exponentJ + ", l = " + exponentL);

        // All three exponents are mandatory.
        Asn1Checks.requireNonNull(exponentK, exponentJ, exponentL);
        this.exponentK = exponentK;
        this.exponentJ = exponentJ;
        this.exponentL = exponentL;
    }

    /**
     * Экспонента первого порядка
     */
    public final Asn1Integer getExponentK() {
        return exponentK;
    }

    /**
     * Экспонента второго порядка
     */
    public final Asn1Integer getExponentJ() {
        return exponentJ;
    }

    /**
     * Экспонента третьего порядка
     */
    public final Asn1Integer getExponentL() {
        return exponentL;
    }

    @Override
    public final void writeTo(Asn1Tag explicitTag, OutputStream os) throws IOException {
        // Writes k, j, l in that order; the parser reads them back by the same positions.
        final Asn1Encoder seq = new Asn1Encoder();
        seq.add(exponentK);
        seq.add(exponentJ);
        seq.add(exponentL);

        seq.writeTo(defaultFormat, os);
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
            // Three INTEGERs in order k, j, l; CurveParams uses this parser as the second
            // alternative of its choice.
            template.add(Asn1Integer.DECODER);
            template.add(Asn1Integer.DECODER);
            template.add(Asn1Integer.DECODER);
        }

        @Override
        public final Asn1Value parse(Asn1Tag tag, InputStream is) throws Asn1Exception, IOException {
            final Asn1Encoder seq = parseTyped(tag, is);
            final Asn1Integer k = (Asn1Integer) seq.getElement(0);
            final Asn1Integer j = (Asn1Integer) seq.getElement(1);
            final Asn1Integer l = (Asn1Integer) seq.getElement(2);

            final Asn1Value value = new TrinomialParams(k, j, l);
            return value;
        }

    }

}
