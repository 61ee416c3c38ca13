package com.melrinia.security.asn1;

import com.melrinia.util.AbstractEncodable;

import com.melrinia.util.BerUtil;

import com.melrinia.util.Asn1TagClass;

import com.melrinia.util.Asn1Tag;

import com.melrinia.util.DecodingException;

import com.melrinia.util.Decoder2;

import com.melrinia.util.Asn1Assert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * <p>Класс, представляющий уникальный ASN.1 идентификатор объекта (OID).
 * 
 * <p>Каждый идентификатор объекта состоит из упорядоченной последовательности
 * целочисленных идентификаторов (дуг), определяющих положение этого объекта на
 * глобально организованном дереве идентификаторов наследственности.
 * 
 * <p>При представлении OID в виде строки, arcs разделяются точкой ('.'),
 * например: <code>"1.3.6.1.5.5.7.3.2"</code>. <b>Важно, что на всем (мировом)
 * дереве OID первая дуга всегда имеет значение 0, 1 или 2!</b> Это значит, что
 * OID не может начинаться с другого значения и должен состоять как минимум из
 * двух дуг.
 * 
 * 
 */
public class ASN1ObjectIdentifier extends AbstractEncodable {

  /**
   * Стандарты и документы RSA Data Security
   */
  public static final ASN1ObjectIdentifier RSADSI = new ASN1ObjectIdentifier(
      new long[] { 1, 2, 840, 113549 });
  /**
   * Стандарты криптографии с открытым ключом (PKCS)
   */
  public static final ASN1ObjectIdentifier PKCS = RSADSI.subBranch(1);
  /**
   * RSA AlgorithmId
   */
  public static final ASN1ObjectIdentifier PKCS1 = PKCS.subBranch(1);
  public static final ASN1ObjectIdentifier PKCS2 = PKCS.subBranch(2);
  /**
   * Алгоритмы хеширования RSA
   */
  public static final ASN1ObjectIdentifier RSA_DIGEST = RSADSI.subBranch(2);
  /**
   * PBE алгоритмы
   */
  public static final ASN1ObjectIdentifier PKCS5 = PKCS.subBranch(5);
  /**
   * Дополнительные атрибуты (PKCS-7...)
   */
  public static final ASN1ObjectIdentifier PKCS9 = PKCS.subBranch(9);
  /**
   * Информационный обмен личности
   */
  public static final ASN1ObjectIdentifier PKCS12 = PKCS.subBranch(12);
  /**
   * Алгоритмы шифрования RSA
   */
  public static final ASN1ObjectIdentifier RSA_CIPHER = RSADSI.subBranch(3);
  /**
   * The 1.3.14.3.2 algorithm arc.
   */
  public static final ASN1ObjectIdentifier ALGORITHM =
      new ASN1ObjectIdentifier(new long[] { 1, 3, 14, 3, 2 });
  /**
   * The NIST hash algorithm arc.
   */
  public static final ASN1ObjectIdentifier HASH_ALGORITHM =
      new ASN1ObjectIdentifier(new long[] { 2, 16, 840, 1, 101, 3, 4, 2 });
  /**
   * Инфраструктура открытого ключа в Internet (PKIX)
   */
  public static final ASN1ObjectIdentifier PKIX = new ASN1ObjectIdentifier(
      new long[] { 1, 3, 6, 1, 5, 5, 7 });
  public static final ASN1ObjectIdentifier ID_CMC = PKIX.subBranch(7);
  public static final ASN1ObjectIdentifier ID_CMC_CMC_STATUS_INFO = ID_CMC
      .subBranch(1);
  public static final ASN1ObjectIdentifier ID_CMC_IDENTIFICATION = ID_CMC
      .subBranch(2);
  public static final ASN1ObjectIdentifier ID_CMC_INDENTITY_PROOF = ID_CMC
      .subBranch(3);
  public static final ASN1ObjectIdentifier ID_CMC_DATA_RETURN = ID_CMC
      .subBranch(4);
  public static final ASN1ObjectIdentifier ID_CMC_TRANSACTION_ID = ID_CMC
      .subBranch(5);
  public static final ASN1ObjectIdentifier ID_CMC_SENDER_NONCE = ID_CMC
      .subBranch(6);
  public static final ASN1ObjectIdentifier ID_CMC_RECIPIENT_NONCE = ID_CMC
      .subBranch(7);
  public static final ASN1ObjectIdentifier ID_CMC_ADD_EXTENSIONS = ID_CMC
      .subBranch(8);
  /**
   * Declared out of numeric order: encryptedPOP is 9 and decryptedPOP is 10.
   */
  public static final ASN1ObjectIdentifier ID_CMC_DECRYPTED_POP = ID_CMC
      .subBranch(10);
  public static final ASN1ObjectIdentifier ID_CMC_ENCRYPTED_POP = ID_CMC
      .subBranch(9);
  public static final ASN1ObjectIdentifier ID_CMC_LRA_POP_WITNESS = ID_CMC
      .subBranch(11);
  public static final ASN1ObjectIdentifier ID_CMC_GET_CERT = ID_CMC
      .subBranch(15);
  public static final ASN1ObjectIdentifier ID_CMC_GET_CRL = ID_CMC
      .subBranch(16);
  public static final ASN1ObjectIdentifier ID_CMC_REVOKE_REQUEST = ID_CMC
      .subBranch(17);
  public static final ASN1ObjectIdentifier ID_CMC_REG_INFO = ID_CMC
      .subBranch(18);
  public static final ASN1ObjectIdentifier ID_CMC_RESPONSE_INFO = ID_CMC
      .subBranch(19);
  public static final ASN1ObjectIdentifier ID_CMC_QUERY_PENDING = ID_CMC
      .subBranch(21);
  public static final ASN1ObjectIdentifier ID_CMC_ID_POP_LINK_RANDOM = ID_CMC
      .subBranch(22);
  public static final ASN1ObjectIdentifier ID_CMC_ID_POP_LINK_WITNESS = ID_CMC
      .subBranch(23);
  public static final ASN1ObjectIdentifier ID_CMC_ID_CONFIRM_CERT_ACCEPTANCE = ID_CMC
      .subBranch(24);
  public static final ASN1ObjectIdentifier ID_CCT = PKIX.subBranch(12);
  public static final ASN1ObjectIdentifier ID_CCT_PKI_DATA = ID_CCT
      .subBranch(2);
  public static final ASN1ObjectIdentifier ID_CCT_PKI_RESPONSE = ID_CCT
      .subBranch(3);

  // ----[ AbstractEncodable methods implementation ]----------------------------------

  /**
   * OBJECT IDENTIFIER
   */
  public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 6);
  public static final LengthForm FORM = LengthForm.DEFINITE;
  public static final Decoder2 TEMPLATE = new ASN1ObjectIdentifierTemplate();

  /**
   * Arcs are copied on the way in and on the way out, so no outside array ever shares this
   * storage.
   */
  private final long[] arcs;

  /**
   * Caches are filled lazily. Only one tag's encoding is kept, so alternating tags re-encode each
   * time.
   */
  private byte[] contentsCache;
  private byte[] encodedCache;
  private Asn1Tag cachedTag;

  public Asn1Tag getTag() {
    return TAG;
  }

  /**
   * Конструктор ASN1ObjectIdentifier.
   * 
   * @param idArcs
   *          Массив дуг OID. Первая дуга должна иметь значение 0..2, дуг
   *          должно быть не меньше двух.
   */
  public ASN1ObjectIdentifier(long[] idArcs) {
    validateArcs(idArcs);
    this.arcs = BerUtil.copyArcs(idArcs);
  }

  private static void validateArcs(long[] idArcs) {
    Asn1Assert.assertTrue(idArcs != null);
    Asn1Assert.assertTrue(idArcs.length >= 2);
    // Only the first arc is range-checked here. The limit on the second arc is enforced when
    // encoding.
    Asn1Assert.assertTrue(idArcs[0] == 0L || idArcs[0] == 1L || idArcs[0] == 2L);
  }

  /**
   * Конструктор ASN1ObjectIdentifier.
   */
  public ASN1ObjectIdentifier(String oid) {
    // StringTokenizer skips empty tokens, so "1..2" parses as 1.2. Non-numeric tokens make
    // Long.parseLong throw NumberFormatException. Negative arcs pass here and are rejected only
    // when encoding.
    if (oid == null || oid.length() == 0)
      throw new NumberFormatException("OID string is zero-length");

    StringTokenizer st = new StringTokenizer(oid, ".");

    // Parse the arc numbers
    arcs = new long[st.countTokens()];

    int pos = 0;
    while (st.hasMoreElements())
      arcs[pos++] = Long.parseLong(st.nextToken());

    Asn1Assert.assertTrue(pos == arcs.length);

    validateArcs(arcs);
  }

  /**
   * @return Массив дуг OID.
   */
  public long[] getNumbers() {
    return BerUtil.copyArcs(arcs);
  }

  /**
   * Folds the arcs in order. For 1.2: (1+1)*10=20, then (20+2)*10=220. Arcs are truncated to int.
   * The result depends only on arcs, which keeps it consistent with equals.
   */
  public int hashCode() {
    int hash = 1;
    long[] oid = arcs;
    int oidLen = oid.length;

    for (int pos = 0; pos < oidLen; pos++)
      hash = (hash + (int) oid[pos]) * 10;
    return hash;
  }

  /**
   * True when the argument's arcs are a prefix of this OID's, including when both are equal. For
   * example, PKCS.checkParentBranch(RSADSI) is true.
   */
  public boolean checkParentBranch(ASN1ObjectIdentifier oid) {
    if (arcs.length < oid.arcs.length)
      return false;

    for (int i = 0; i < oid.arcs.length; i++)
      if (arcs[i] != oid.arcs[i])
        return false;

    return true;
  }

  /**
   * Возвращает OID, дополненный одной дугой.
   */
  public ASN1ObjectIdentifier subBranch(long number) {
    // Returns a new OID and leaves this one unchanged. RSADSI.subBranch(1) gives 1.2.840.113549.1.
    long[] subArcs = new long[arcs.length + 1];

    System.arraycopy(arcs, 0, subArcs, 0, arcs.length);
    subArcs[arcs.length] = number;

    return new ASN1ObjectIdentifier(subArcs);
  }

  /**
   * An empty array gives an equal copy.
   */
  public ASN1ObjectIdentifier subBranch(long[] subBranchArcs) {
    long[] subArcs = new long[arcs.length + subBranchArcs.length];

    System.arraycopy(arcs, 0, subArcs, 0, arcs.length);
    System.arraycopy(subBranchArcs, 0, subArcs, arcs.length,
        subBranchArcs.length);

    return new ASN1ObjectIdentifier(subArcs);
  }

  /**
   * Возвращает строковое описание OID в классическом виде: 1.2.3.45.6.0.78...
   */
  public String toString() {
    StringBuilder result = new StringBuilder();

    // The constructors guarantee at least two arcs, so arcs[0] always exists.
    result.append(arcs[0]);
    for (int i = 1; i < arcs.length; i++) {
      result.append('.');
      result.append(arcs[i]);
    }

    return result.toString();
  }

  private byte[] getCachedContents() {
    if (contentsCache == null)
      contentsCache = encodeContents();

    return contentsCache;
  }

  private byte[] encodeWithTag(Asn1Tag tag) {
    // On the first call cachedTag is null, so equals fails and the encoding is built.
    if (tag.equals(cachedTag))
      return encodedCache; // OK, cache is usable

    ByteArrayOutputStream aos = new ByteArrayOutputStream();
    TagHeader header = createHeader(tag);
    try {
      header.writeTo(aos); // get the header
    } catch (IOException e) {
      Asn1Assert.unreachable("exception while encoding ASN.1 header");
    }

    aos.write(getCachedContents(), 0, getCachedContents().length);
    cachedTag = tag;
    encodedCache = aos.toByteArray();
    return encodedCache;
  }

  private TagHeader createHeader(Asn1Tag tag) {
    return new TagHeader(tag, FORM, getCachedContents().length);
  }

  private byte[] encodeContents() {
    ByteArrayOutputStream aos = new ByteArrayOutputStream();
    Asn1Assert.assertTrue(arcs.length >= 2);

    // Write the first octet, inserting the nodes A and B
    long value = arcs[0];
    Asn1Assert.assertTrue(value == 0L || value == 1L || value == 2L);

    // The first two arcs share one octet: 1.2 gives 42. Only values up to 127 pass the check, so
    // 2.88 (168) fails.
    long firstOctet = arcs[0] * 40L + arcs[1];
    Asn1Assert.assertTrue((byte) firstOctet == firstOctet);
    aos.write((byte) firstOctet);

    // Write the other octets
    byte[] recvBuf = new byte[10]; // buffer length for Long.MAX_VALUE

    for (int i = 2; i < arcs.length; i++) {
      value = arcs[i];
      Asn1Assert.assertTrue(value >= 0L);
      int pos = 0;

      // Produces base-128 digits, least significant first. 840 gives 72, then 6.
      do {
        recvBuf[pos++] = (byte) (value % 128);
        value = value / 128;
      } while (value > 0); // processed at least one time

      // Emit the digits in recvBuf, most significant first
      pos--;
      // All but the last digit get the high bit set. 840 is written as 0x86 0x48.
      while (pos > 0)
        aos.write(recvBuf[pos--] | 0x80);
      Asn1Assert.assertTrue(pos == 0);
      // The clear high bit marks the end of the arc.
      aos.write(recvBuf[0]); // write the final one less than 0x80
      // array will be reused
    }

    return aos.toByteArray();
  }

  public static ASN1ObjectIdentifier getInstance(byte[] encoded)
      throws DecodingException {
    return (ASN1ObjectIdentifier) BerUtil.decode(TEMPLATE, encoded);
  }

  public void encode(Asn1Tag tag, OutputStream aos) throws IOException {
    aos.write(encodeWithTag(tag));
  }

  /**
   * Compares arcs only, matching hashCode.
   */
  public boolean equals(Object o) {
    if(!(o instanceof ASN1ObjectIdentifier))
      return false;
    
    long[] oid = ((ASN1ObjectIdentifier) o).arcs;

    if (oid.length != arcs.length)
      return false;

    for (int pos = 0; pos < oid.length; pos++) {
      if (oid[pos] != arcs[pos])
        return false;
    }

    return true;
  }
}
