package com.melrinia.security;

import com.melrinia.security.pkix.cms.CmsOids;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.cms.SignedData;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.SubjectPublicKeyInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/** Класс работы с подписями */
public class SignatureVerifier
{
  /**
   * Верификация подписи сертификата
   * @param certificate кодированный сертификат, подпись которого проверяется
   * @param message подписанные данные
   * @param signature подпись
   * @return true, если верификация прошла, false в противном случае
   */
  public static boolean verifyCertSignature(byte[] certificate, byte[] message,
      byte[] signature) {
    // Parse or verification errors are printed and reported as false rather than thrown.
    boolean result = false;
    try {
      Certificate cert = Certificate.getInstance(certificate);
      // The signature bytes are reversed in order by PKIXUtils.swap before verification.
      result = GepardManager.getVerifyAdapter(cert).verify(message, PKIXUtils.swap(signature));
    } catch (PKIXException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Верификация подписи ключа
   * @param publicKey кодированный открытый ключ
   * @param message подписанные данные
   * @param signature подпись
   * @return true, если верификация прошла, false в противном случае
   */
  public static boolean verifyPublicKeySignature(byte[] publicKey, byte[] message,
      byte[] signature) {
    boolean result = false;
    try {
      SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
      // The verifier is built from the key's algorithm OID alone, without its parameters.
      result = GepardManager.getVerifyAdapter(new AlgorithmIdentifier(pubKeyInfo.getAlgorithmIdentifier().getAlgorithm()), pubKeyInfo).verify(message, PKIXUtils.swap(signature));
    } catch (PKIXException e) {
      e.printStackTrace();
    }
    return result;
  }
  
  /**
   * Верификация подписи CMS
   * @param message кодированное подписанное сообщение CMS
   * @return true, если верификация прошла, false в противном случае
   */
  public static boolean verifyCmsSignature(byte[] message) 
  {
    try
    {
      ContentInfo contentInfo = ContentInfo.decode(message);
      SignedData chSD = contentInfo.getSignedData();
      
      
      // One certificate is expected per signer; a null entry means that signer's certificate was
      // not found and fails the whole check.
      List peers = chSD.getSignatureResults();
      
      Vector digesters = new Vector(peers.size());
      Vector verifiers = new Vector(peers.size());
      
      for (int i=0;i<peers.size();i++)
      {
        Certificate peer = (Certificate)peers.get(i);
        if (peer == null)
          throw new PKIXException ("User certificate does not found");
        
        // Every signer gets the default GOST 34.11 digest, unlike the chain check, which takes the
        // digest from each certificate.
        digesters.add(GepardManager.getDefaultGOST3411DigestAdapter());
        verifiers.add(GepardManager.getVerifyAdapter(peer));
      }
      
      return chSD.verifyContents(digesters, verifiers);
    }
    catch (Exception e)
    {
      // Unlike the boolean checks above, any failure here is rethrown as IllegalStateException,
      // keeping only the message.
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Верификация отсоединенной подписи CMS
   * @param certificate кодированный сертификат, подпись которого проверяется
   * @param message кодированная подпись CMS
   * @return true, если верификация прошла, false в противном случае
   */
  public static boolean verifyCmsDetachedSignature(byte[] certificate, byte[] message) 
  {
    try
    {
      Certificate pubKeySource = Certificate.getInstance(certificate);

      ContentInfo contentInfo = ContentInfo.decode(message);
      return contentInfo.getSignedData().verifyContent(GepardManager.getDefaultGOST3411DigestAdapter(),
        GepardManager.getVerifyAdapter(pubKeySource));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Верификация подписи CMS по цепочке сертификатов
   * @param chain кодированная цепь сертификатов
   * @param message кодированное подписанное сообщение CMS
   * @return true, если верификация прошла, false в противном случае
   */
  public static boolean verifyCmsCertChainSignature(byte[][] chain, byte[] message) {
    boolean result = false;
    try {
      List userCertList = new ArrayList();

      // Any certificate that fails to parse aborts the check with false.
      for(int i = 0; i < chain.length; i++) {
        userCertList.add(Certificate.getInstance(chain[i]));
      }
      
      ContentInfo contentInfo = ContentInfo.decode(message);
      // Only SignedData can be cast below; other content types are rejected and end up as false.
      if(!contentInfo.getContentType().equals(CmsOids.SIGNED_DATA)) {
        throw new IllegalArgumentException(
            "ContentInfo must be SIGNED_DATA type");
      }

      SignedData chSD = (SignedData) contentInfo.getContent();
      
      Vector digesters = new Vector(userCertList.size());
      Vector verifiers = new Vector(userCertList.size());
      // Digesters and verifiers are built in certificate order, and verifyContents receives them
      // as lists in that same order.
      for (int i=0;i<userCertList.size();i++)
      {
        Certificate peer = (Certificate)userCertList.get(i);

        if (peer == null) {
          throw new PKIXException("User certificate does not found");
        }

        digesters.add(GepardManager.getDigestAdapter(peer));
        verifiers.add(GepardManager.getVerifyAdapter(peer));
      }

      result = chSD.verifyContents(digesters, verifiers);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

}
