package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.ASN1TaggedObject;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds version, originator, optional attrs, digest algorithm and signature; only attrs may be
 * null.
 */
public class OriginatorInfo
  extends TaggedPrimitive {

  private IntegerValue                version;
  private OriginatorIdentifierOrKey   originator;
  private Asn1OctetString             attrs; 
  private AlgorithmIdentifier         digestAlgorithm;
  private RecipientInfoSet            signature;

  /**
   * This is the decoder used by fromBytes; its result is cast to OriginatorInfo.
   */
  public static final ASN1Decoder     TEMPLATE = new KeyAgreeRecipientInfoParser();

  public OriginatorInfo(IntegerValue version,
                        OriginatorIdentifierOrKey originator,
                        AlgorithmIdentifier digestAlgorithm,
                        RecipientInfoSet signature) {
    super(OriginatorInfo.class);
    // attrs is not a parameter and starts as null; set it afterwards with setAttrs.
    PKIXUtils.verifyNotNull(version, originator, digestAlgorithm,
                                                   signature);
    this.version = version;
    this.originator = originator;
    this.digestAlgorithm = digestAlgorithm;
    this.signature = signature;
  }

  public void setVersion(IntegerValue version) {
    // Every setter except setAttrs rejects null, which keeps the required fields non-null after
    // construction.
    PKIXUtils.verifyNotNull(version);
    this.version = version;
  }

  public void setOriginator(OriginatorIdentifierOrKey originator) {
    PKIXUtils.verifyNotNull(originator);
    this.originator = originator;
  }

  /**
   * Null is allowed here; attrs is optional.
   */
  public void setAttrs(Asn1OctetString attrs) {
    this.attrs = attrs;
  }

  public void setDigestAlgorithm(AlgorithmIdentifier digestAlgorithm) {
    PKIXUtils.verifyNotNull(digestAlgorithm);
    this.digestAlgorithm = digestAlgorithm;
  }

  public void setSignature(RecipientInfoSet signature) {
    PKIXUtils.verifyNotNull(signature);
    this.signature = signature;
  }

  public IntegerValue getVersion() {
    return this.version;
  }

  public OriginatorIdentifierOrKey getOriginator() {
    return this.originator;
  }

  public Asn1OctetString getAttrs() {
    return this.attrs;
  }

  public AlgorithmIdentifier getDigestAlgorithm() {
    return this.digestAlgorithm;
  }

  public RecipientInfoSet getSignature() {
    return this.signature;
  }

  /**
   * Decoding errors are rethrown as PKIXException with code 2 and the original cause.
   */
  public static OriginatorInfo fromBytes(byte[] bytes)
                                throws PKIXException {
    try {
      return (OriginatorInfo) ASN1Decoder2.decode(TEMPLATE, bytes);
    } catch (ASN1Exception e) {
      throw new PKIXException(2, e);
    }
  }

  @Override
  public void encode(ASN1Tag tag, OutputStream out)
                                   throws IOException {
    // Fields are written in a fixed order: version, originator tagged [0], attrs tagged [1],
    // digest algorithm, signature.
    ASN1Encoder encoder = new ASN1Encoder();
    encoder.add(version);
    // The originator is always wrapped in tag [0].
    encoder.add(new ASN1TaggedObject(ASN1Tag.of(0),
                                   originator));
    // addTagged receives attrs even when it is null; how a null is written is decided by the
    // encoder.
    encoder.addTagged(ASN1Tag.of(1), attrs);
    encoder.add(digestAlgorithm);
    encoder.add(signature);
    encoder.encode(tag, out);
  }
}
