package com.melrinia.registrator;

import com.melrinia.security.GepardManager;
import com.melrinia.security.gepard.CipherParam;
import com.melrinia.security.gepard.DSTU4145ECSignParams;
import com.melrinia.security.gepard.SignParamsSpec;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.primitive.DSTU4145Params;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

/**
 * Класс для парсинга параметров подписи.
 */
public final class SignParamsParser {

  /**
   * Парсинг стандартных ДСТУ параметров подписи.
   *
   * @param encodedParams Параметры.
   *
   * @return Объект, содержащий парметры подписи или null,
   * если при парсинге получения подписи возникли проблемы, либо
   * были заданы не правильные параметры.
   */
  public static SignParamsSpec parseDstuSignParams(byte[] encodedParams) {
    // Returns null for null input, for an unsupported algorithm or when parsing throws.
    if (encodedParams == null) {
      return null;
    }

    try {
      AlgorithmIdentifier sigParams;
      sigParams = AlgorithmIdentifier.getInstance(encodedParams);
      // Only the two DSTU 4145 little-endian OIDs are accepted for signing.
      if (sigParams.getAlgorithm().equals(OidUA.PKI_DSTU4145_ONB_LE)
          || sigParams.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE)) {
        DSTU4145Params dstuParams = GepardManager.getDSTU4145Params(
            sigParams);
        return new DSTU4145ECSignParams(GepardManager.getDSTU4145EcParams(
            sigParams.getAlgorithm(), dstuParams));

      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return null;
  }

  /**
   * Парсинг стандартных ДСТУ параметров шифрования.
   *
   * @param encodedParams Параметраы
   *
   * @return Параметры DSTU с параметрами шифра.
   */
  public static CipherParam parseCipherParams(byte[] encodedParams) {
    if (encodedParams == null) {
      return null;
    }

    try {
      AlgorithmIdentifier sigParams;
      sigParams = AlgorithmIdentifier.getInstance(encodedParams);
      // Unlike signing, GOST 34.310 with GOST 34.311 is also accepted here.
      if (sigParams.getAlgorithm().equals(OidUA.PKI_DSTU4145_ONB_LE)
          || sigParams.getAlgorithm().equals(OidUA.PKI_DSTU4145_PB_LE)
          || sigParams.getAlgorithm().equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {

        return new CipherParam(GepardManager
          .getGOST28147CipherParams(sigParams).toRows());
      }
    }
    catch (Exception e) {
      // Parse errors are printed and turned into a null result, so callers must check for null.
      e.printStackTrace();
    }

    return null;
  }
}
