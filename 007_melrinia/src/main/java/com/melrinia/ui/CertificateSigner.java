package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * Подпись данных.
 */
public abstract class CertificateSigner {

    /**
     * Подписывает данные.
     *
     * @param data          подписываемые данные
     * @param password      пароль
     * @param certificate   сертификат
     * @param li            входной поток
     *
     * @return              подпись
     */
    public abstract byte[] sign(byte[] data, char[] password, X509Certificate certificate, InputStream li) throws IOException;
}
