/*
 * Builds a CMS SignedData from content bytes, optional certificates and CRLs, and any number of
 * signers. Callers supply content through one of the setContent methods, add certificates, CRLs
 * and signers, then call build. build passes the content type and bytes to every queued CmsSigner
 * and collects each SignerInfo and its digest algorithm. It then wraps them with the content and
 * the certificate and CRL sets. The content is held twice: as the ContentInfo2 placed in the
 * output, and as the raw bytes that the signers process.
 */
package com.melrinia.util;

import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.crypto.SignatureAdapter;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CmsSignatureBuilder
{
  /**
   * Created on the first addCertificate call and stays null when none is added, so build then
   * passes null to setCertificates; crls follows the same rule.
   */
  private com.melrinia.security.pkix.cms.ExtCertAndCertSet certificates;
  private com.melrinia.security.pkix.cms.CertificateLists crls;
  private final List signers = new ArrayList();
  private com.melrinia.security.pkix.cms.ContentInfo2 content;
  private byte[] contentData;

  /**
   * With embedData false the ContentInfo2 carries null content, so no data is embedded, but the
   * bytes are still kept for signing.
   */
  public void setContent(PolicyOid contentType, byte[] data, boolean embedData)
  {
    content = new com.melrinia.security.pkix.cms.ContentInfo2(contentType);
    content.setContent(embedData?new OctetStringValue(data):null);
    this.contentData = PKIXUtils.copy(data);
  }

  /**
   * Throws PKIXException when the content is missing, because build needs the bytes to sign.
   */
  public void setContent(com.melrinia.security.pkix.cms.ContentInfo2 content) throws PKIXException
  {
    if (content.getContent() == null)
      throw new PKIXException("No content in EncapsulatedContentInfo");
    this.content = content;
    contentData = content.getContent().getBytes();
  }

  public void addCertificate(Certificate cert)
  {
    if (certificates == null)
      certificates = new com.melrinia.security.pkix.cms.ExtCertAndCertSet();
    certificates.addElement(cert);
  }

  public void addCrl(com.melrinia.security.pkix.x509.CertificateList crl)
  {
    if (crls == null)
      crls = new com.melrinia.security.pkix.cms.CertificateLists();
    crls.addElement(crl);
  }

  /**
   * A null or empty attribute list leaves that attribute set unset instead of adding an empty one.
   * The shorter overloads pass digest as signedDigest.
   */
  public void addSigner(DigestAdapter digest,
                                 DigestAdapter signedDigest,
                                 SignatureAdapter signature,
                                 List signedAttributes,
                                 List unsignedAttributes)
          throws PKIXException
  {
    CmsSigner signer = new CmsSigner(digest, signedDigest, signature);
    if (signedAttributes != null && !signedAttributes.isEmpty())
      signer.setSignedAttributes(new com.melrinia.security.pkix.cms.AttributeSet2(signedAttributes));
    if (unsignedAttributes != null && !unsignedAttributes.isEmpty())
      signer.setUnsignedAttributes(new com.melrinia.security.pkix.cms.AttributeSet2(unsignedAttributes));
    signers.add(signer);
  }

  public void addSigner(DigestAdapter digest,
                                 SignatureAdapter signature,
                                 List signedAttributes,
                                 List unsignedAttributes)
          throws PKIXException
  {
      addSigner(digest, digest, signature, signedAttributes, unsignedAttributes);
  }

  public void addSigner(DigestAdapter digest,
                                 SignatureAdapter signature)
          throws PKIXException
  {
    addSigner(digest, signature, null, null);
  }

  public void addSigner(DigestAdapter digest,
                                 DigestAdapter signedDigest,
                                 SignatureAdapter signature)
          throws PKIXException
  {
    addSigner(digest, signedDigest, signature, null, null);
  }

  /**
   * Throws PKIXException until setContent has stored bytes. With zero signers it still returns a
   * SignedData whose digest and signer sets are empty.
   */
  public com.melrinia.security.pkix.cms.SignedData build() throws PKIXException
  {
    if (contentData == null)
      throw new PKIXException("Does not set data.");

    com.melrinia.security.pkix.cms.AlgorithmIdentifiers digests = new com.melrinia.security.pkix.cms.AlgorithmIdentifiers();
    com.melrinia.security.pkix.cms.SignerInfos signerInfos = new com.melrinia.security.pkix.cms.SignerInfos();
    Iterator it = signers.iterator();
    while(it.hasNext())
    {
      CmsSigner signer = (CmsSigner)it.next();
      // Content is handed to each signer only here, so content set after addSigner is still the
      // content that gets signed.
      signer.setContent(content.getContentType(), contentData);
      com.melrinia.security.pkix.cms.SignerInfo signerInfo = signer.generateSignerInfo();
      // Appends one digest algorithm entry per signer, in the same order as the SignerInfos.
      digests.addElement(signerInfo.getDigestAlgorithm());
      signerInfos.addElement(signerInfo);
    }

    AsnInteger version;
    // Any content type other than ContentInfo.DATA gives version 3.
    if(content.getContentType().equals(com.melrinia.security.pkix.cms.ContentInfo.DATA))
      version = new AsnInteger(1L);
    else
      version = new AsnInteger(3L);

    com.melrinia.security.pkix.cms.SignedData signed = new com.melrinia.security.pkix.cms.SignedData(version, digests, content, signerInfos);
    signed.setCertificates(certificates);
    signed.setCrls(crls);
    return signed;
  }
}
