package com.melrinia.security;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;

/**
 * Токен аутентификации/авторизации
 *
 * Содержит в себе загруженное хранилище ключей.
 */
public class AuthToken {
    private KeyStoreBase keyStore;

    /**
     * Конструктор авторизаци
     *
     * @param url ссылка на источник
     * @param password пароль доступа
     *
     * @throws IOException в случае возникновения исключения при открытии или чтении из источника
     * @throws ParseException в случае, если ошибка разбора источника данных
     */
    public AuthToken(URL url, char[] password) throws IOException, ParseException {
        // The keystore is obtained from the URL, then loaded in the other constructor.
        this(KeyStoreBase.getInstance(url), password);
    }

    /**
     * Непосредственная авторизация
     *
     * @param keyStore хранилище, загружаемое по его ссылке
     * @param password пароль доступа
     *
     * @throws IOException в случае возникновения исключения при открытии или чтении из источника
     * @throws ParseException в случае, если ошибка разбора источника данных
     */
    public AuthToken(KeyStoreBase keyStore, char[] password) throws IOException, ParseException {
        // The null check must come before the keystore is loaded, which happens through the
        // keystore's own URL.
        if (keyStore == null) {
            throw new IllegalArgumentException("keystore");
        }

        this.keyStore = keyStore;
        // The keystore is loaded from its own URL with the given password. A read or parse failure
        // throws from the constructor, so no token exists for a keystore that failed to load.
        keyStore.loadFromWithPassword(keyStore.getUrl(), password);
    }

    /**
     * Получение Url источника
     */
    public URL getURL() {
        return keyStore.getUrl();
    }

    /**
     * Получение авторизованного хранилища
     */
    public KeyStoreBase getKeyStore() {
        return keyStore;
    }
}
