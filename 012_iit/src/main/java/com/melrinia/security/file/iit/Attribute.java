package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Attribute: SEQUENCE { тип OBJECT IDENTIFIER, значения SET OF ANY }.
 */
public final class Attribute extends ASN1Structure {

  /** Тэг. */
  public static final TypeTag tag = Asn1Stream.defaultTag;

  /** Декодер. */
  public static final TypeReader reader = new Reader();

  private final ObjectIdentifier oid;
  private final AttributeValues values;

  public Attribute(final ObjectIdentifier oid, final AttributeValues values) {
    this.oid = oid;
    this.values = values;
  }

  public ObjectIdentifier getOid() {
    return oid;
  }

  public AttributeValues getValues() {
    return values;
  }

  @Override
  public TypeTag tag() {
    return tag;
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    Asn1Stream seq = new Asn1Stream();
    seq.add(oid);
    seq.add(values);
    seq.encode(type, out);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Attribute && oid.equals(((Attribute) other).oid)
        && values.equals(((Attribute) other).values);
  }

  static final class Reader implements TypeReader {
    private final Asn1Stream.SequenceReader registry = Asn1Stream.newReader();

    Reader() {
      registry.add(ObjectIdentifier.decoder);
      registry.add(new AttributeValues.Reader(AnyValue.reader));
    }

    @Override
    public boolean accepts(final TypeTag arg) {
      return tag.equals(arg);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      return decodeWithTag(tag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag type, final InputStream in) throws IOException {
      Asn1Stream seq = (Asn1Stream) registry.decodeWithTag(type, in);
      return new Attribute((ObjectIdentifier) seq.get(0), (AttributeValues) seq.get(1));
    }
  }
}
