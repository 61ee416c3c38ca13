package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Набор сертификатов и списков отзыва сертификатов.
 * <pre>
 * CertificateRevocationSet ::=
 * SEQUENCE {
 *  [0] {	SequenceOf<X509Cert>, OPTIONAL
 *      SequenceOf<X509Cert>
 *  },
 *  [1] {	SequenceOf<CRL>, OPTIONAL
 *      SequenceOf<CRL>
 *  }
 * }
 * </pre>
 */
public class CertificateRevocationSet extends TaggedPrimitive {
  
  /**
   * Decoder shared by parse(); the result it yields is what parse() casts.
   */
  public static final Decoder2 TEMPLATE =  new CertificateSetDecoder();
  
  /**
   * Both sets are optional and may stay null; encode passes them to addTagged as they are.
   */
  private TaggedValueSet certificates;
  private TaggedValueSet crls;
  
  
  public CertificateRevocationSet() { super(CertificateRevocationSet.class); }
  
  /**
   * Распарсить CertificateRevocationSet.
   * @param value &nbsp;
   * @throws PKIXException &nbsp;
   * @return распарсенный объект
   */
  public static CertificateRevocationSet parse(byte[] value) throws PKIXException {
    try{
      return (CertificateRevocationSet) BerUtil.decode(TEMPLATE, value);
    } catch(DecodingException e) {
      throw new PKIXException(2, e);
    }
  }
  
  /**
   * Установить массив сертификатов.
   * @param certificates &nbsp;
   */
  public void setCertificates(TaggedValueSet certificates) {
    this.certificates = certificates;
  }
  
  /**
   * Установить массив списков отзыва.
   * @param crls массив списков отзыва
   */
  public void setCrls(TaggedValueSet crls) {
    this.crls = crls;
  }
  
  /**
   * Получить массив сертификатов. 
   *
   * @return &nbsp;
   * @see TaggedValueSet
   */
  public TaggedValueSet getCertificates() { return certificates; }
  
  /**
   * Returns null when there are no certificates or the index is out of range, instead of throwing.
   */
  public CertificateChoices getCertificate(int index) { 
    CertificateChoices element = null;
    
    if(certificates != null) {
	    try {
        element = (CertificateChoices)certificates.get(index);
	    } catch(ArrayIndexOutOfBoundsException ex) {
	      // индекс вне диапазона
	    }
    }
    
    return element;
  }
  
  /**
   * Получить массив СОС.
   * @return &nbsp;
   */
  public TaggedValueSet getCrls() { return crls; }
  
  /**
   * Returns null when there are no CRLs or the index is out of range.
   */
  public RevocationInfoChoice getCrl(int index) {
    if(crls == null) return  null;
    
    RevocationInfoChoice element = null;
    try {
      element = (RevocationInfoChoice)crls.get(index);
    } catch(ArrayIndexOutOfBoundsException ex) {
      // индекс вне диапазона
    }
    
    return element;
  }
  
  @Override
  public void encode(Asn1Tag tag, OutputStream output) throws IOException {
    ASN1Sequence encoder = new ASN1Sequence();
    
    final Asn1Tag A0_TAG = Asn1Tag.valueOf(0);
    // Certificates go under [0] and CRLs under [1]; the tag numbers tell the two sets apart when
    // decoding.
    encoder.addTagged(A0_TAG, certificates);
    
    final Asn1Tag A1_TAG = Asn1Tag.valueOf(1);
    encoder.addTagged(A1_TAG, crls);
    
    encoder.encode(tag, output);
  }
}
