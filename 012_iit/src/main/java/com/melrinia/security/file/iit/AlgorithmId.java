package com.melrinia.security.file.iit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AlgorithmIdentifier: SEQUENCE { OBJECT IDENTIFIER, параметры ANY OPTIONAL }.
 */
public final class AlgorithmId extends ASN1Structure {

  /** Декодер. */
  public static final TypeReader reader = new Reader();

  private final ObjectIdentifier oid;

  /** Параметры алгоритма, null если их нет. */
  private final Encodable params;

  public AlgorithmId(final ObjectIdentifier oid) {
    this(oid, null);
  }

  public AlgorithmId(final ObjectIdentifier oid, final Encodable params) {
    this.oid = oid;
    this.params = params;
  }

  public ObjectIdentifier getOid() {
    return oid;
  }

  public Encodable getParams() {
    return params;
  }

  @Override
  public TypeTag tag() {
    return Asn1Stream.defaultTag;
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    Asn1Stream seq = new Asn1Stream();
    seq.add(oid);
    if (params != null) {
      seq.add(params);
    }
    seq.encode(type, out);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof AlgorithmId
        && java.util.Arrays.equals(getEncoded(), ((AlgorithmId) other).getEncoded());
  }

  static final class Reader implements TypeReader {
    @Override
    public boolean accepts(final TypeTag tag) {
      return Asn1Stream.defaultTag.equals(tag);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      return decodeWithTag(Asn1Stream.defaultTag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
      AnyValue seq = (AnyValue) AnyValue.reader.decodeWithTag(tag, in);
      InputStream body = seq.contentStream();
      ObjectIdentifier oid = (ObjectIdentifier) ObjectIdentifier.decoder.decode(body);
      Encodable params = body.available() > 0 ? AnyValue.reader.decode(body) : null;
      if (body.available() > 0) {
        throw new DecodingException("Extra data in AlgorithmIdentifier");
      }
      return new AlgorithmId(oid, params);
    }
  }
}
