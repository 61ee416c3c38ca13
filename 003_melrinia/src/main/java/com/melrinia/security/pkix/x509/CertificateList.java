package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.crypto.CryptoConverter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.crypto.VerifyAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.ext.DeltaCRLIndicator;
import com.melrinia.security.pkix.x509.ext.FreshestCRL;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * JavaTM interface to Certificate Revocation List.
 * <pre>
 *    CertificateList  ::=  SEQUENCE  {
 *         tbsCertList          TBSCertList,
 *         signatureAlgorithm   AlgorithmIdentifier,
 *         signature            BIT STRING  }
 * </pre>
 */
public class CertificateList extends PrimitiveBase {

  /**
   * To-Be-Signed Certificate List part
   */
  private TBSCertList tbsCertList;

  /**
   * Signature Algorithm identifier
   */
  private AlgorithmIdentifier signatureAlgorithm;

  /**
   * Signature value
   */
  private BitString signature;

  //************************************************************
  // Constructors
  //************************************************************

  /**
   * Constructs the CRL from all parts
   *
   * @param tbsCertList          TBSCertList structure
   * @param sigAlg               Signature Algorithm identifier
   * @param signature            Signature bytes
   */
  public CertificateList(TBSCertList tbsCertList,
                         AlgorithmIdentifier sigAlg,
                         BitString signature) {
    // Debug output concatenates all three arguments before the null check, so a null part is
    // logged as "null" and only then rejected.
    super(CertificateList.class);
    
    debug("tbsCertList = "+tbsCertList
        + ", sigAlg = "+sigAlg
        + "signature = "+signature);
    
    // All three parts are required, because encode() writes each of them unconditionally into the
    // outer SEQUENCE.
    PKIXUtils.verifyNotNull(tbsCertList
                          , sigAlg
                          , signature );

    this.tbsCertList = tbsCertList;
    this.signatureAlgorithm = sigAlg;
    this.signature = signature;
  }

  /**
   * Constructs Certificate list from Asn1 structure and SignatureAdapter
   * @param tbsCertList  TBSCertList
   * @param adapter SignatureAdapter
   * @throws CryptoException
   */
  public CertificateList(TBSCertList tbsCertList
                       , SignatureAdapter adapter) throws CryptoException {
    super(CertificateList.class);
    
    debug("tbsCertList = "+tbsCertList+", adapter = "+adapter);
    
    PKIXUtils.verifyNotNull(tbsCertList
                          , adapter);
    
    this.tbsCertList = tbsCertList;
    // The algorithm identifier is taken from the same adapter that signs, so the stored identifier
    // always matches the signature bytes.
    this.signatureAlgorithm = adapter.getSignatureAlgorithm();
    // The signature covers the DER encoding of tbsCertList as it is at construction time. Changing
    // tbsCertList afterwards leaves this signature stale.
    this.signature = CryptoConverter.signBytes2BitString(adapter.getSignatureAlgorithm(), adapter.sign(tbsCertList.encode()));
  }

  //************************************************************
  // Get-Set Methods
  //***********************************************************

  /**
   * Gets a TBSCertList structure that is signed by the Certificate Revocation
   * List issuer.
   * @return TBSCertList
   */
  public TBSCertList getTbsCertList() {
    return tbsCertList;
  }

  /**
   * Sets a TBSCertList structure that is signed by the Certificate Revocation
   * List issuer.
   * @param tbsCertList TBSCertList
   */
  public void setTbsCertList(TBSCertList tbsCertList) {
    debug("tbsCertList = "+tbsCertList);
    PKIXUtils.verifyNotNull(tbsCertList);
    // Replacing the TBS part does not re-sign it, so the existing signature no longer matches
    // until setSignature is called too.
    this.tbsCertList = tbsCertList;
  }

  /**
   * Gets an algorithm identifier for the signature algorithm.
   * @return AlgorithmIdentifier
   */
  public AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * Sets an algorithm identifier for the signature algorithm.
   * @param sigAlg AlgorithmIdentifier
   */
  public void setSignatureAlgorithm(AlgorithmIdentifier sigAlg) {
    debug("sigAlg = "+sigAlg);
    PKIXUtils.verifyNotNull(sigAlg);
    this.signatureAlgorithm = sigAlg;
  }

  /**
   * Gets the signature over the TBSCertList structure made by the Certificate
   * Revocation List issuer.
   * @return signature BIT STRING value
   */
  public BitString getSignature() {
    return signature;
  }

  /**
   * Sets the signature over the TBSCertList structure made by the Certificate
   * Revocation List issuer.
   * @param signature Signature BIT STRING value
   */
  public void setSignature(BitString signature) {
    debug("signature = "+signature);
    PKIXUtils.verifyNotNull(signature);
    this.signature = signature;
  }

  //*********************************************************************
  //  Other methods: (check revocation, expiration, verify signature etc)
  //*********************************************************************

  /**
   * Checks if specified certificate is revoked.
   * @param cert Certificate was verified
   * @return true  - if certificate is revoked,
   *         false - if certificate isn't revoked
   */
  public boolean isRevoked(Certificate cert) {
    debug("cert = "+cert);
    // A CRL that lists no revoked certificates has a null collection, which is handled below as
    // "not revoked".
    RevokedCertificates rcs = tbsCertList.getRevokedCertificates();
    // Return false in case if there are no revoked certificates
    if (rcs == null) {
      return false;
    }

    // Matching is by serial number alone. The issuer of cert is not compared, so the caller must
    // make sure this CRL belongs to that issuer.
    AsnInteger cerSerial = cert.getInfo().getSerialNumber();
    AsnInteger revSerial;
    // Check if there is a TBSCertList's revoked certificate with the same
    // serial number as cert certificate
    for (int i = 0; i < rcs.size(); i++) {
      revSerial = ((RevokedCertificate)rcs.get(i)).getCertSN();
      if (revSerial.equals(cerSerial)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Retrieves an revoked certificate record for specified certificate
   * @param cert Certificate
   * @return revoked certificate record, or null if we don't find record for specified certificate
   */
  public RevokedCertificate getRevokedCertificate(Certificate cert) {
    debug("cert = "+cert);
    // Looking up by serial number alone, with the same issuer caveat as isRevoked.
    return getRevokedCertificate(cert.getInfo().getSerialNumber());
  }

  /**
   * Retrieves an revoked certificate record for specified certificate by serial number
   * @param serialNumber certificate serial number
   * @return revoked certificate record, or null if we don't find record for specified certificate
   */
  public RevokedCertificate getRevokedCertificate(AsnInteger serialNumber) {
    RevokedCertificates rcs = tbsCertList.getRevokedCertificates();
    // Return null in case if there are no revoked certificates
    if (rcs == null) {
      return null;
    }
    
    // Returns null when no entry matches, the same result as an empty list.
    return rcs.getRevokedCertificate(serialNumber);
  }


  /**
   * Checks if CRL contains the "id-ce-freshestCRL" extension.
   * @return true  - if CRL has the "id-ce-freshestCRL" extension,
   *         false - otherwise
   */
  public boolean hasIssuingDistPointExtension(){

    Extensions crlExtensions = tbsCertList.getCrlExtensions();
    if( crlExtensions != null ){
      // Despite the method name, this looks up the FreshestCRL OID.
      Extension issuingDistPoint = crlExtensions.findExtension( FreshestCRL.OID );
      if( issuingDistPoint != null ){
        return true;
      }
      else{
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Checks if CRL contains "delta CRL indicator" extension
   * (id-ce-deltaCRLIndicator), i.e. whether CRL is delta or full.
   * @return true  - if CRL has "id-ce-deltaCRLIndicator" extension,
   *         false - if CRL hasn't an "id-ce-deltaCRLIndicator" extension
   */
  public boolean hasFreshestCrlExtension(){
    Extensions crlExtensions = tbsCertList.getCrlExtensions();
    if( crlExtensions != null ){
      // Despite the method name, this looks up the DeltaCRLIndicator OID, so true means this is a
      // delta CRL.
      Extension deltaCrlIndicator = crlExtensions.findExtension( DeltaCRLIndicator.OID );
      if( deltaCrlIndicator != null ){
        return true;

      }
      else{
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Checks if CRL time is expired.<br>
   * @return true  - if CRL is expired
   *         false - if CRL isn't expired
   */
  public boolean isExpired() {
    // getNextUpdate() is dereferenced before the null check below, so that check only covers a
    // holder whose date is null.
    Date nextUpdate = tbsCertList.getNextUpdate().getDate();
    // Return false if there is no nextUpdate attribute
    if (nextUpdate == null) {
      return false;
    }
    Date systemDate = new Date();
    // "systemDate" bigger than expiredDate
    if (systemDate.after(nextUpdate)) {
      return true;
    }
    return false;
  }

  /**
   * Verifies CRL signature
   * @return true  - if signature correct, false - otherwise
   * @throws CryptoException
   */
  public boolean verifySignature(VerifyAdapter verifyAdapter) throws CryptoException {
    debug("adapter = "+verifyAdapter);
    boolean res;
    try {
       // Verification runs over a fresh re-encoding of tbsCertList rather than the received bytes,
       // so it succeeds only if the re-encoding reproduces the signed DER exactly.
       res = verifyAdapter.verify(tbsCertList.encode(), CryptoConverter.signBitString2Bytes(verifyAdapter.getSignatureAlgorithm(), signature));
    } catch (DecodingException e) {
      // A malformed signature BIT STRING is reported as CryptoException. An ordinary mismatch
      // returns false instead.
      throw new CryptoException("Error verifying signature", e);
    }
    return res;
  }

  /**
   * Writes  CRL to file
   * @param path - path of file where CRL will be written
   * @throws IOException
   */
   public void writeToFile(String path) throws IOException{
     debug("PATH = "+path);
     PKIXUtils.writeFile(this.encode(), new File(path));

   }
  
  /**
   * Decodes CRL from DER encoding
   * @param encoding - DER CRL encoding
   * @return Certificate List
   * @throws PKIXException 
   */
  @SuppressWarnings("resource")
  public static CertificateList decode(byte[] encoding) throws PKIXException {
    try {
      return (CertificateList) BerUtil.decode(TEMPLATE, encoding);
    } catch (DecodingException exc) {
      // Every decoding failure is mapped to PKIXException with code 2, keeping the cause.
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, exc);
    }
  }

  /**
   * Reads CRL from file and creates CertificateList object.
   * @param file - file contained CRL
   * @return - CertificateList object
   * @throws IOException
   */
  public static CertificateList loadFromFile(File file) throws IOException {
    CertificateList crl = null;
    try {
      crl = decode(PKIXUtils.readFile(file));
    } catch (PKIXException e){
      // Decoding errors are rethrown as IOException so that callers deal with a single checked
      // type for file loading.
      throw new IOException("Error reading CRL from file", e);
    }

    return crl;
  }

  //************************************************************
  // Encode/Decode
  //************************************************************
   public static final Decoder2 TEMPLATE = new TripleParser();

   @Override
   public void encode(Asn1Tag tag, OutputStream sink) throws IOException {
    ASN1Sequence crlAsnSeq = new ASN1Sequence();

    // The element order must follow the ASN.1 definition: tbsCertList, then signatureAlgorithm,
    // then signature.
    crlAsnSeq.add(tbsCertList);
    crlAsnSeq.add(signatureAlgorithm);
    crlAsnSeq.add(signature);

    crlAsnSeq.encode(tag, sink);
   }

  @Override
  public String toString() {
    return "CertificateList [tbsCertList=" + tbsCertList
          + ", sigAlg=" + signatureAlgorithm
          + ", signature=" + signature
          + "]";
  }
}
