/*
 * Holds a four-part key record: version, key algorithm, recipient key ContentInfo and encrypted
 * key octets. An instance comes either from the constructor or from parse, which decodes bytes
 * with TEMPLATE and turns a DecodingException into a PKIXException with the
 * INCORRECT_DECODING_ASN1 code. All fields are final and set once, and encode writes them back as
 * a SEQUENCE under the caller's tag.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class RecipientKeyInfo extends PrimitiveBase {

  public static final Decoder2 TEMPLATE = new KeyAgreeInfoParser();
  

  private final AsnInteger version;
  private final AlgorithmIdentifier keyAlgorithm;
  private final ContentInfo recipientKey;
  private final OctetStringValue encryptedKey;

  public RecipientKeyInfo(AsnInteger version, AlgorithmIdentifier keyAlgorithm, ContentInfo recipientKey,
                          OctetStringValue encryptedKey) {
    super(RecipientKeyInfo.class);
    
    // All four arguments go through PKIXUtils.verifyNotNull before any field is assigned, because
    // encode adds each field without a null check of its own.
    PKIXUtils.verifyNotNull(version, keyAlgorithm, recipientKey, encryptedKey);
    this.version = version;
    this.keyAlgorithm = keyAlgorithm;
    this.recipientKey = recipientKey;
    this.encryptedKey = encryptedKey;
  }

  /**
   * @return the version
   */
  public AsnInteger getVersion() {
    return version;
  }

  /**
   * @return the keyAlgorithm
   */
  public AlgorithmIdentifier getKeyAlgorithm() {
    return keyAlgorithm;
  }

  /**
   * @return the recipientKey
   */
  public ContentInfo getRecipientKey() {
    return recipientKey;
  }

  /**
   * @return the encryptedKey
   */
  public OctetStringValue getEncryptedKey() {
    return encryptedKey;
  }

  /** Parse RecipientKeyInfo. */
  public static RecipientKeyInfo parse(byte[] value) throws PKIXException {
    try{
      // The result of BerUtil.decode is cast to RecipientKeyInfo, and only DecodingException is
      // translated, so any other exception from the decode reaches the caller unchanged.
      return (RecipientKeyInfo) BerUtil.decode(TEMPLATE, value);
    } catch(DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }
  
  @Override
  public void encode(Asn1Tag tag, OutputStream output) throws IOException {
    // Elements are added in field order (version, keyAlgorithm, recipientKey, encryptedKey), and
    // the given tag applies only to the outer sequence.
    ASN1Sequence encoder = new ASN1Sequence();
    
    encoder.add(version);
    encoder.add(keyAlgorithm);
    encoder.add(recipientKey);
    encoder.add(encryptedKey);
    
    encoder.encode(tag, output);
  }
}
