/*
 * Holds a version, an originator, optional octet-string attrs, an AlgorithmIdentifier and a
 * RecipientInfoSet, and writes them out as one sequence. The constructor and every setter except
 * setAttrs pass their values to PKIXUtils.verifyNotNull. attrs is the only field the constructor
 * leaves unset, so it stays null until setAttrs is called. fromBytes decodes through the shared
 * TEMPLATE parser, and encode writes the fields in a fixed order, tagging the originator with 0
 * and attrs with 1.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedObject2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class OriginatorInfo
  extends PrimitiveBase {

  private AsnInteger                version;
  private OriginatorIdentifierOrKey   originator;
  /**
   * This field is neither set by the constructor nor checked by its setter, so it may still be
   * null when encode runs.
   */
  private OctetStringValue             attrs; 
  private AlgorithmIdentifier         digestAlgorithm;
  private RecipientInfoSet            signature;

  /**
   * One parser instance, built from KeyAgreeRecipientInfoParser, serves every fromBytes call.
   */
  public static final Decoder2     TEMPLATE = new KeyAgreeRecipientInfoParser();

  public OriginatorInfo(AsnInteger version,
                        OriginatorIdentifierOrKey originator,
                        AlgorithmIdentifier digestAlgorithm,
                        RecipientInfoSet signature) {
    super(OriginatorInfo.class);
    // All four arguments are checked before any field is assigned.
    PKIXUtils.verifyNotNull(version, originator, digestAlgorithm,
                                                   signature);
    this.version = version;
    this.originator = originator;
    this.digestAlgorithm = digestAlgorithm;
    this.signature = signature;
  }

  public void setVersion(AsnInteger version) {
    PKIXUtils.verifyNotNull(version);
    this.version = version;
  }

  public void setOriginator(OriginatorIdentifierOrKey originator) {
    PKIXUtils.verifyNotNull(originator);
    this.originator = originator;
  }

  public void setAttrs(OctetStringValue attrs) {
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

  public AsnInteger getVersion() {
    return this.version;
  }

  public OriginatorIdentifierOrKey getOriginator() {
    return this.originator;
  }

  public OctetStringValue getAttrs() {
    return this.attrs;
  }

  public AlgorithmIdentifier getDigestAlgorithm() {
    return this.digestAlgorithm;
  }

  public RecipientInfoSet getSignature() {
    return this.signature;
  }

  /**
   * A DecodingException is rethrown as a PKIXException with INCORRECT_DECODING_ASN1, keeping the
   * cause. A decoded result that is not an OriginatorInfo fails the cast instead.
   */
  public static OriginatorInfo fromBytes(byte[] bytes)
                                throws PKIXException {
    try {
      return (OriginatorInfo) BerUtil.decode(TEMPLATE, bytes);
    } catch (DecodingException e) {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream out)
                                   throws IOException {
    ASN1Sequence encoder = new ASN1Sequence();
    encoder.add(version);
    // The originator is wrapped in a TaggedObject2 with tag 0, while attrs goes through addTagged
    // with tag 1. The order of these adds is the order of the encoded elements.
    encoder.add(new TaggedObject2(Asn1Tag.valueOf(0),
                                   originator));
    encoder.addTagged(Asn1Tag.valueOf(1), attrs);
    encoder.add(digestAlgorithm);
    encoder.add(signature);
    encoder.encode(tag, out);
  }
}
