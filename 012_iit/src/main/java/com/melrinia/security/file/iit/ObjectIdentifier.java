package com.melrinia.security.file.iit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * X.509. Наборы чисел для однозначной идентификации (OID).
 * Представление:
 *  1 {@link TypeTag} тэг
 *  2 длина закодированных компонентов
 *  3 закодированные компоненты: первые два компонента занимают
 *  один байт (40 * первый + второй), остальные кодируются группами
 *  по 7 бит, в каждом байте, кроме последнего, установлен старший бит.
 * 
 */
public final class ObjectIdentifier extends ASN1Structure {

  /** Список идентификационных наборов. */
  private final long[] components;
  
  
  /**
   * OID =
   * iso(1) member-body(2) US(840) rsadsi(113549).
   */
  private static ObjectIdentifier rsadsi;
  
  /** {@link #rsadsi} с компонентом 1. */
  private static ObjectIdentifier pkcs;
  
  /** Набор идентификационных наборов. */
  private static ObjectIdentifier pkix;
  
  /** Дочерний набор pkix с компонентом 7. */
  private static ObjectIdentifier idPe;
  
  /** Дочерний набор pkix с компонентом 12. */
  private static ObjectIdentifier pkixChildOid;


  /**
   * Конструктор.
   * 
   * @param enc - массив компонентов oid
   */
  public ObjectIdentifier(final long[] enc) {
    // Validation runs before the copy, so an invalid array never yields an object.
    checkComponents(enc);

    final int len = enc.length;
    components = new long[len];
    // The array is copied so later changes to the caller's array cannot alter this OID.
    System.arraycopy(enc, 0, components, 0, len);
  }

  /**
   * Дополнительный метод для конструктора {@link ObjectIdentifier}.
   * Проверяет на валидность набор длинных целых чисел, который переданы.
   * 
   * 
   * @param enc массив наборов.
   */
  private static void checkComponents(
      final long[] enc) {
    Asn1Util.StreamUtils.require(enc != null);
    // There must be at least two components, and the first must be 0, 1 or 2.
    Asn1Util.StreamUtils.require(enc.length >= 2);
    Asn1Util.StreamUtils.require(enc[0] == 0 || enc[0] == 1
        || enc[0] == 2);
  }

  /**
   * Конструктор. Переводит строку в набор.
   * 
   * @param oid строка с наборами
   * @throws NumberFormatException нулл или пустая строка 
   */
  public ObjectIdentifier(
      final String oid) {
    // For example, "1.2.840" gives {1, 2, 840}. A null or empty string, or a non-numeric arc,
    // throws NumberFormatException. A single arc such as "1" fails checkComponents.
    if (oid == null || oid.length() == 0) {
      throw new NumberFormatException(
          "OID string is zero-length");
    }
    // StringTokenizer skips empty tokens, so "1..2" parses the same as "1.2".
    StringTokenizer st =
        new StringTokenizer(oid, ".");
    components = new long[st.countTokens()];
    int index = 0;
    while (st.hasMoreElements()) {
      components[index++] =
          Long.parseLong(st.nextToken());
    }
    Asn1Util.StreamUtils.require(index == components.length);
    checkComponents(components);
  }

  @Override
  public int hashCode() {
    int hash = 1;
    for (long c : components) {
      // The hash depends only on the components, matching equals. For example, {1, 2} goes 1, then
      // (1+1)*10 = 20, then (20+2)*10 = 220.
      hash = (int) (hash + c) * 10;
    }
    return hash;
  }

/**
   * Проверяет, начинается ли данный объект {@link ObjectIdentifier} с
   * другого набора.
     * 
     * @param child проверяемый на вхождение объект
     * @return boolean принадлежит/не принадлежит
     */
    public boolean startsWith(final ObjectIdentifier child) {
      // This is true when child's components are a prefix of this OID, including when the two are
      // equal. For example, 1.3.6.1.5.5.7.1.11 starts with 1.3.6.1.5.5.7.
      if (components.length < child.components.length) {
        return false;
      }
      for (int i = 0; i < child.components.length; i++) {
        if (components[i] != child.components[i]) {
          return false;
        }
      }
      return true;
    }

/**
   * Добавляет к существующему набору новый.
   * 
   * @param arc число для добавления
   * @return {@link ObjectIdentifier}
   */
  private ObjectIdentifier appendArc(final long arc) {
    // This returns a new OID one arc longer and leaves this one unchanged.
    long[] arcs = new long[components.length+1];
    System.arraycopy(components, 0, arcs, 0,
        components.length);
    arcs[components.length] = arc;
    return new ObjectIdentifier(arcs);
  }


  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // components[0] always exists, because every constructor requires at least two arcs.
    result.append(components[0]);
    for (int i = 1; i < components.length; i++) {
      result.append('.');
      result.append(components[i]);
    }
    return result.toString();
  }

  /**
   * Кодировка {@link ObjectIdentifier} в массив байтов.
   * 
   * @return byte-array - значение ObjectIDentifier в виде DER
   */
  private byte[] encodeContents() {
    // The encoding is computed once. Components never change after construction, so the cache
    // stays valid.
    if (encodedContents == null) {
      ObjectIdentifier oid = this;
        ByteArrayOutputStream out =
            new ByteArrayOutputStream();
        Asn1Util.StreamUtils.require(
            oid.components.length >= 2);
        Asn1Util.StreamUtils.require(oid.components[0] == 0
                    || oid.components[0] == 1
                    || oid.components[0] == 2);
        // The first two arcs share one byte, so 40*first + second must fit in a signed byte (at
        // most 127). For example, 1.2 gives 42, while 2.48 gives 128 and is rejected.
        long val = oid.components[0] * 40
                    + oid.components[1];
        Asn1Util.StreamUtils.require(
            (byte) val == val);
        out.write((byte) val);
        // A non-negative long needs at most nine 7-bit groups, so ten bytes are enough.
        byte[] groups = new byte[10];
        for (int i = 2;
            i < oid.components.length; i++) {
          long comp = oid.components[i];
          Asn1Util.StreamUtils.require(
              comp >= 0);
          int j = 0;
          // Groups are collected least significant first, then written most significant first,
          // with the high bit set on every byte but the last. For example, 840 = 6*128 + 72 gives
          // 0x86 0x48, and 113549 gives 0x86 0xF7 0x0D.
          do {
            groups[j++] = (byte) (comp % 128);
            comp /= 128;
          } while (comp > 0);
          j--;
          while (j > 0) {
              out.write(groups[j--] | 0x80);
            }
          Asn1Util.StreamUtils.require(j == 0);
          out.write(groups[0]);
        }
      encodedContents = out.toByteArray();
    }
    return encodedContents;
  }

  /**
   * Грузит в заголовок значение OID.
   * 
   * @param total тэг для TypeTag
   * @return массив байтов в формате DER
   */
  private byte[] encodeWithTag(final TypeTag total) {
    // Only the encoding for the most recently used tag is kept. Encoding with another tag
    // re-encodes and replaces it.
    if (total.equals(cachedTag)
        && encodedHeader != null) {
      return encodedHeader;
    }

    ByteArrayOutputStream out =
        new ByteArrayOutputStream();
    Asn1Reader header =
        new Asn1Reader(total, encodingForm,
            encodeContents().length);
    try {
      header.encode(out);
    } catch (IOException e) {
      Asn1Util.StreamUtils.fail(
          "exception while encoding ASN.1 header");
    }
    out.write(encodeContents(), 0,
        encodeContents().length);
    // The tag and the bytes are updated together, so the cached encoding always matches cachedTag.
    cachedTag = total;
    encodedHeader = out.toByteArray();
    return encodedHeader;
  }

  static {

    // This block runs before tag, encodingForm and decoder below are assigned, so code here must
    // not use them.
    rsadsi = new ObjectIdentifier(new long[] {1, 2, 840, 113549});

    pkcs = rsadsi.appendArc(1);
    pkcs.appendArc(1);
    pkcs.appendArc(2);
    rsadsi.appendArc(2);
    pkcs.appendArc(5);
    pkcs.appendArc(9);
    pkcs.appendArc(12);
    rsadsi.appendArc(3);

    /*
     * OID = iso(1) identified-organization(3) oiw(14) secsig(3)
     * algorithms(2).
     */
    new ObjectIdentifier(new long[] {1, 3, 14, 3, 2});

    /*
     * OID = join-iso-ccitt(2) country(16) us(840) organization(1)
     * gov(101) csor(3) nistAlgorithms(4) hashAlgs(2)
     */
    new ObjectIdentifier(new long[] {2, 16, 840, 1, 101, 3, 4, 2});

    /*
     * Extensions: { iso(1) identified-organization(3)
     * dod(6) internet(1) security(5) mechanisms(5) pkix(7) }
     */
    pkix = new ObjectIdentifier(new long[] {
        1, 3, 6, 1, 5, 5, 7});

    // OID = 1.3.6.1.5.5.7.7
    idPe = pkix.appendArc(7);

    idPe.appendArc(1);

    idPe.appendArc(2);

    idPe.appendArc(3);

    idPe.appendArc(4);

    idPe.appendArc(5);

    idPe.appendArc(6);

    idPe.appendArc(7);

    idPe.appendArc(8);

    idPe.appendArc(10);

    idPe.appendArc(9);

    idPe.appendArc(11);

    idPe.appendArc(15);

    idPe.appendArc(16);

    idPe.appendArc(17);

    idPe.appendArc(18);

    idPe.appendArc(19);

    idPe.appendArc(21);
    idPe.appendArc(22);

    idPe.appendArc(23);

    idPe.appendArc(24);

    //OID = 1.3.6.1.5.5.7.12
    pkixChildOid = pkix.appendArc(12);

    // 1.3.6.1.5.5.7.12.2
    pkixChildOid.appendArc(2);

    //1.3.6.1.5.5.7.12.3
    pkixChildOid.appendArc(3);
  }
  
  
  
 /** Тэг, для которого закэширована кодировка.  */
  private TypeTag cachedTag;

  /** Представление содержимого в виде массива байтов.  */
  private byte[] encodedContents;

  /** Представление сущности в виде массива байтов.  */
  private byte[] encodedHeader;

  /** Информация о тэге {@link TypeTag} объекта. */
  public static final TypeTag tag =
      new TypeTag(TypeTag.TagClass.UNIVERSAL, 6);

  
  /**
   * Форма {@value encodingForm} для всех данных сущностей форма примитивная.
   */
  public static final EncodingForm encodingForm =
      EncodingForm.PRIMITIVE;
  
  /** Декодер. */
  //CHECKSTYLE:OFF
public static final TypeReader decoder =
      new ObjectIdentifierDecoder();
  
  
  /**
   * Tag данной структуры.
   * 
   * @return {@link TypeTag}
   */
  @Override
  public TypeTag tag() {
    return tag;
  }
  
  
  
  /**
   * Декодер {@link ObjectIdentifier}.
   */
  public static final class ObjectIdentifierDecoder
      implements TypeReader {

    /** конструктор. */
    public ObjectIdentifierDecoder() {
      // super
    }
    @Override
    public boolean accepts(final TypeTag arg) {
      return arg.equals(ObjectIdentifier.tag);
    }

    @Override
    public Encodable decode(
        final InputStream in) throws IOException {
      return decodeWithTag(ObjectIdentifier.tag, in);
    }

    @Override
    public Encodable decodeWithTag(
        final TypeTag tag,
        final InputStream in)
            throws IOException {
      try {
        Asn1Reader header =
            new Asn1Reader(in);
        // Tag and form are checked separately. The form is compared by identity, which works
        // because EncodingForm has only two instances.
        if (!header.tag().equals(tag)) {
          throw new DecodingException(
              "Incorrect tag for OBJECT IDENTIFIER: "
                  + header.tag());
        }
        if (header.form() != encodingForm) {
          throw new DecodingException(
              "Incorrect form for OBJECT IDENTIFIER");
        }
        long maxLength = header.length();
        // Empty contents are rejected, because the first byte always carries two arcs.
        if (maxLength < 1) {
          throw new DecodingException(
              "Invalid 0 length for OBJECT IDENTIFIER");
        }
        List<Long> list = new ArrayList<Long>();
        int bits;

        long first = 0;
        int head;
        do {
          head = readByte(in);
          maxLength--;
          first = (first << 7) | (head & 0x7f);
        } while ((head & 0x80) != 0);
        // The first subidentifier is split into two arcs, and inserting the first arc at index 0
        // puts it first. For example, 42 gives 1 and 2, and 120 gives 2 and 40.
        list.add(Long.valueOf(first < 80 ? first % 40 : first - 80));
        list.add(0, Long.valueOf(first < 80 ? first / 40 : 2));

        long current = 0;
        while (maxLength > 0) {
          current = 0;
          bits = 0;
          int next = 0;
          do {
            // Each byte adds 7 bits. An arc longer than nine bytes would exceed 63 bits and is
            // rejected.
            bits += 7;
            if (bits > 63) {
              throw new DecodingException(
                  "OBJECT IDENTIFIER element too long; max is 63 bits");
            }
            next = readByte(in);
            maxLength--;
            // For example, 0x86 0x48 gives (6 << 7) | 72 = 840. The byte without the high bit ends
            // the arc.
            current = (current << 7)
                | (next & 0x7f);
          } while ((next & 0x80) != 0);
          list.add(Long.valueOf(current));
        }

        long[] components =
            new long[list.size()];
        for (int i = 0; i < components.length;
            i++) {
          components[i] = list.get(i);
        }
        // The result goes through the public constructor, so decoded OIDs pass the same arc
        // checks.
        return new ObjectIdentifier(components);
      } catch (DecodingException e) {
        throw new DecodingException(e,
            "ASN1ObjectIdentifier");
      }
    }

    /**
     * Получает байт для {@link #decodeWithTag(TypeTag, InputStream)}.
     * @param in the stream
     * @return прочитанный байт
     * @throws DecodingException что-то не так со структурой или длиной
     * @throws IOException проблемы с чтением из стрима
     */
    private static byte readByte(
        final InputStream in) throws DecodingException,
    IOException {
      int i = in.read();
      // End of stream inside the contents is reported as a DecodingException rather than a short
      // result.
      if (i == -1) {
        throw new DecodingException(
            "End-of-file reached while decoding OBJECT IDENTIFIER");
      }
      Asn1Util.StreamUtils.require((i & 0xff) == i);
      return (byte) i;
    }
  }

  @Override
  public void encode(final TypeTag type, final OutputStream out) throws IOException {
    out.write(encodeWithTag(type));
  }

  @Override
  public boolean equals(final Object other) {
    // null or any other type gives false. Only the arcs are compared, so the cached encodings play
    // no part.
    if (!ObjectIdentifier.class.isInstance(other)) {
      return false;
    }
    long[] comps =
        ((ObjectIdentifier) other).components;
    if (comps.length != components.length) {
      return false;
    }
    for (int i = 0; i < comps.length; i++) {
      if (comps[i] != components[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * декодирует {@link ObjectIdentifier} из DER данных.
   * 
   * @param der the der
   * @return {@link ObjectIdentifier}
   */
  public static ObjectIdentifier decode(final byte[] der) {
    return (ObjectIdentifier) Asn1Util.StreamUtils.decode(decoder, der);
  }
  
}
