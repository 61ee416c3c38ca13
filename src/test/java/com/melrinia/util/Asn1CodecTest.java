package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.melrinia.security.pkix.primitive.DomainParameters;

/**
 * The BER/DER codec the PKIX structures (certificates, CMS, OCSP) are built on.
 */
class Asn1CodecTest {

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static TagTypeMap template() {
        TagTypeMap schema = ASN1Sequence.newBuilder();
        schema.add(AsnInteger.DECODER);
        schema.addOptional(OctetStringValue.DECODER);
        schema.add(DateValue.DECODER);
        schema.addOptional(TaggedValue.template(Asn1Tag.valueOf(0L), AsnInteger.DECODER));
        return schema;
    }

    @Test
    void sequenceEncodesToDerAndDecodesBack() throws Exception {
        Date when = new Date(1700000000000L);
        ASN1Sequence seq = new ASN1Sequence();
        seq.add(new AsnInteger(300L));
        seq.add(new OctetStringValue(new byte[] {1, 2, 3}));
        seq.add(new DateValue(when));
        seq.addExplicit(Asn1Tag.valueOf(0L), new AsnInteger(-1L));

        byte[] der = seq.encode();
        assertArrayEquals(hex("301f" + "0202012c" + "0403010203" + "180f32303233313131343232313332305a"
                + "a003" + "0201ff"), der);

        ASN1Sequence back = ASN1Sequence.decode(template(), der);
        assertEquals(4, back.size());
        assertEquals(300, ((AsnInteger) back.get(0)).intValue());
        assertArrayEquals(new byte[] {1, 2, 3}, ((OctetStringValue) back.get(1)).getBytes());
        assertEquals(when, ((DateValue) back.get(2)).getDate());
        assertEquals(-1, ((AsnInteger) ((TaggedValue) back.get(3)).getValue()).intValue());
    }

    @Test
    void absentOptionalItemsLeaveAGap() throws Exception {
        byte[] der = hex("3014" + "020105" + "180f32303233313131343232313332305a");
        ASN1Sequence back = ASN1Sequence.decode(template(), der);
        assertEquals(5, ((AsnInteger) back.get(0)).intValue());
        assertNull(back.get(1));
        assertNull(back.get(3));
    }

    @Test
    void explicitTagOfIndefiniteLengthIsDecoded() throws Exception {
        TaggedValue v = (TaggedValue) BerUtil.decode(TaggedValue.template(Asn1Tag.valueOf(0L), AsnInteger.DECODER),
                hex("a080" + "020105" + "0000"));
        assertEquals(5, ((AsnInteger) v.getValue()).intValue());
    }

    @Test
    void missingRequiredItemAndTrailingBytesAreRejected() {
        assertThrows(DecodingException.class,
                () -> ASN1Sequence.decode(template(), hex("3003020105")));
        assertThrows(DecodingException.class,
                () -> ASN1Sequence.decode(template(), hex("3016" + "020105" + "180f32303233313131343232313332305a" + "0500")));
    }

    @Test
    void timeFormsAreReadAsUniversalTime() throws Exception {
        // GeneralizedTime with fraction and offset: 2023-11-14 22:13:20.5 UTC; whole seconds are kept
        DateValue g = (DateValue) BerUtil.decode(DateValue.DECODER,
                ascii("18", "20231115001320.5+0200"));
        assertEquals(1700000000000L, g.getDate().getTime());
        // UTCTime: years below 50 are 20xx, others 19xx
        TimestampMessage early = TimestampMessage.deserialize(ascii("17", "491231235959Z"));
        TimestampMessage late = TimestampMessage.deserialize(ascii("17", "500101000000Z"));
        assertTrue(early.getDate().after(late.getDate()));
        assertEquals(-631152000000L, late.getDate().getTime());
        assertThrows(DecodingException.class,
                () -> TimestampMessage.deserialize(ascii("17", "4912312359Q")));
    }

    @Test
    void sequenceOfReadsDefiniteAndIndefiniteLengths() throws Exception {
        SequenceParser parser = ASN1Sequence.newParser(AsnInteger.DECODER);
        ASN1Sequence definite = (ASN1Sequence) BerUtil.decode(parser, hex("3006020101020102"));
        ASN1Sequence indefinite = (ASN1Sequence) BerUtil.decode(parser, hex("30800201010201020000"));
        assertEquals(2, definite.size());
        assertEquals(definite, indefinite);
        assertEquals(2, ((AsnInteger) indefinite.get(1)).intValue());
    }

    @Test
    void truncatedSequenceIsADecodingError() {
        SequenceParser parser = ASN1Sequence.newParser(AsnInteger.DECODER);
        assertThrows(DecodingException.class, () -> BerUtil.decode(parser, hex("30060201010201")));
    }

    @Test
    void curveParametersWithoutTheirLastMemberDecodeBack() throws Exception {
        DomainParameters p = new DomainParameters(new AsnInteger(23L), new AsnInteger(1L), new AsnInteger(2L),
                new AsnInteger(3L), new OctetStringValue(new byte[] {4, 5}), new AsnInteger(29L), new AsnInteger(4L),
                null);
        DomainParameters back = DomainParameters.decode(p.encode());
        assertEquals(p, back);
        assertNull(back.getDerivedKey());
    }

    /** A primitive element with the given tag octet and ASCII content. */
    private static byte[] ascii(String tag, String text) {
        StringBuilder sb = new StringBuilder(tag).append(String.format("%02x", text.length()));
        for (char c : text.toCharArray())
            sb.append(String.format("%02x", (int) c));
        return hex(sb.toString());
    }
}
