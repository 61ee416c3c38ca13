package com.melrinia.security;

import com.melrinia.security.core.SBox;
import com.melrinia.security.core.HashEngine;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.crypto.DigestAdapter;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.InputStream;

/**
 * @brief Адаптер хеш-функции ГОСТ Р 34.11-94<br>
 *        <b>ВАЖНО</b><br> Этот класс может быть использован в составе объекта
 *        CMS сообщени в качестве реализации DigestAdapter.
 * 
 * 
 */
class Gost3411DigestAdapter implements DigestAdapter {

  private final HashEngine gostDigest;
  private final AlgorithmIdentifier algorithmId;

  /**
   * Binds the digest to the parameters looked up from dke and tags the result with the
   * PKI_GOST3411 identifier.
   */
  Gost3411DigestAdapter(byte[] dke) {
    SBox sBox = GepardManager.getCipherParamsByDke(dke);
    gostDigest = new HashEngine(sBox);
    gostDigest.init(new byte[32]);
    algorithmId = new AlgorithmIdentifier(OidUA.PKI_GOST3411);
  }

  /**
   * One engine serves every call, so a single instance must not hash two inputs at once. The result
   * goes through PKIXUtils.swap.
   */
  public byte[] digest(byte[] data) {
    gostDigest.update(data, 0, data.length);
    return PKIXUtils.swap(gostDigest.doFinal());
  }

  public byte[] digest(InputStream data) throws CryptoException {
    byte[] buf = new byte[1024];

    try {
      // Input ends when read() returns -1. Data is
      // read in 1024-byte chunks.
      while (true) {
        int count = data.read(buf);
        if (count != -1) {
          gostDigest.update(buf, 0, count);
        } else {
          break;
        }
      }
    } catch (IOException e) {
      // The IOException cause is not kept.
      throw new CryptoException("Data stream error");
    }

    return PKIXUtils.swap(gostDigest.doFinal());
  }
  public AlgorithmIdentifier getDigestAlgorithm() {
    return algorithmId;
  }
}
