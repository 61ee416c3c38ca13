package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SEQUENCE of version, key algorithm, recipient key and encrypted key; all four fields are
 * mandatory.
 */
public class RecipientKeyInfo extends TaggedPrimitive {

  /**
   * Decoder shared by parse(); it must produce RecipientKeyInfo, since parse() casts the result.
   */
  public static final ASN1Decoder TEMPLATE = new KeyAgreeInfoParser();
  

  private final IntegerValue version;
  private final AlgorithmIdentifier keyAlgorithm;
  private final ContentInfo recipientKey;
  private final Asn1OctetString encryptedKey;

  public RecipientKeyInfo(IntegerValue version, AlgorithmIdentifier keyAlgorithm, ContentInfo recipientKey,
                          Asn1OctetString encryptedKey) {
    super(RecipientKeyInfo.class);
    
    // All four fields are required; a null one is rejected at construction.
    PKIXUtils.verifyNotNull(version, keyAlgorithm, recipientKey, encryptedKey);
    this.version = version;
    this.keyAlgorithm = keyAlgorithm;
    this.recipientKey = recipientKey;
    this.encryptedKey = encryptedKey;
  }

  /**
   * @return the version
   */
  public IntegerValue getVersion() {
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
  public Asn1OctetString getEncryptedKey() {
    return encryptedKey;
  }

  /** Parse RecipientKeyInfo. */
  public static RecipientKeyInfo parse(byte[] value) throws PKIXException {
    try{
      return (RecipientKeyInfo) ASN1Decoder2.decode(TEMPLATE, value);
    } catch(ASN1Exception e) {
      // Decoding errors are wrapped with code 2, as in the other parse methods.
      throw new PKIXException(2, e);
    }
  }
  
  @Override
  public void encode(ASN1Tag tag, OutputStream output) throws IOException {
    ASN1Encoder encoder = new ASN1Encoder();
    
    // Encoding order must match the field order the decoder expects.
    encoder.add(version);
    encoder.add(keyAlgorithm);
    encoder.add(recipientKey);
    encoder.add(encryptedKey);
    
    encoder.encode(tag, output);
  }
}
