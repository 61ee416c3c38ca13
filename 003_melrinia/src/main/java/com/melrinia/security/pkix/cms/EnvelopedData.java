/*
 * Holds the decoded fields of an enveloped-data structure and helps a key-agreement recipient find
 * the originator and decrypt. The lookups getOriginatorPublicKey, getOriginatorCertificate,
 * getEncryptedKey and getEncryptedSessionKey all walk each recipient info that has a key-agreement
 * part, then each of its encrypted-key entries. They compare the entry's recipient identifier with
 * a given certificate, either by issuer-and-serial pair or by subject key identifier bytes, and
 * the first match decides the result. Originator lookups then search the originator certificates
 * followed by caller-supplied issuers. The checked decrypt validates key usage and expiry before
 * handing bytes to the CipherAdapter.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.AttributeCertificateInfo;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Extension;
import com.melrinia.security.pkix.x509.Extensions;
import com.melrinia.security.pkix.x509.ext.KeyUsage;
import com.melrinia.security.pkix.x509.ext.SubjectKeyIdentifier;
import com.melrinia.security.pkix.x509.ext.UsageBits;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedValueSet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 *          <pre>
 * EnvelopedData ::= SEQUENCE
 * {
 *       version CMSVersion,
 *       originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
 *       recipientInfos RecipientInfos,
 *       encryptedContentInfo EncryptedContentInfo,
 *       unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL
 * }
 * </pre>
 */
public class EnvelopedData extends PrimitiveBase
{
  /**
   * Required; the constructor rejects null.
   */
  private final AsnInteger version;
  /**
   * Optional; may be null, and every reader of it checks for null first.
   */
  private final CertificateRevocationSet originatorInfo;
  private final TaggedValueSet recipientInfos;
  /**
   * Required; both decrypt methods and getContentEncryptionAlgorithm read it without a null check.
   */
  private final KekRecipientInfo encryptedContentInfo;
  /**
   * Optional; may be null and is then omitted by encode.
   */
  private final AttributeSet2 unprotectedAttrs;

  /**
   * Decoder used by decode(byte[]); the cast there relies on this decoder producing EnvelopedData
   * instances.
   */
  public static final Decoder2 TEMPLATE = new EnvelopedDataParser();

  public EnvelopedData(AsnInteger version,
                       CertificateRevocationSet originatorInfo,
                       TaggedValueSet recipientInfos,
                       KekRecipientInfo encryptedContentInfo,
                       AttributeSet2 unprotectedAttrs)
  {
    super(EnvelopedData.class);
    // Only the three required fields are checked, so originatorInfo and unprotectedAttrs may be
    // passed as null.
    PKIXUtils.verifyNotNull(version, recipientInfos, encryptedContentInfo);
    this.version = version;
    this.originatorInfo = originatorInfo;
    this.recipientInfos = recipientInfos;
    this.encryptedContentInfo = encryptedContentInfo;
    this.unprotectedAttrs = unprotectedAttrs;
  }

  /**
   * Any DecodingException from the BER layer is rethrown as a PKIXException with the
   * INCORRECT_DECODING_ASN1 code, keeping the original as cause.
   */
  public static EnvelopedData decode(byte[] bytes) throws PKIXException
  {
    try
    {
      return (EnvelopedData) BerUtil.decode(EnvelopedData.TEMPLATE, bytes);
    }
    catch (DecodingException e)
    {
      throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
    }
  }

  public AsnInteger getVersion()
  {
    return version;
  }

  public CertificateRevocationSet getOriginatorInfo()
  {
    return originatorInfo;
  }

  public TaggedValueSet getRecipientInfos()
  {
    return recipientInfos;
  }

  public KekRecipientInfo getEncryptedContentInfo()
  {
    return encryptedContentInfo;
  }

  public AttributeSet2 getUnprotectedAttrs()
  {
    return unprotectedAttrs;
  }

  /**
   * True only when originatorInfo is present and its certificate set has at least one entry.
   */
  public boolean hasOriginatorCertificates()
  {
    if ((originatorInfo == null)
        || (originatorInfo.getCertificates().size() <= 0))
      return false;
    else
      return true;
  }

  /**
   * Returns a new list on every call, so resolveOriginatorPublicKey and findOriginatorCertificate
   * can append caller issuers to it without altering originatorInfo. Returns an empty list when
   * there are no originator certificates.
   */
  public List getOriginatorCertificates()
  {
    List<Certificate> result = new ArrayList<Certificate>();
    if ((originatorInfo == null) || (originatorInfo.getCertificates() == null))
      return result;
    for (int i = 0; i < originatorInfo.getCertificates().size(); i++)
      result.add(originatorInfo.getCertificate(i).getCertificate());
    return result;
  }

  /**
   * Resolves the originator's public key in one of three ways. A key given directly is returned
   * without any search. An issuer-and-serial or subject-key-identifier reference is looked up
   * first among the originator certificates, then among specifiedIssuers, and the first match's
   * subject public key is returned. An unrecognised form throws "Invalid originator", and a
   * reference that matches nothing throws "Issuer certificate needed".
   */
  private BitString resolveOriginatorPublicKey(OriginatorIdentifierOrKey originator,
                                               List specifiedIssuers) throws PKIXException
  {
    if (originator.isOriginatorPublicKey())
    {
      return originator.getOriginatorPublicKey().getPublicKey();
    }

    if (originator.isIssuerAndSerialNumber())
    {
      IssuerAndSerialNumber kid = originator.getIssuerAndSerialNumber();

      List<Certificate> certs = getOriginatorCertificates();
      // specifiedIssuers must not be null, since addAll throws on a null collection. Its elements
      // must be Certificate instances, or the loop's implicit cast fails.
      certs.addAll(specifiedIssuers);
      for (Certificate cert : certs)
      {
        // Null entries are skipped; equality is checked on an issuer-and-serial pair built from
        // each candidate.
        if ((cert != null)
            && kid.equals(new IssuerAndSerialNumber(cert)))
          return cert.getInfo().getSubjectPublicKeyInfo().getSubjectPublicKey();
      }
    }
    else if (originator.isSubjectKeyIdentifier())
    {
      byte[] aki = originator.getSubjectKeyIdentifier().getBytes();
      List<Certificate> certs = getOriginatorCertificates();
      certs.addAll(specifiedIssuers);
      for (Certificate cert : certs)
      {
        if (cert == null)
          continue;
        byte[] ski;
        try
        {
          // A decoding failure of the candidate's key identifier extension aborts the whole search
          // with a PKIXException carrying only the message.
          ski = new SubjectKeyIdentifier(cert. 
        		  			getInfo().
        		  			getExtension(SubjectKeyIdentifier.OID)). 
        		  			getKeyIdentifierBytes();
        }
        catch (DecodingException e)
        {
          throw new PKIXException(e.getMessage());
        }

        // Content comparison of the identifier bytes, not reference equality.
        if (Arrays.equals(aki, ski))
          return cert.getInfo().getSubjectPublicKeyInfo().getSubjectPublicKey();
      }
    }
    else
    {
      throw new PKIXException("Invalid originator");
    }
    // Reached only after a reference form was searched without a match.
    throw new PKIXException("Issuer certificate needed");
  }

  /**
   * Finds the key-agreement entry addressed to issuer and resolves its originator's public key.
   * For example, with a key-transport info followed by a key-agreement info holding entries A and
   * B, the first is skipped. If B identifies issuer, the originator of the second info is
   * resolved. An entry with an unknown identifier form throws at once, even if a later entry would
   * have matched.
   */
  public BitString getOriginatorPublicKey(Certificate issuer,
                                          List specifiedIssuers) throws PKIXException
  {
    for (int i = 0; i < recipientInfos.size(); i++)
    {
      // Recipient infos that are not key agreement ones are skipped.
      KeyAgreeRecipientInfo keyAgreeInfo = ((RecipientInfo) recipientInfos.getValue(i)).getKeyAgreeRecipientInfo();
      if (keyAgreeInfo == null)
        continue;
      SignatureSet encryptedKeys = keyAgreeInfo.getRecipientEncryptedKeys();
      for (int j = 0; j < encryptedKeys.size(); j++)
      {
        // Entries of the encrypted-key set are cast to KeyAgreeRecipientInfo2; any other element
        // type fails here.
        KeyAgreeRecipientInfo2 recipientKey = (KeyAgreeRecipientInfo2) encryptedKeys. 
        															get(j);
        KeyAgreeRecipientIdentifier rid = recipientKey. 
				getRecipientIdentifier();
		
        if (rid.isIssuerAndSerialNumber())
        {
          IssuerAndSerialNumber kid = rid.getIssuerAndSerialNumber();
          // Despite its name, ski here is the issuer-and-serial pair built from the given
          // certificate, compared with the entry's pair.
          IssuerAndSerialNumber ski = new IssuerAndSerialNumber(issuer);
          if (ski.equals(kid))
          {
            OriginatorIdentifierOrKey originator = keyAgreeInfo.getOriginator();
            return resolveOriginatorPublicKey(originator, specifiedIssuers);
          }
        }
        else if (rid.isKeyId())
        {
          byte[] ski;
          try
          {
            // The issuer's key identifier is recomputed for every keyId entry visited.
            ski = new SubjectKeyIdentifier(issuer. 
            					getInfo().
            					getExtension(SubjectKeyIdentifier.OID)). 
            					getKeyIdentifierBytes();
          }
          catch (DecodingException e)
          {
            throw new PKIXException(e.getMessage());
          }
          // The entry's key identifier bytes are read through getKeyId().getEncryptedContent(),
          // then compared by content.
          byte[] kid = rid.getKeyId().getEncryptedContent().getBytes();
          if (Arrays.equals(ski, kid))
          {
            OriginatorIdentifierOrKey originator = keyAgreeInfo.getOriginator();
            return resolveOriginatorPublicKey(originator, specifiedIssuers);
          }
        }
        else
        {
          throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
        }
      }
    }
    // Thrown when no key-agreement entry identifies the given certificate.
    throw new PKIXException("IssuerPublicKey does not found.");
  }

  /**
   * Same matching as getOriginatorPublicKey, but yields the originator's certificate through
   * findOriginatorCertificate. That can be null when the originator is given only as a public key.
   */
  public Certificate getOriginatorCertificate(Certificate issuer,
                                              List specifiedIssuers) throws PKIXException
  {
    for (int i = 0; i < recipientInfos.size(); i++)
    {
      KeyAgreeRecipientInfo keyAgreeInfo = ((RecipientInfo) recipientInfos.getValue(i)).getKeyAgreeRecipientInfo();
      if (keyAgreeInfo == null)
        continue;
      SignatureSet encryptedKeys = keyAgreeInfo.getRecipientEncryptedKeys();
      for (int j = 0; j < encryptedKeys.size(); j++)
      {
        KeyAgreeRecipientInfo2 recipientKey = (KeyAgreeRecipientInfo2) encryptedKeys. 
				get(j);
        
        KeyAgreeRecipientIdentifier rid = recipientKey. 
        												getRecipientIdentifier();

        if (rid.isIssuerAndSerialNumber())
        {
          IssuerAndSerialNumber kid = rid.getIssuerAndSerialNumber();
          IssuerAndSerialNumber ski = new IssuerAndSerialNumber(issuer);
          if (ski.equals(kid))
          {
            OriginatorIdentifierOrKey originator = keyAgreeInfo.getOriginator();
            return findOriginatorCertificate(originator, specifiedIssuers);
          }
        }
        else if (rid.isKeyId())
        {
          byte[] ski;
          try
          {
            // Here the try block also covers the comparison, so decoding errors from either step
            // become a PKIXException with the message only.
            ski = new SubjectKeyIdentifier(issuer. 
            					getInfo().
            					getExtension(SubjectKeyIdentifier.OID)). 
            					getKeyIdentifierBytes();
            byte[] kid = rid.getKeyId().getEncryptedContent().getBytes();
            if (Arrays.equals(ski, kid))
            {
              OriginatorIdentifierOrKey originator = keyAgreeInfo.getOriginator();
              return findOriginatorCertificate(originator, specifiedIssuers);
            }
          }
          catch (DecodingException e)
          {
            throw new PKIXException(e.getMessage());
          }
        }
        else
        {
          throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
        }
      }
    }
    // Thrown when no key-agreement entry identifies the given certificate.
    throw new PKIXException("Issuer certificate does not found.");
  }

  /**
   * Builds the candidate list before looking at the originator form. An originator given as a bare
   * public key returns null, because there is no certificate to find. Otherwise the search order
   * and failure messages are the same as in resolveOriginatorPublicKey.
   */
  private Certificate findOriginatorCertificate(OriginatorIdentifierOrKey originator,
                                                List specifiedIssuers) throws PKIXException
  {
    List certs = getOriginatorCertificates();
    // Originator certificates come first, so a certificate present in both lists is found in
    // originatorInfo.
    certs.addAll(specifiedIssuers);
    if (originator.isOriginatorPublicKey())
      return null;
    if (originator.isIssuerAndSerialNumber())
    {
      IssuerAndSerialNumber kid = originator.getIssuerAndSerialNumber();

      Iterator i = certs.iterator();
      while (i.hasNext())
      {
        Certificate cert = (Certificate) i.next();
        // Null candidates are skipped rather than failing the search.
        if ((cert != null)
            && kid.equals(new IssuerAndSerialNumber(cert)))
          return cert;
      }
    }
    else if (originator.isSubjectKeyIdentifier())
    {
      byte[] aki = originator.getSubjectKeyIdentifier().getBytes();
      Iterator i = certs.iterator();
      while (i.hasNext())
      {
        Certificate cert = (Certificate) i.next();
        if (cert == null)
          continue;
        try
        {
		  byte[] ski = 
		    (new SubjectKeyIdentifier(cert. 
		    				getInfo().
		    				getExtension(SubjectKeyIdentifier.OID)). 
		    				getKeyIdentifierBytes());
		  if (Arrays.equals(aki, ski))
		    return cert;
        }
        catch (DecodingException e)
        {
          // A malformed key identifier in any candidate aborts the search instead of skipping that
          // candidate.
          throw new PKIXException(e.getMessage());
        }
      }
    }
    else
    {
      throw new PKIXException("Invalid originator");
    }
    // Reached only after a reference form was searched without a match.
    throw new PKIXException("Issuer certificate needed");
  }

  /**
   * Returns the user keying material of the key agreement recipient info
   * addressed to the given certificate, or null if none matches.
   */
  public byte[] getEncryptedKey(Certificate issuer) throws PKIXException
  {

    for (int i = 0; i < recipientInfos.size(); i++)
    {
      KeyAgreeRecipientInfo keyAgreeInfo = ((RecipientInfo) recipientInfos.getValue(i)).getKeyAgreeRecipientInfo();
      if (keyAgreeInfo == null)
        continue;
      SignatureSet encryptedKeys = keyAgreeInfo.getRecipientEncryptedKeys();
      for (int j = 0; j < encryptedKeys.size(); j++)
      {
        KeyAgreeRecipientInfo2 recipientKey = (KeyAgreeRecipientInfo2) encryptedKeys. 
																				get(j);
        KeyAgreeRecipientIdentifier rid = recipientKey. 
        									getRecipientIdentifier();
        
        if (rid.isIssuerAndSerialNumber())
        {
          IssuerAndSerialNumber kid = rid.getIssuerAndSerialNumber();
          IssuerAndSerialNumber ski = new IssuerAndSerialNumber(issuer);
          if (ski.equals(kid))
          {
            // Null is returned both when the matching info has no user keying material and when
            // nothing matches, so callers cannot tell the two apart from the result.
            return keyAgreeInfo.getUkm() == null ? null : keyAgreeInfo.getUkm().getBytes();
          }
        }
        else if (rid.isKeyId())
        {
          byte[] ski;
          try
          {
            ski = new SubjectKeyIdentifier(issuer. 
            					getInfo(). 
            					getExtension(SubjectKeyIdentifier.OID)). 
            					getKeyIdentifierBytes();
          }
          catch (DecodingException e)
          {
            throw new PKIXException(e.getMessage());
          }
          byte[] kid = rid.getKeyId().getEncryptedContent().getBytes();
          if (Arrays.equals(ski, kid))
          {
            return keyAgreeInfo.getUkm() == null ? null : keyAgreeInfo.getUkm().getBytes();
          }
        }
        else
        {
          throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
        }
      }
    }

    // Unlike the sibling lookups, no match is reported as null rather than as an exception.
    return null;
  }

  /**
   * Returns the encrypted key bytes of the first key-agreement entry that identifies issuer. Here
   * a failure to decode the issuer's key identifier is not wrapped; it propagates as the declared
   * DecodingException.
   */
  public byte[] getEncryptedSessionKey(Certificate issuer) throws DecodingException,
                                                                  PKIXException
  {
    for (int i = 0; i < recipientInfos.size(); i++)
    {
      KeyAgreeRecipientInfo keyAgreeInfo = ((RecipientInfo) recipientInfos.getValue(i)).getKeyAgreeRecipientInfo();
      if (keyAgreeInfo == null)
        continue;
      SignatureSet encryptedKeys = keyAgreeInfo.getRecipientEncryptedKeys();
      for (int j = 0; j < encryptedKeys.size(); j++)
      {
        KeyAgreeRecipientInfo2 recipientKey = (KeyAgreeRecipientInfo2) encryptedKeys. 
																				get(j);
        KeyAgreeRecipientIdentifier rid = recipientKey. 
        									getRecipientIdentifier();

        if (rid.isIssuerAndSerialNumber())
        {
          IssuerAndSerialNumber kid = rid.getIssuerAndSerialNumber();
          IssuerAndSerialNumber ski = new IssuerAndSerialNumber(issuer);
          if (ski.equals(kid))
          {
            return recipientKey.getEncryptedKey().getBytes();
          }
        }
        else if (rid.isKeyId())
        {
          byte[] ski = new SubjectKeyIdentifier(issuer.getInfo(). 
												getExtension(SubjectKeyIdentifier.OID)). 
																getKeyIdentifierBytes();

          byte[] kid = rid.getKeyId().getEncryptedContent().getBytes();
          if (Arrays.equals(ski, kid))
          {
            return recipientKey.getEncryptedKey().getBytes();
          }
        }
        else
        {
          throw new PKIXException("Unknown type of KeyAgreeRecipientIdentifier");
        }
      }
    }
    // Thrown when no entry identifies the given certificate.
    throw new PKIXException("EnctyptedSessionKey does not found.");
  }

  public AlgorithmIdentifier getContentEncryptionAlgorithm()
  {
    // The value comes from the encryptedContentInfo field's key encryption algorithm accessor.
    return encryptedContentInfo.getKeyEncryptionAlgorithm();
  }

  /**
   * Performs no certificate checks; the adapter alone decides how the encrypted key bytes of
   * encryptedContentInfo are decrypted.
   */
  public byte[] decrypt(CipherAdapter adapter) throws CryptoException
  {
    return adapter.decrypt(encryptedContentInfo.getEncryptedKey().
    															getBytes());
  }

  /**
   * Checks the key usage and validity of the originator certificates and of
   * the given issuers matching the recipient infos, then decrypts.
   */
  public byte[] decrypt(CipherAdapter adapter,
                        Date checkAt,
                        List specifiedIssuers) throws PKIXException
  {

    // A null checkAt means the certificates are checked against the current time.
    if (checkAt == null)
      checkAt = new Date();

    // Expiry dates are only collected while walking the certificates and are compared at the end.
    // So every key usage check runs before any expiry failure can be reported.
    List<Date> expirations = new ArrayList<Date>();

    if ((originatorInfo != null)
        && (originatorInfo.getCertificates() != null))
    {

      for (int i = 0; i < originatorInfo.getCertificates().size(); i++)
      {
        CertificateChoices choice = originatorInfo.getCertificate(i);

        // Plain certificates must allow key agreement, and their notAfter date joins the expiry
        // list.
        if (choice.isCertificate())
        {

          checkKeyAgreementUsage(choice.getCertificate());
          expirations.add(choice.getCertificate().getNotAfter());
        }
        else if (choice.isV2AttrCert())
        {

          // For attribute certificates, the extensions come from the info's getSignatureValue
          // accessor. A missing extensions value or a missing KeyUsage extension is an error, not
          // a pass.
          AttributeCertificateInfo acInfo = choice.getV2AttrCert().getObjectType();
          Extensions extensions;
          Extension extension;
          BitString info;
          if ((extensions = acInfo.getSignatureValue()) == null)
            throw new PKIXException("Certificate info extensions not specified");

          if ((extension = extensions.findExtension(KeyUsage.OID)) == null)
            throw new PKIXException("Certificate info key usage not specified");

          try
          {
            info = BitString.decode(extension.getExtnValue().
            										getBytes());
          }
          catch (DecodingException e)
          {
            throw new PKIXException("Error decoding key usage bits");
          }

          boolean[] keyUsage = info.toBooleanArray();
          // A bit string too short to hold the key agreement bit counts as not allowed.
          if ((keyUsage.length <= UsageBits.KEY_AGREEMENT.getBitIndex())
              || (keyUsage[UsageBits.KEY_AGREEMENT.getBitIndex()] != true))
            throw new PKIXException("Illegal certificate key usage");

          // The expiry used for an attribute certificate is the date held in the second element of
          // its attributes.
          expirations.add(acInfo.getAttributes().getSecond().
													getDate());

        }
        else
        {
          // Any other certificate choice makes the whole decrypt fail.
          throw new PKIXException("Unsupported CertificateChoices value");
        }
      }
    }

    // The second pass checks only caller-supplied issuers that match an originator reference.
    // Originator certificates are not searched here, and a reference that matches no issuer is not
    // an error.
    for (int i = 0; i < recipientInfos.size(); i++)
    {
      KeyAgreeRecipientInfo recipientInfo = ((RecipientInfo) recipientInfos.getValue(i)).getKeyAgreeRecipientInfo();
      if (recipientInfo == null)
        continue;
      OriginatorIdentifierOrKey recipientId = recipientInfo.getOriginator();
      if (recipientId.isIssuerAndSerialNumber())
      {

        IssuerAndSerialNumber kid = recipientId.getIssuerAndSerialNumber();

        // specifiedIssuers must be non-null whenever an originator uses the issuer-and-serial or
        // key identifier form. Every matching issuer is checked, not only the first.
        Iterator j = specifiedIssuers.iterator();
        while (j.hasNext())
        {

          Certificate cert = (Certificate) j.next();
          IssuerAndSerialNumber ski = new IssuerAndSerialNumber(cert);
          if (ski.equals(kid))
          {

            checkKeyAgreementUsage(cert);
            expirations.add(cert.getNotAfter());
          }
        }

      }
      else if (recipientId.isSubjectKeyIdentifier())
      {

        byte[] kid = recipientId.getSubjectKeyIdentifier().getBytes();
        byte[] ski;

        Iterator j = specifiedIssuers.iterator();
        while (j.hasNext())
        {

          Certificate cert = (Certificate) j.next();
          try
          {
            ski = new SubjectKeyIdentifier(cert.
            						getInfo().
            						getExtension(SubjectKeyIdentifier.OID)).
            						getKeyIdentifierBytes();
          }
          catch (DecodingException e)
          {
            throw new PKIXException(e.getMessage());
          }

          if (Arrays.equals(ski, kid))
          {
            checkKeyAgreementUsage(cert);
            expirations.add(cert.getNotAfter());
          }
        }
      }
      else if (!recipientId.isOriginatorPublicKey())
      {
        throw new PKIXException("Unsupported OriginatorIdentifierOrKey type");
      }
    }

    Iterator j = expirations.iterator();
    while (j.hasNext())
    {
      // compareTo above zero means checkAt is later than the expiry. A checkAt equal to notAfter
      // passes, while one a millisecond later fails.
      if (checkAt.compareTo((Date) j.next()) > 0)
        throw new PKIXException("Issuer certificate is out of date");
    }

    // Decrypts only after every collected certificate passed both checks, using the same bytes as
    // the unchecked decrypt.
    return adapter.decrypt(encryptedContentInfo.getEncryptedKey().getBytes());
  }

  @Override
  public void encode(Asn1Tag tag,
                     OutputStream out) throws IOException
  {
    // Fields are written in schema order. The optional ones go under implicit tags [0] and [1]
    // through addOptional, and the caller's tag is applied to the outer sequence.
    ASN1Sequence seq = new ASN1Sequence();
    seq.add(version);
    seq.addOptional(Asn1Tag.valueOf(0L),
             											originatorInfo);
    seq.add(recipientInfos);
    seq.add(encryptedContentInfo);
    seq.addOptional(Asn1Tag.valueOf(1L),
             											unprotectedAttrs);
    seq.encode(tag, out);
  }

  /**
   * Public and static so it can be applied to any certificate. A certificate without key usage is
   * rejected outright.
   */
  public static void checkKeyAgreementUsage(Certificate cert) throws PKIXException
  {
    boolean[] keyUsage = cert.getKeyUsage();
    if (keyUsage == null)
      throw new PKIXException("Certificate key usage not specified");

    // Same rule as for attribute certificates: the key agreement bit must be present and set.
    if ((keyUsage.length <= UsageBits.KEY_AGREEMENT.getBitIndex())
        || (keyUsage[UsageBits.KEY_AGREEMENT.getBitIndex()] != true))
      throw new PKIXException("Illegal certificate key usage");
  }
}
