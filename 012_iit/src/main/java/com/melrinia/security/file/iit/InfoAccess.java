package com.melrinia.security.file.iit;

/**
 * The authority and subject information access extensions: SEQUENCE OF AccessDescription, where
 * AccessDescription ::= SEQUENCE { accessMethod OBJECT IDENTIFIER, accessLocation GeneralName }.
 */
public abstract class InfoAccess extends Extension {
    private static final TypeReader PARSER;

    static {
        Asn1Stream.SequenceTemplate description = Asn1Stream.newTemplate();
        description.add(ObjectIdentifier.decoder);
        description.add(AnyValue.reader);
        PARSER = Asn1Stream.sequenceOf(description);
    }

    private final Asn1Stream descriptions;

    protected InfoAccess(final EncodedExtension ee, final ObjectIdentifier oid) {
        super(ee, InfoAccess.class, oid);
        descriptions = (Asn1Stream) Asn1Util.StreamUtils.decode(PARSER, ee.getValue());
    }

    @Override
    public int hashCode() {
        return descriptions.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj != null && getClass() == obj.getClass() && descriptions.equals(((InfoAccess) obj).descriptions);
    }

    @Override
    public String toString() {
        return "InfoAccess [sequence=" + descriptions + "]";
    }
}
