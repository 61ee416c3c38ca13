/*
 * Adapts two GOST 28147 cipher engines, one for the CFB OID and another for the OFB OID, to a
 * byte-array encrypt and decrypt contract. The constructor reads the algorithm identifier once. It
 * picks the engine and mode from the OID, decodes the vector parameters, and gets the substitution
 * box from their DKE bytes. Each encrypt or decrypt call then re-initializes that engine with the
 * stored key and the parameters' IV before processing the whole input in one pass.
 */
package com.melrinia.security;

import com.melrinia.security.core.ContentEncryptionInfo;
import com.melrinia.security.core.Gost28147Cipher;
import com.melrinia.security.core.SBox;
import com.melrinia.security.core.SyncCounterCipher;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.CipherAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.primitive.VectorParams;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;

class Gost28147CipherAdapter implements CipherAdapter
{
  /**
   * Chosen from the OID together with cipher; encrypt and decrypt branch on it to cast cipher to
   * the matching engine.
   */
  protected GostCipherMode mode;
  private Object cipher;
  private AlgorithmIdentifier cipherAlgorithm;
  /**
   * Kept as the same array the caller passed, not a copy, so later changes to that array affect
   * every following call.
   */
  private byte[] key;
  private Object cipherParameters;

  Gost28147CipherAdapter(AlgorithmIdentifier cipherAlgorithm, byte[] key) 
    throws CryptoException
  {
    if (cipherAlgorithm == null)
    {
      throw new CryptoException("Invalid cipherAlgorithm");
    }

    if (!cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_CFB) &&
        !cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_OFB))
    {
      throw new CryptoException("Unsupported algorithm");
    }

    // Parameters are required because the IV and DKE come only from them; if they are absent,
    // construction fails with Invalid parameters.
    if (cipherAlgorithm.getParameters() != null)
    {
      try
      {
        VectorParams myVec = (VectorParams)BerUtil.checkType(cipherAlgorithm
            .getParameters(), VectorParams.class, VectorParams.PARSER);
        this.cipherParameters = myVec;

        // The S-box for the engine is obtained from the DKE bytes through GepardManager.
        SBox dke = GepardManager.getCipherParamsByDke(myVec.getDke().getBytes());
        
        this.key = key;
        
        if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_CFB))
        {
          this.cipher = new Gost28147Cipher(dke);
          this.mode = GostCipherMode.GOST28147_CFB;
        }
        else if (cipherAlgorithm.getAlgorithm().equals(OidUA.GOST28147_OFB))
        {
          cipher = new SyncCounterCipher(dke);
          this.mode = GostCipherMode.GOST28147_OFB;
        }
        else
        {
          throw new CryptoException("Unsupported algorithm");
        }
        
        this.cipherAlgorithm = cipherAlgorithm;
      }
      catch (DecodingException e)
      {
        // Parse failures of the parameters surface as CryptoException.
        throw new CryptoException(e);
      }
    }
    else
    {
      throw new CryptoException("Invalid parameters");
    }
  }

  public byte[] encrypt(byte[] unencrypted) throws CryptoException
  {
    if (mode == GostCipherMode.GOST28147_CFB)
    {
      VectorParams myVec = (VectorParams)cipherParameters;
      // 0 - режим зашифрования
      ((Gost28147Cipher)cipher).init(0,
          new ContentEncryptionInfo(key), myVec.getIv().getBytes());
      // Output is always as long as the input. Because the engine is re-initialized with the same
      // IV on every call, encrypting the same plaintext twice yields the same ciphertext.
      byte[] retVal = new byte[unencrypted.length];
      ((Gost28147Cipher)cipher).process(unencrypted, 0, retVal, 0, unencrypted.length);
      return retVal;
    }
    else if (mode == GostCipherMode.GOST28147_OFB)
    {
      VectorParams myVec = (VectorParams)cipherParameters;
      ((SyncCounterCipher)cipher).initCipher(
          new ContentEncryptionInfo(key),
          myVec.getIv().getBytes());
      // The OFB engine is likewise restarted from the IV, so each call is independent of earlier
      // ones.
      byte[] retVal = new byte[unencrypted.length];
      ((SyncCounterCipher)cipher).processBytes(unencrypted, 0, retVal, 0, unencrypted.length);
      return retVal;
    }
    else
    {
      throw new CryptoException("Invalid type");
    }
  }

  public byte[] decrypt(byte[] encrypted) throws CryptoException
  {
    if (mode == GostCipherMode.GOST28147_CFB)
    {
      byte[] retVal = new byte[encrypted.length];
      VectorParams myVec = (VectorParams)cipherParameters;
      // 1 - режим расшифрования
      ((Gost28147Cipher)cipher).init(1, new ContentEncryptionInfo(key), myVec
          .getIv().getBytes());
      ((Gost28147Cipher)cipher).process(encrypted, 0, retVal, 0, encrypted.length);
      return retVal;
    }
    else if (mode == GostCipherMode.GOST28147_OFB)
    {
      VectorParams myVec = (VectorParams)cipherParameters;
      ((SyncCounterCipher)cipher).initCipher(
          new ContentEncryptionInfo(key),
          myVec.getIv().getBytes());
      // These are exactly the same steps as the OFB branch of encrypt; only the input differs.
      byte[] retVal = new byte[encrypted.length];
      ((SyncCounterCipher)cipher).processBytes(encrypted, 0, retVal, 0, encrypted.length);
      return retVal;
    }
    else
    {
      throw new CryptoException("Invalid type");
    }

  }

  public AlgorithmIdentifier getCipherAlgorithm()
  {
    return cipherAlgorithm;
  }
}
