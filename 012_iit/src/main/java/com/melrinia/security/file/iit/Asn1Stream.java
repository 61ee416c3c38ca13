package com.melrinia.security.file.iit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ASN.1 SEQUENCE: элементы по порядку; элемент с тэгом пишется с этим тэгом (неявно) и может
 * отсутствовать (null).
 */
public final class Asn1Stream extends ASN1Structure {

  /** Тэг SEQUENCE. */
  public static final TypeTag defaultTag = new TypeTag(TypeTag.TagClass.UNIVERSAL, 16);

  private final List<Encodable> elements = new ArrayList<Encodable>();
  private final List<TypeTag> tags = new ArrayList<TypeTag>();

  public void add(final Encodable value) {
    elements.add(value);
    tags.add(null);
  }

  public void addTagged(final TypeTag tag, final Encodable value) {
    elements.add(value);
    tags.add(tag);
  }

  /** An element tagged explicitly with tag, left out when value is null. */
  public void addList(final TypeTag tag, final Encodable value) {
    add(value == null ? null : new ExplicitlyTagged(tag, value));
  }

  public Encodable get(final int index) {
    return elements.get(index);
  }

  public int size() {
    return elements.size();
  }

  @Override
  public TypeTag tag() {
    return defaultTag;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof Asn1Stream && java.util.Arrays.equals(getEncoded(), ((Asn1Stream) other).getEncoded());
  }

  @Override
  public String toString() {
    return elements.toString();
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < elements.size(); i++) {
      Encodable value = elements.get(i);
      if (value == null) {
        continue;
      }
      if (tags.get(i) != null) {
        value.encode(tags.get(i), body);
      } else {
        value.encode(body);
      }
    }
    new Asn1Reader(type, EncodingForm.CONSTRUCTED, body.size()).encode(out);
    body.writeTo(out);
  }

  public static SequenceReader newReader() {
    return new SequenceReader();
  }

  public static SequenceTemplate newTemplate() {
    return new SequenceTemplate();
  }

  /**
   * SEQUENCE OF: every element is read with the one reader.
   */
  public static TypeReader sequenceOf(final TypeReader element) {
    return new SequenceOfReader(element);
  }

  public static Asn1Stream decode(final TypeReader reader, final byte[] der) throws DecodingException {
    return (Asn1Stream) Asn1Util.StreamUtils.decode(reader, der);
  }

  /**
   * Декодер SEQUENCE по шаблону: позиционные элементы обязательны, элементы с тэгом - нет.
   */
  public static class SequenceReader implements TypeReader {
    private final List<TypeReader> readers = new ArrayList<TypeReader>();
    private final List<TypeTag> tags = new ArrayList<TypeTag>();
    /** Per element: null when it must be present, else the value taken when it is absent. */
    private final List<Encodable> absent = new ArrayList<Encodable>();
    private final List<Boolean> optional = new ArrayList<Boolean>();

    public void add(final TypeReader reader) {
      readers.add(reader);
      tags.add(null);
      absent.add(null);
      optional.add(Boolean.FALSE);
    }

    public void addTagged(final TypeTag tag, final TypeReader reader) {
      readers.add(reader);
      tags.add(tag);
      absent.add(null);
      optional.add(Boolean.FALSE);
    }

    /** An element with a DEFAULT value: the value stands where the element is absent. */
    public void add(final TypeReader reader, final Encodable defaultValue) {
      readers.add(reader);
      tags.add(null);
      absent.add(defaultValue);
      optional.add(Boolean.TRUE);
    }

    /** An OPTIONAL element: null where it is absent. */
    public void addOptional(final TypeReader reader) {
      readers.add(reader);
      tags.add(null);
      absent.add(null);
      optional.add(Boolean.TRUE);
    }

    @Override
    public boolean accepts(final TypeTag tag) {
      return defaultTag.equals(tag);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      return decodeWithTag(defaultTag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
      Asn1Reader header = new Asn1Reader(in);
      header.expect(tag, EncodingForm.CONSTRUCTED);
      InputStream body;
      if (header.length() >= 0) {
        if (header.length() > Integer.MAX_VALUE) {
          throw new DecodingException("Invalid length: " + header.length());
        }
        byte[] content = new byte[(int) header.length()];
        Asn1Util.StreamUtils.readFully(content, in);
        body = new ByteArrayInputStream(content);
      } else {
        body = in.markSupported() ? in : new java.io.BufferedInputStream(in);
      }
      Asn1Stream result = new Asn1Stream();
      for (int i = 0; i < readers.size(); i++) {
        TypeTag itemTag = tags.get(i);
        if (itemTag == null && optional.get(i).booleanValue()) {
          if (hasNext(body, header) && readers.get(i).accepts(Asn1Reader.readHeader(body).tag())) {
            result.add(readers.get(i).decode(body));
          } else {
            result.add(absent.get(i));
          }
        } else if (itemTag == null) {
          result.add(readers.get(i).decode(body));
        } else if (hasNext(body, header) && Asn1Reader.readHeader(body).tag().equals(itemTag)) {
          result.addTagged(itemTag, readers.get(i).decodeWithTag(itemTag, body));
        } else {
          result.addTagged(itemTag, null);
        }
      }
      if (header.length() < 0) {
        Asn1Reader end = new Asn1Reader(body);
        if (!end.isEndOfContents()) {
          throw new DecodingException("No end-of-contents marker");
        }
      } else if (body.available() > 0) {
        throw new DecodingException("Extra data at the end of SEQUENCE");
      }
      return result;
    }

    static boolean hasNext(final InputStream body, final Asn1Reader header)
        throws IOException {
      if (header.length() >= 0) {
        return body.available() > 0;
      }
      return !Asn1Reader.readHeader(body).isEndOfContents();
    }
  }

  /** The SEQUENCE reader built by newTemplate. */
  public static final class SequenceTemplate extends SequenceReader {
  }

  /** SEQUENCE OF one element type, read until the SEQUENCE ends. */
  static final class SequenceOfReader implements TypeReader {
    private final TypeReader element;

    SequenceOfReader(final TypeReader element) {
      this.element = element;
    }

    @Override
    public boolean accepts(final TypeTag tag) {
      return defaultTag.equals(tag);
    }

    @Override
    public Encodable decode(final InputStream in) throws IOException {
      return decodeWithTag(defaultTag, in);
    }

    @Override
    public Encodable decodeWithTag(final TypeTag tag, final InputStream in) throws IOException {
      Asn1Reader header = new Asn1Reader(in);
      header.expect(tag, EncodingForm.CONSTRUCTED);
      if (header.length() < 0 || header.length() > Integer.MAX_VALUE) {
        throw new DecodingException("Invalid length: " + header.length());
      }
      byte[] content = new byte[(int) header.length()];
      Asn1Util.StreamUtils.readFully(content, in);
      InputStream body = new ByteArrayInputStream(content);
      Asn1Stream result = new Asn1Stream();
      while (body.available() > 0) {
        result.add(element.decode(body));
      }
      return result;
    }
  }
}
