/*
 * ASN.1 value holding a certificate identifier (hash algorithm and value) and an issuer/serial
 * that is set separately. decode turns DER bytes into an instance through the shared template, and
 * encode writes both fields as a sequence under the given tag.
 */
package com.melrinia.support;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.esf.HashAlgAndValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.IssuerSerial;

import java.io.IOException;
import java.io.OutputStream;

public class SigningCertificate extends PrimitiveBase {

  private HashAlgAndValue essCertId;

  private IssuerSerial issuer;
  
  public static final Decoder2 template = new SigningCertificateTemplate();
  
  public SigningCertificate(HashAlgAndValue essCertId){
    super(SigningCertificate.class);
    // The identifier is checked with verifyNotNull before it is stored; the issuer stays null
    // until setIssuer is called.
    PKIXUtils.verifyNotNull(essCertId);
    this.essCertId = essCertId;
  }
  
  public static SigningCertificate decode(byte[] derEncoded) throws PKIXException{
    try {
      return (SigningCertificate) BerUtil.decode(template, derEncoded);
    } catch (DecodingException e) {
      // Decoding failures are rethrown as PKIXException with code 2, and the DecodingException is
      // passed along.
      throw new PKIXException(2, e);
    }
  }
  
  public HashAlgAndValue getEssCertId() {
    return essCertId;
  }

  public void setEssCertId(HashAlgAndValue pEssCertId) {
    essCertId = pEssCertId;
  }

  public IssuerSerial getIssuer() {
    return issuer;
  }

  public void setIssuer(IssuerSerial pIssuer) {
    issuer = pIssuer;
  }

  @Override
  public void encode(Asn1Tag tag, OutputStream derOutput) throws IOException {
    ASN1Sequence encoders = new ASN1Sequence();
    
    // Fields are written in this order, identifier then issuer, and the sequence is encoded only
    // after both are added.
    encoders.writeEssCertId(essCertId);
    encoders.writeIssuer(issuer);
        
    encoders.encode(tag, derOutput);
  }

}
