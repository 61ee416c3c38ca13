package com.melrinia.security.pkix.crypto;

import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

/**
 * Интерфейс для взаимодействия с КЗИ операции вычисления дайджеста CMS,CAdES
 * 
 */
public interface DigestAdapter {
    /**
     * Digest algorithm used by both digest methods of this adapter.
     */
    public AlgorithmIdentifier getDigestAlgorithm();

    /**
     * Метод вычисляет дайджест данных по хэш-значению.
     * 
     * @param hash хэш-значение
     * @return дайджест данных
     */
    public byte[] digest(byte[] hash);

    /**
     * Метод вычисляет дайджест данных по самим данным.
     * 
     * @param is поток данных
     * @return дайджест данных
     * @throws CryptoException ошибка вычисления дайджеста данных
     */
    public byte[] digest(InputStream is) throws CryptoException;
}
