package com.melrinia.util;

import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.security.CryptoHelper;

/**
 * Подпись запроса ключом клиента, как в соединителях транспорта (ClientSessionConnector):
 * сессионный пароль, подписанный закрытым ключом (SIG), идентификатор ключа (LOGIN) и пароль (PASS).
 */
public class RequestUtils {

    public static void signRequest(IBTPConnection connection) {
        CryptoHelper helper = CryptoHelper.getInstance();
        // Пароль сессии создается один раз; подпись передается с каждым запросом обновления
        if (helper.getSessionPassword() == null) {
            helper.nextSessionPassword();
        }
        connection.setRequestProperty("SIG", CodecUtils.bytesToHex(
            CryptoHelper.getPrivateKey().getSignEngine().sign(helper.getSessionPassword())));
        connection.setRequestProperty("LOGIN", CryptoHelper.getPrivateKey().getStringKeypairId());
        connection.setRequestProperty("PASS", CodecUtils.bytesToHex(helper.getSessionPassword()));
    }
}
