/*
 * Looks up an operator's stored certificate text through the DAO, returning null when none exists
 * and turning DAO errors into unchecked exceptions.
 */
package com.melrinia.sinker.util;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.core.CertificateInfo;

public class KeyCertificateUtils {
    private KeyCertificateUtils(){}

    /**
     * Возвращает сертификат
     *
     * @param operatorCode - код оператора
     */
    public static String getPublicOperatorKeyCertificate(String operatorCode) {
        String res = null;

        try {
            CertificateInfo ci = Handler.getIbankDao().loadCertificateInfo(operatorCode);
            if (ci == null) {
                return null;
            }
            res = ci.cert;
        } catch (CountersException e) {
            // The checked CountersException is wrapped so callers need no throws clause; the
            // message text comes from Messages.
            throw new RuntimeException(Messages.get("CanNotGetCertificate"), e);
        }

        return res;
    }
}
