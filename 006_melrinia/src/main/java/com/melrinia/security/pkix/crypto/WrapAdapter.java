package com.melrinia.security.pkix.crypto;

import com.melrinia.util.BitString;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.security.pkix.x509.Certificate;

/**
 * Интерфейс для взаимодействия с КЗИ операции вычисления дайджеста сертификата
 * 
 */
public interface WrapAdapter {
    public AlgorithmIdentifier getSignatureAlgorithm();

    /**
     * Public key bytes that are paired with getSignatureAlgorithm.
     */
    public BitString getPublicKey();

    /**
     * Метод вычисляет дайджест данных по байтам ключа сертификата.
     * 
     * @param cert сертификат
     * @return дайджест байтов ключа сертификата
     * @throws CryptoException ошибка вычисления дайджеста сертификата
     */
    public byte[] wrap(Certificate cert) throws CryptoException;
}
