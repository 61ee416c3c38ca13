package com.melrinia.security;

import com.melrinia.security.provider.CryptoProvider;


/**
 * Общий класс, позволяющий создавать открытый и секретный ключи. В классе
 * поддерживаются методы для получения открытого ключа по секретному
 *
 * @see CryptoProvider
 */
public abstract class KeyGen {

    /**
     * Провайдер криптографии
     */
    protected CryptoProvider provider;

    /**
     * Конструктор с провайдером криптографии
     *
     * @param provider    Провайдер криптографии
     */
    protected KeyGen(CryptoProvider provider) {
        // Subclasses may use provider without a null check, since it is never null.
        if (provider == null)
            throw new IllegalArgumentException("null");
        this.provider = provider;
    }

    /**
     * Этот метод возвращает провайдер
     */
    public CryptoProvider getProvider() {
        return provider;
    }

    /**
     * Этот метод осуществляет инициализацию генератора ключей
     *
     * @param initVal Входное значение для инициализации
     */
    public abstract void init(byte[] initVal);

    /**
     * Этот метод генерирует один комплект ключей
     */
    public abstract void generate();

    /**
     * Этот метод возвращает секретный ключ
     *
     * @return Секретный ключ
     */
    public abstract EncodedKeyView getPrivate();

    /**
     * Этот метод возвращает открытый ключ
     *
     * @return Открытый ключ
     */
    public abstract PublicKey getPublic();

    /**
     * Этот метод возвращает открытый ключ, соответствующий секретному
     *
     * @param secKey Исходный секретный ключ
     * @return Открытый ключ
     */
    public abstract PublicKey getPublic(EncodedKeyView secKey);
}
