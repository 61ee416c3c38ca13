/*
 * Holds a public key as an algorithm identifier plus the key bits in a BIT STRING, and converts it
 * to and from its DER form. Instances come from a java.security.PublicKey's encoding, from raw
 * bytes through the shared TEMPLATE decoder, or from the two parts directly, and encode writes the
 * parts back as a SEQUENCE in the same order. Both fields are final, so an instance never changes
 * its parts after construction.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * JavaTM interface to Certificate Subject Public Key Info.
 * <pre>
 *   SubjectPublicKeyInfo  ::=  SEQUENCE  {
 *     algorithm AlgorithmIdentifier,
 *     subjectPublicKey BIT STRING
 *   }
 * </pre>
 */
public class SubjectPublicKeyInfo extends PrimitiveBase {

  //************************************************************
  // Instance Variables
  //************************************************************

  /**
   * Algorithm identifier
   */
  private final AlgorithmIdentifier algorithmIdentifier;

  /**
   * Encoded public key
   */
  private final BitString subjectPublicKey;

  //************************************************************
  // Constructors
  //************************************************************
  public SubjectPublicKeyInfo(PublicKey pubk) throws DecodingException {
    super(SubjectPublicKeyInfo.class);

    debug("pubk = "+pubk);

    // Decodes the key's encoding with the bare schema of the decoder rather than the decoder
    // itself, so the result is a plain ASN1Sequence whose elements are then read by position. The
    // cast holds because TEMPLATE is built as a SubjectPublicKeyInfoDecoder.
    ASN1Sequence seq = (ASN1Sequence) BerUtil.decode(((SubjectPublicKeyInfoDecoder) SubjectPublicKeyInfo.TEMPLATE).getSchema(), pubk.getEncoded());

    this.algorithmIdentifier = (AlgorithmIdentifier) seq.get(0);
    this.subjectPublicKey = (BitString) seq.get(1);
  }

  public SubjectPublicKeyInfo(AlgorithmIdentifier algorithmIdentifier
                            , BitString subjectPublicKey) {
    super(SubjectPublicKeyInfo.class);

    debug("algorithm = "+algorithmIdentifier+", subjectPublicKey = "+subjectPublicKey);
    PKIXUtils.verifyNotNull();

    this.algorithmIdentifier = algorithmIdentifier;
    this.subjectPublicKey = subjectPublicKey;
  }

  //************************************************************
  // Get-Set Methods
  //************************************************************

  /**
   * Gets the algorithm identifier
   * @return AlgorithmIdentifier
   */
  public AlgorithmIdentifier getAlgorithmIdentifier() {
    return algorithmIdentifier;
  }

  /**
   * Gets the encoded public key
   * @return encoded public key BIT STRING
   */
  public BitString getSubjectPublicKey() {
    return subjectPublicKey;
  }

  /**
   * Returns the key content of the BIT STRING as bytes, without the algorithm identifier.
   */
  public byte[] getPublicKeyBytes() {
    return subjectPublicKey.getBytes();
  }
  //************************************************************
  // Public Methods
  //************************************************************

  public DSTU4145Params getDSTU4145Params() throws CryptoException {
    try {
      // Only the DSTU 4145 algorithm OID is accepted, so any other algorithm fails before the
      // parameters are read.
      if (!algorithmIdentifier.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE)) {
        throw new CryptoException("Illegal algorithm OID.");
      }
      // The parameters are expected to be held as an undecoded Asn1Value, which is decoded here on
      // each call; a decoding failure is rethrown as a CryptoException.
      return (DSTU4145Params) ((Asn1Value)algorithmIdentifier.getParameters()).decodeWith(DSTU4145Params.TEMPLATE);
    } catch (DecodingException e) {
      throw new CryptoException("Error getting params", e);
    }
  }

  //************************************************************
  // Encode/Decode Methods
  //************************************************************

  public static final Decoder2 TEMPLATE = new SubjectPublicKeyInfoDecoder();

  @Override
  public void encode(Asn1Tag tag, OutputStream out) throws IOException {
    ASN1Sequence spkiAsnSeq = new ASN1Sequence();
    
    // The algorithm goes first and the key second, matching the order in which the decoders read
    // them.
    spkiAsnSeq.add(algorithmIdentifier);
    spkiAsnSeq.add(subjectPublicKey);
    
    spkiAsnSeq.encode(tag, out);
  }

  @Override
  public String toString() {
    return "SubjectPublicKeyInfo [algorithm="
               + algorithmIdentifier
               + ", subjectPublicKey="
               + subjectPublicKey
               + "]";
  }

  /**
   * Unlike the constructor, this goes through TEMPLATE itself, which returns a finished
   * SubjectPublicKeyInfo.
   */
  public static SubjectPublicKeyInfo fromPublicKey(PublicKey pubk) throws DecodingException {
    return (SubjectPublicKeyInfo) BerUtil.decode(TEMPLATE, pubk.getEncoded());
  }

  /**
   * SneakyThrows lets the checked PKIXException leave the method even though it declares no
   * exception, so callers are not forced to catch it.
   */
  @SneakyThrows
  public static SubjectPublicKeyInfo getInstance(byte[] encoding) {
    try {
      return (SubjectPublicKeyInfo) BerUtil.decode(TEMPLATE, encoding);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }
}
