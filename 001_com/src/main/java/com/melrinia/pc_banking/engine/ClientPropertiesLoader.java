package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Map;

/**
 * Загружает инфу о пользователе: права/настройки или ошибку о том, что инфа ещё не загружена.
 */
class ClientPropertiesLoader implements RequestHandler {
    /** Method always returns true */
    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Загружаем ClientInfo.
     * В случае, если сертификат ещё не загружен, в ответе помимо данных будет поле notice.
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        IJeevesDao dao = (IJeevesDao) request.param.get("$client_dao");
        String notice = null;
        try {
            // A missing certificate does not fail the request; it only adds the synchronisation
            // notice.
            CertificateInfo cert = dao.load(CertificateInfo.class);
            if (cert == null) {
                notice = Messages.get("NeedToSynchronize");
            }
            // A ClientInfo that is not loaded, or any parse error, ends in the catch below as
            // ClientInfoNotFound with code 4.
            ClientInfo info = dao.loadExistClientInfo();
            Map<String, Object> clientInfoMap = OfflineUtils.parseObject(info.content, Map.class);
            return new Response(request.uid, clientInfoMap, "object", notice);
        } catch (Exception e) {
            Handler.writeLog("При получении ClientInfo", e);
            throw new SinkerException(4,
                    Messages.get("ClientInfoNotFound"), e);
        }
    }
}
