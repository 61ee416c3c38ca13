package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Time ::= CHOICE { utcTime UTCTime, generalTime GeneralizedTime }, kept in the form it came in.
 */
public final class Time extends ASN1Time {
    public static final TypeReader decoder = new Decoder();

    private static final TypeTag UTC_TAG = new TypeTag(TypeTag.UNIVERSAL, UTC_TIME);

    private final TypeTag tag;

    public Time(final TypeTag tag, final Date date) {
        this.tag = tag;
        setDate(date);
    }

    @Override
    public TypeTag tag() {
        return tag;
    }

    @Override
    protected boolean isConstructed() {
        return false;
    }

    public static Time decode(final byte[] der) {
        return (Time) Asn1Util.StreamUtils.decode(decoder, der);
    }

    static final class Decoder implements TypeReader {
        @Override
        public boolean accepts(final TypeTag type) {
            return UTC_TAG.equals(type) || GeneralizedTime.tag.equals(type);
        }

        @Override
        public Encodable decode(final InputStream in) throws IOException {
            TypeTag type = Asn1Reader.readHeader(in).tag();
            if (!accepts(type)) {
                throw new DecodingException("Time expected, found " + type);
            }
            return decodeWithTag(type, in);
        }

        @Override
        public Encodable decodeWithTag(final TypeTag type, final InputStream in) throws IOException {
            final TypeTag form = UTC_TAG.equals(type) ? UTC_TAG : GeneralizedTime.tag;
            return new TimeDecoder() {
                @Override
                protected TypeTag tag() {
                    return form;
                }

                @Override
                protected String getName() {
                    return "Time";
                }

                @Override
                protected boolean isConstructed() {
                    return false;
                }

                @Override
                protected ASN1Time create(final Date date) {
                    return new Time(form, date);
                }

                @Override
                public boolean accepts(final TypeTag t) {
                    return form.equals(t);
                }
            }.decodeWithTag(type, in);
        }
    }
}
