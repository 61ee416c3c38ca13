/*
 * Holds a PKCS #7 ContentInfo, which is an object identifier for the content type plus an optional
 * DER content value, using the JDK's internal sun.security DER classes. It can be built from
 * parts, from raw bytes as DATA content, or by parsing a DER sequence from a DerInputStream. The
 * encode method writes it back as a SEQUENCE. The static OID fields are computed once at class
 * load through newInternal, and getContentBytes checks the content type against them before
 * returning octets.
 */
package com.melrinia.ui;

import java.io.IOException;

import sun.security.pkcs.ParsingException;
import sun.security.util.DerInputStream;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.util.ObjectIdentifier;

public class ContentInfo {

    DerValue content;
    ObjectIdentifier contentType;

    /*
     * The object identifiers defined in the PKCS7 standard.
     */
    private static int[] PKCS7_ARC = {1, 2, 840, 113549, 1, 7};
    private static int[] DATA_ARC = {1, 2, 840, 113549, 1, 7, 1};
    private static int[] SIGNED_DATA_ARC = {1, 2, 840, 113549, 1, 7, 2};
    private static int[] ENVELOPED_DATA_ARC = {1, 2, 840, 113549, 1, 7, 3};
    private static int[] SIGNED_ENVELOPED_DATA_ARC = {1, 2, 840, 113549, 1, 7, 4};
    private static int[] DIGESTED_DATA_ARC = {1, 2, 840, 113549, 1, 7, 5};
    private static int[] ENCRYPTED_DATA_ARC = {1, 2, 840, 113549, 1, 7, 6};
    private static int[] OBJECT_SIGNATURE_ARC = {2, 16, 840, 1, 113730, 2, 5};
    private static int[] SIGNING_TIME_ARC = {1, 2, 840, 113549, 1, 9, 16, 1, 4};

    /**
     * Built when the class loads. Each arc array sits above the field built from it because static
     * initializers run in textual order, and an array declared later would still be null here.
     */
    public static ObjectIdentifier PKCS7_OID = newInternal(PKCS7_ARC);
    public static ObjectIdentifier DATA_OID = newInternal(DATA_ARC);
    public static ObjectIdentifier SIGNED_DATA_OID = newInternal(SIGNED_DATA_ARC);
    public static ObjectIdentifier ENVELOPED_DATA_OID = newInternal(ENVELOPED_DATA_ARC);
    public static ObjectIdentifier SIGNED_ENVELOPED_DATA_OID = newInternal(SIGNED_ENVELOPED_DATA_ARC);
    public static ObjectIdentifier DIGESTED_DATA_OID = newInternal(DIGESTED_DATA_ARC);
    public static ObjectIdentifier ENCRYPTED_DATA_OID = newInternal(ENCRYPTED_DATA_ARC);

    public static ObjectIdentifier OBJECT_SIGNATURE_OID = newInternal(ContentInfo.OBJECT_SIGNATURE_ARC);

    public static ObjectIdentifier SIGNING_TIME_OID = newInternal(ContentInfo.SIGNING_TIME_ARC);

    // Variants with the arc 1113549 instead of 113549
    private static final int[] DATA_ARC_ALT = {1, 2, 840, 1113549, 1, 7, 2};
    private static final int[] SIGNED_DATA_ARC_ALT = {1, 2, 840, 1113549, 1, 7, 1};

    public static ObjectIdentifier DATA_OID_ALT = newInternal(DATA_ARC_ALT);
    public static ObjectIdentifier SIGNED_DATA_OID_ALT = newInternal(SIGNED_DATA_ARC_ALT);

    /** The identifier with the given arcs (the JDK's ObjectIdentifier takes them in dotted form). */
    private static ObjectIdentifier newInternal(int[] arc) {
        // Joins the arcs with dots, so {1, 2, 840, 113549, 1, 7} becomes "1.2.840.113549.1.7".
        StringBuilder dotted = new StringBuilder();
        for (int i = 0; i < arc.length; i++) {
            dotted.append(i == 0 ? "" : ".").append(arc[i]);
        }
        try {
            return ObjectIdentifier.of(dotted.toString());
        } catch (IOException e) {
            // An invalid arc is rethrown unchecked. Every call comes from a static initializer, so
            // such a failure would surface as an ExceptionInInitializerError when the class loads.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public ContentInfo(ObjectIdentifier contentType, DerValue content) {
        this.contentType = contentType;
        this.content = content;
    }

    public ContentInfo(byte[] bytes) {
        // Wraps the raw bytes as an OCTET STRING and labels them DATA, so getContentBytes accepts
        // the type and returns the bytes.
        DerValue octetString = new DerValue(DerValue.tag_OctetString, bytes);
        this.contentType = DATA_OID;
        this.content = octetString;
    }

    public ContentInfo(DerInputStream in) throws IOException, ParsingException {
        this(in, false);
    }

    /**
     * @param isAuthenticode if true, the second element of the sequence is kept as the content itself
     */
    public ContentInfo(DerInputStream in, boolean isAuthenticode) throws IOException, ParsingException {
        DerValue[] contentInfo = in.getSequence(2);

        // Element 0 is re-read as an OBJECT IDENTIFIER for the content type, and element 1, when
        // present, carries the content.
        DerValue typeField = contentInfo[0];
        this.contentType = new DerInputStream(typeField.toByteArray()).getOID();
        if (isAuthenticode) {
            content = contentInfo[1];

        } else {
            // The content is wrapped in a SET; take its first element
            if (contentInfo.length > 1) {
                DerValue contentField = contentInfo[1];
                // Keeps only the first member of the set. A sequence with a single element leaves
                // content null, which encode and the getters treat as no content.
                DerValue[] typeSpecific = new DerInputStream(contentField.toByteArray()).getSet(1, true);
                content = typeSpecific[0];
            }
        }
    }

    public DerValue getContent() {
        return content;
    }

    public ObjectIdentifier getContentType() {
        return contentType;
    }

    /**
     * Returns the octets of the content, which must be of a DATA type.
     */
    public byte[] getContentBytes() throws IOException {
        // Accepts DATA_OID, SIGNED_DATA_OID_ALT and SIGNING_TIME_OID, and any other type fails
        // before the content is touched. Null content then yields null rather than an exception.
        if (!contentType.equals(ContentInfo.DATA_OID) && !contentType.equals(ContentInfo.SIGNED_DATA_OID_ALT) && !contentType.equals(ContentInfo.SIGNING_TIME_OID)) {
            throw new IOException("content type is not DATA: " + contentType);
        }

        if (this.content == null) {
            return null;
        }
        return content.getOctetString();
    }

    /**
     * Encode an object of this type to the output stream.
     * <pre>
     *      ContentInfo ::= SEQUENCE {
     *              contentType OBJECT IDENTIFIER,
     *              content [0] EXPLICIT ANY DEFINED BY contentType }
     * </pre>
     */
    public void encode(DerOutputStream out) throws IOException {
        // Collects the OID and, when content exists, the content wrapped in an explicit [0] tag
        // (0xa0, context-specific and constructed). Both are then written as one SEQUENCE, and
        // with null content only the OID is written.
        DerOutputStream contentDerCode = new DerOutputStream();

        contentDerCode.putOID(contentType);
        if (content != null) {
            Object contentObjectValue = null;

            DerOutputStream explicit0 = new DerOutputStream();
            content.encode(explicit0);
            contentDerCode.putDerValue(new DerValue((byte) 0xa0, explicit0.toByteArray()));
        }

        // Set contentDerCode to be a SEQUENCE of the above values.
        out.write(DerValue.tag_Sequence, contentDerCode);
    }

    public byte[] getContentOctets() throws IOException {
        if (content == null) {
            return null;
        }
        // Unlike getContentBytes, this checks no content type. It re-parses the content's full
        // encoding as an OCTET STRING, so content of any other kind throws IOException.
        return new DerInputStream(content.toByteArray()).getOctetString();
    }

    @Override
    public String toString() {
        String out = "";

        out += "Content Info Sequence" + "\n\t" + "Content type: " + contentType + "\n";
        out += "\tContent: " + content;

        return out;
    }
}
