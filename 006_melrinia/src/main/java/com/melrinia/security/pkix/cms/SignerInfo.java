/*
 * Holds one CMS signer's data and checks its signature. The required fields are fixed at
 * construction, while the unsigned attribute set can be created or extended later through
 * addUnsignedAttribute. Both verify overloads check that data is present and that the signer's
 * serial number matches the adapter's certificate. They then pass the data digest to
 * verifySignedAttributes, which checks key usage, compares the message-digest attribute and
 * verifies the signature over the encoded signed attributes. getFlags reports which attribute
 * groups are present, and encode writes the fields back with the two attribute sets under tags [0]
 * and [1].
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.Attribute;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.ext.UsageBits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Информация подписавшего 
 * <pre>
 * SignerInfo ::= SEQUENCE { 
 *  version Version, 
 *  sid SignerIdentifier, 
 *  digestAlgorithm DigestAlgorithmIdentifier, 
 *  signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL, 
 *  signatureAlgorithm SignatureAlgorithmIdentifier, 
 *  signature SignatureValue, 
 *  unsignedAttrs [1] IMPLICIT 
 *  UnsignedAttributes OPTIONAL }
 * </pre>
 * 
 */
public class SignerInfo extends PrimitiveBase {
  
  public static final Decoder2 TEMPLATE = new SignerInfoDecoder();
  
  private final AsnInteger version;
  private final SignerIdentifier signerIdentifier;
  private final AlgorithmIdentifier digestAlgorithm;
  private final AttributeSet2 signedAttributes;
  private final AlgorithmIdentifier signatureAlgorithm;
  private final OctetStringValue signature;
  
  /**
   * This is the only field that is not final, because addUnsignedAttribute creates the set on
   * first use and adds to it afterwards.
   */
  private AttributeSet2 unsignedAttributes;
  
  
  public SignerInfo(AsnInteger version, SignerIdentifier signerIdentifier,
      AlgorithmIdentifier digestAlgorithm, AttributeSet2 signedAttributes,
      AlgorithmIdentifier signatureAlgorithm, OctetStringValue signature, AttributeSet2 unsignedAttributes) {
    super(SignerInfo.class);
    
    // The two attribute sets are left out of the null check because both are OPTIONAL and may be
    // null; hasSignedAttributes, getFlags and the index getters test them for null.
    PKIXUtils.verifyNotNull(version, signerIdentifier, digestAlgorithm, signatureAlgorithm, signature);
    this.version = version;
    this.signerIdentifier = signerIdentifier;
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
    this.signature = signature;
    
    this.signedAttributes = signedAttributes;
    this.unsignedAttributes = unsignedAttributes;
  }
  
  /**
   * Получить значение версии
   * @return &nbsp;
   */
  public AsnInteger getVersion() {
    return version;
  }
  
  /**
   * Получить идентификатор подписчика
   * @return &nbsp;
   */
  public SignerIdentifier getSignerIdentifier() { return signerIdentifier; }
  
  /**
   * Получить идентификатор алгоритма дайджеста
   * @return &nbsp;
   * @see AlgorithmIdentifier
   */
  public AlgorithmIdentifier getDigestAlgorithm() {
    return digestAlgorithm;
  }
  
  /**
   * Получить набор подписанных аттрибутов
   * @return &nbsp;
   * @see AttributeSet2
   */
  public AttributeSet2 getSignedAttributes() { return signedAttributes; }
  
  /**
   * Returns null when there is no signed attribute set; otherwise the lookup is left to
   * AttributeSet2.getAttributeAt.
   */
  public Attribute getSignedAttribute(int index) {
    Attribute attribute = null;
    if(signedAttributes != null) {
      attribute = signedAttributes.getAttributeAt(index);
    }
    return attribute;
  }
  
  /**
   * Both verification paths use this lookup by identifier and then read the first value of the
   * returned attribute.
   */
  public Attribute getSignedAttribute(PolicyOid attrNameOID) {
    return signedAttributes.getAttribute(attrNameOID);
  }
  
  public boolean hasSignedAttributes() {
    return signedAttributes != null;
  }
  
  /**
   * Получить идентификатор алгоритма подписывания
   * @return &nbsp;
   */
  public AlgorithmIdentifier getSignatureAlgorithm() { return signatureAlgorithm; }
  
  /**
   *  Получить значение ЭЦП
   * @return &nbsp;
   */
  public OctetStringValue getSignature() {
    return signature;
  }
  
  /**
   * Получить набор непоцисанных аттрибутов
   * @return &nbsp;
   */
  public AttributeSet2 getUnsignedAttributes() { return unsignedAttributes; }
  
  /**
   * Добавить неподписанный аттрибут.
   * @param attribute &nbsp;
   */
  public void addUnsignedAttribute(Attribute attribute) {
    // The set is built from the first attribute added, so hasUnsignedAttributes becomes true after
    // the first call.
    if(unsignedAttributes == null) {
      unsignedAttributes = new AttributeSet2(attribute);
    } else {
      unsignedAttributes.addAttribute(attribute);
    }
  }
  
  public Attribute getUnsignedAttribute(int index) {
    Attribute attribute = null;
    if(unsignedAttributes != null) {
      attribute = unsignedAttributes.getAttributeAt(index);
    }
    return attribute;
  }
  
  public boolean hasUnsignedAttributes() {
    return unsignedAttributes != null;
  }
  
  
  /**
   * Проверка подписи SignerInfo.
   * @param digestAdapter &nbsp;
   * @param verifyAdapter &nbsp;
   * @param data подписываемые данные
   * @return результат проверки подписи
   * @throws PKIXException &nbsp;
   */
  public boolean verify(DigestAdapter digestAdapter, VerifyAdapter verifyAdapter, byte[] data) throws PKIXException {
    // The signer's serial number comes from the IssuerAndSerialNumber form of the signer
    // identifier and is compared with the serial number in the adapter's certificate.
    AsnInteger version = signerIdentifier.getIssuerAndSerialNumber().getSerialNumber();
    Certificate certificate = verifyAdapter.getCertificate();
    
    //1. Проверить наличие подписываемых данных
    if(data == null) { throw new PKIXException("Data not found"); }
    
    //2. Сопоставить идентиф подписывающего лица с серт-ом для проверки подписи.
    if( !certificate.getInfo().getSerialNumber().equals(version) )
      throw new PKIXException("User certificate not found");
    
    //3. Проверить подпись элемента SignerInfo.
    return verifySignedAttributes(verifyAdapter, digestAdapter.digest(data));
  }
  
  /**
   * Проверка подписи SignerInfo.
   * @param digestAdapter &nbsp;
   * @param verifyAdapter &nbsp;
   * @param inData подписываемые данные
   * @return результат проверки подписи
   * @throws PKIXException &nbsp;
   */
  public boolean verify(DigestAdapter digestAdapter, VerifyAdapter verifyAdapter, InputStream inData) throws PKIXException {
    // The checks are the same as in the byte-array overload; only the digest differs, as the
    // stream is handed to digestAdapter.digest.
    AsnInteger version = signerIdentifier.getIssuerAndSerialNumber().getSerialNumber();
    Certificate certificate = verifyAdapter.getCertificate();
    
    //1. Проверить наличие подписываемых данных
    if(inData == null) { throw new PKIXException("Data not found"); }
    
    //2. Сопоставить идентиф подписывающего лица с серт-ом для проверки подписи.
    if( !certificate.getInfo().getSerialNumber().equals(version) )
      throw new PKIXException("User certificate not found");
    
    //3. Проверить подпись элемента SignerInfo.
    return verifySignedAttributes(verifyAdapter, digestAdapter.digest(inData));
  }
  
  /**
   * Поверка подписи аттрибутов подписанта.<br>
   * Алгоритм проверки:<br>
   * 1) Проверить использование ключа сертификата.
   * 2) Сравнить дайджест данных с дайджестом из SignedAttributes.ID_MESSAGE_DIGEST
   * 3) Если шаг 2) завершился успешно, то проверить подпись signedAttrs элемента SignerInfo.
   * @param verifyAdapter &nbsp;
   * @param digest дайджест данных
   */
  private boolean verifySignedAttributes(VerifyAdapter verifyAdapter, byte[] digest) throws PKIXException {
    if(verifyAdapter == null) { throw new PKIXException("VerifyAdapter not found"); }
    
    // Key usage is checked before any digest comparison, so a certificate without the digital
    // signature bit ends with an exception even when the digest matches.
    checkKeyUsage(verifyAdapter.getCertificate());
    
    //1. Сравнить дайджест из SignedAttributes.ID_MESSAGE_DIGEST с дайджестом вычесленным 
    // пользователем от данных.
    Attribute attribute = getSignedAttribute(CmsObjectIdentifiers.ID_MESSAGE_DIGEST);
    // Only the first value of the message-digest attribute is used; it is decoded as an OCTET
    // STRING whose octets must equal the digest the caller computed from the data.
    TaggedEncodable attrValue = attribute.getValues().get(0);
    
    OctetStringValue signerDigest;
    try{
      signerDigest = (OctetStringValue)attrValue.decodeWith(OctetStringValue.DECODER );
    } catch (DecodingException e) {
      throw new PKIXException("Digest format.");
    }
    
    // A digest mismatch throws with both digests written as text rather than returning false, so a
    // false result from this method can only come from verifyAdapter.verify.
    if( !Arrays.equals(signerDigest.getOctets(), digest) ) {
      throw new PKIXException("Incorrect digest of data. "+
          PKIXUtils.arrayToString(signerDigest.getOctets()) +" --- "+ PKIXUtils.arrayToString(digest) );
    }
    
    // The signed attributes are encoded into an in-memory buffer, and those bytes are what the
    // signature is checked against.
    ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
    
    // Подписанные атрибуты кодируются с собственным тегом набора,
    // а не с тегом [0] IMPLICIT
    try{
      signedAttributes.encodeTo(signedAttributes.getTag(), arrayOut);
    } catch(IOException e){
      throw new PKIXException("Bad signed attributes.",e);
    }
    
    // The stored signature octets are first converted by CryptoConverter for the adapter's
    // signature algorithm, then passed to verify together with the encoded attributes.
    return verifyAdapter.verify(arrayOut.toByteArray(), 
        CryptoConverter.signOctetString2Bytes(verifyAdapter.getSignatureAlgorithm(), signature));
  }
  
  /**
   * Проверка аттрибута SigningCertificateV2 для сертификата подписанта.<br>
   * @param digestAdapter &nbsp;
   * @param userCertificate сертификат подписанта
   * 
   */
  public boolean verifySigningCertificate(DigestAdapter digestAdapter, Certificate userCertificate)
    throws PKIXException {
    PKIXUtils.verifyNotNull(digestAdapter, userCertificate);
    
    Attribute attribute = getSignedAttribute(CmsObjectIdentifiers.ID_AA_SIGNING_CERTIFICATE_V2);
    // Only the first value of the SigningCertificateV2 attribute is decoded; a decoding failure is
    // reported with the same "Digest format." message used for the message digest.
    TaggedEncodable attrValue = attribute.getValues().get(0);
    
    SigningCertificateV2 signerInfoSet;
    try {
      signerInfoSet = (SigningCertificateV2)attrValue.decodeWith(SigningCertificateV2.TEMPLATE );
    } catch(DecodingException e) {
      throw new PKIXException("Digest format.");
    }
    
    // The lookup finds the entry for userCertificate. A missing entry or a different digest
    // algorithm returns false, while a matching entry with a wrong certificate digest throws.
    CertificateIdentifier signingCert = signerInfoSet.findSignerInfo(userCertificate);
    if(signingCert == null) return false;
    
    if( !signingCert.getDigestAlgorithm().equals(digestAdapter.getDigestAlgorithm()) ) return false;
    
    // The certificate's full encoding is digested with the adapter, whose algorithm has just been
    // shown to equal the one recorded in the entry.
    byte[] certDigest = digestAdapter.digest(userCertificate.encode());
    if( !Arrays.equals(signingCert.getDigest().getOctets(), certDigest) ) {
      throw new PKIXException("Incorrect SigningCertificateV2. "+
          PKIXUtils.arrayToString(signingCert.getDigest().getOctets()) +
          " --- "+
          PKIXUtils.arrayToString(certDigest));
    }
    return true;
  }
  
  public int getFlags() {
    // The result is a bitmask. It is 0 unless the content type, signing certificate v2 and message
    // digest attributes are all signed.
    if(signedAttributes == null)
      return 0;
    
    if( signedAttributes.getAttribute(CmsObjectIdentifiers.ID_CONTENT_TYPE)==null ||
        signedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_SIGNING_CERTIFICATE_V2)==null ||
        signedAttributes.getAttribute(CmsObjectIdentifiers.ID_MESSAGE_DIGEST)==null) {
      
      return 0;
    }
    
    // Bit 1 is the base level. For example, the three base attributes plus a policy id and the
    // ESSCertID v2 / signing certificate alt pair give 3 | 8 = 11.
    int flags = 1;
    
    if(signedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_ETS_SIG_POLICY_ID)!=null) {
      // Setting 3 rather than OR-ing keeps bit 1 and adds bit 2 when a signature policy id is
      // signed.
      flags = 3;
    }
    
    if(unsignedAttributes != null) {
      if( unsignedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_SMIME_CAPABILITIES)!=null &&
          unsignedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_SIGNATURE_TIMESTAMP)!=null &&
          unsignedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_CONTENT_REFERENCE_V2)!=null ){
        
        // Bit 4 needs all three unsigned attributes, SMIME capabilities, signature timestamp and
        // content reference v2; two of them alone add nothing.
        flags |= 4;
      }
      
      if( unsignedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_ESSCERTID_V2)!=null &&
          unsignedAttributes.getAttribute(CmsObjectIdentifiers.ID_AA_SIGNING_CERTIFICATE_ALT)!=null ){
        
        // Bit 8 is independent of bit 4 and needs both the ESSCertID v2 and signing certificate
        // alt unsigned attributes.
        flags |= 8;
      }
    }
    
    return flags;
  }
  
  /**
   * Получить из списка интересующий сертификат.
   * @param certificates список сертификатов
   */
  public Certificate findCertificate(List certificates) {
    // Returns the first certificate whose serial number equals the signer's, or null when none
    // matches, including for an empty list. Each element is cast to Certificate, so a list holding
    // another type raises ClassCastException.
    Certificate result = null;
    
    AsnInteger version = signerIdentifier.getIssuerAndSerialNumber().getSerialNumber();
    Iterator iter = certificates.iterator();
    while(iter.hasNext()) {
      Certificate cert = (Certificate)iter.next();
      if( cert.getInfo().getSerialNumber().equals(version) ) {
        result = cert;
        break;
      }
    }
    
    return result;
  }

  
  /** Parse signer info. */
  public static SignerInfo parse(byte[] value) throws PKIXException {
    try{
      return (SignerInfo) BerUtil.decode(TEMPLATE, value);
    } catch(DecodingException e) {
      throw new PKIXException(2, e);
    }
  }
  
  @Override
  public void encode(Asn1Tag tag, OutputStream output) throws IOException {
    ASN1Sequence encoder = new ASN1Sequence();
    
    // Fields are written in SignerInfo order. Here the signed attributes go under [0], while
    // verifySignedAttributes encodes the same set under its own tag for the signature check.
    encoder.add(version);
    encoder.add(signerIdentifier);
    encoder.add(digestAlgorithm);
    
    final Asn1Tag A0_TAG = Asn1Tag.valueOf(0);
    encoder.addTagged(A0_TAG, signedAttributes);
    
    encoder.add(signatureAlgorithm);
    encoder.add(signature);
    
    final Asn1Tag A1_TAG = Asn1Tag.valueOf(1);
    encoder.addTagged(A1_TAG, unsignedAttributes);
    
    encoder.encode(tag, output);
  }
  
  /**
   * A null key usage array throws "Certificate key usage not specified". An empty array, or one
   * whose digitalSignature bit is false, throws "Illegal certificate key usage".
   */
  public static void checkKeyUsage(Certificate certificate) throws PKIXException {
    final int DIGITAL_SIGNATURE = UsageBits.DIGITAL_SIGNATURE.getBitIndex();
    
    boolean[] usageBits = certificate.getKeyUsage();
    if(usageBits == null) {
      throw new PKIXException("Certificate key usage not specified");
    }
    
    boolean digitalSignature = false;
    // An empty array sets the flag here, and the short-circuit || on the next line then skips
    // indexing into it.
    digitalSignature |= usageBits.length == 0;
    digitalSignature = digitalSignature || !usageBits[DIGITAL_SIGNATURE];
    if(digitalSignature) {
      throw new PKIXException("Illegal certificate key usage");
    }
  }
}
