/*
 * Wraps a content key for a recipient certificate, using DSTU 4145 key agreement followed by GOST
 * 28147 key wrapping. The constructor decides which private key takes part. It uses the caller's
 * own key when its certificate's key parameters match the target identifier; otherwise it
 * generates a fresh ephemeral pair over the target parameters. wrap then derives a shared secret
 * with the recipient's public key, builds the S-box from the recipient's parameters, and wraps the
 * stored key with the user keying material.
 */
package com.melrinia.security;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.DstuKeyPairGenerator;
import com.melrinia.security.core.KeyAgreement3;
import com.melrinia.security.core.DSTU4145PublicKey;
import com.melrinia.security.core.KeyWrapper;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.DSTU4145PrivateKey;
import com.melrinia.security.gepard.Utils;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.WrapAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.util.BitString;

class KeyWrapAdapter implements WrapAdapter
{
  private final byte[] wrapKey;
  /**
   * Null when the caller's own key is used; otherwise holds the ephemeral public key that callers
   * read through getPublicKey.
   */
  private BitString publicKey;
  private final byte[] ukm;
  private final AlgorithmIdentifier paramsAlgorithmId;
  private byte[] privateKey;

  KeyWrapAdapter(byte[] wrapKey, byte[] privateKey, Certificate cert, byte[] ukm,
      AlgorithmIdentifier cipherId) throws CryptoException
  {
    this.wrapKey = wrapKey;
    this.ukm = ukm;
    this.paramsAlgorithmId = cipherId;

    try
    {
      if (cert.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier().equals(cipherId))
      {
        this.privateKey = privateKey;
        this.publicKey = null;
      }
      else if(cipherId.getAlgorithm().startsWith(
          OidUA.PKI_DSTU4145_WITH_GOST3411))
      {
        // параметры отличаются: генерируется эфемерная ключевая пара
        GepardManager.ensureInitialized();
        
        // The target parameters are turned into elliptic-curve parameters before the pair is
        // generated with the shared random generator.
        DSTU4145Params params = GepardManager.getDSTU4145Params (cipherId);
        DSTU4145ECParams dstuParams = GepardManager.getDSTU4145EcParams (cipherId.getAlgorithm(), params); 
        DstuKeyPairGenerator keyPairGen =  new DstuKeyPairGenerator(dstuParams, GepardManager.randomGenerator);
        keyPairGen.generateKeyPair();
        // The compressed public key is byte-swapped before conversion to a BitString.
        byte[] compressedPublicKey = PKIXUtils.swap(keyPairGen.getPublicKey().getCompressed());
        
        this.privateKey = keyPairGen.getPrivateKey().getEncoded();
        this.publicKey = GepardManager.convertPubKeyBytesToBitString(
          cipherId.getAlgorithm(), compressedPublicKey);
      }
      else
      {
        // Any other parameter family is rejected when the certificate parameters do not match.
        throw new CryptoException("Unsupported paramsAID");
      }
    }
    catch (PKIXException e)
    {
      throw new CryptoException(e);
    }
  }

  public BitString getPublicKey()
  {
    return this.publicKey;
  }

  public byte[] wrap(Certificate subject) throws CryptoException
  {
    try
    {
      // The recipient must use exactly the parameter identifier this adapter was built for.
      if(!subject.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier().equals(paramsAlgorithmId))
      {
        throw new CryptoException("Different subject params occured");
      }

      DSTU4145ECParams subjectParams;
      DSTU4145PublicKey subjectPublicKey = GepardManager.getDSTU4145PublicKey(subject);
      subjectParams = subjectPublicKey.getParams();
      
      DSTU4145PrivateKey issuerPrivKey;
      try
      {
        // The private key is trimmed to fit the recipient's curve parameters; any failure here
        // becomes a single CryptoException.
        issuerPrivKey = new DSTU4145PrivateKey(subjectParams, 
            Utils.truncatePrivateKey(privateKey, subjectParams)); 
      }
      catch(Exception ex)
      {
        throw new CryptoException("Does not correspond issuerPrivKey for subjectCert params");
      }
      
      KeyAgreement3 keyAgreement3 = new KeyAgreement3();
      
      keyAgreement3.init(issuerPrivKey, null);
      keyAgreement3.agreeCofactor(subjectPublicKey);
      // After agreement with cofactor, only the X coordinate is taken as the shared secret.
      byte[] sharedSecret = keyAgreement3.getSharedSecretX();
      
      GepardManager.ensureInitialized();
      SBox dke = GepardManager.getGOST28147CipherParams (subject.getInfo().getSubjectPublicKeyInfo().getAlgorithmIdentifier());
      
      KeyWrapper keyWrap = new KeyWrapper();
      // The key wrapper is keyed by the shared secret and the user keying material, with the wrap
      // OID's encoding passed alongside.
      keyWrap.init(dke, sharedSecret, ukm, OidUA.GOST28147_WRAP.encode(),
        GepardManager.randomGenerator);
      return keyWrap.wrap(new ContentEncryptionInfo(wrapKey));
    } catch (PKIXException e)
    {
      throw new CryptoException(e);
    } 
  }

  public AlgorithmIdentifier getSignatureAlgorithm()
  {
    return paramsAlgorithmId;
  }
}
