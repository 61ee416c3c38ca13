package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Map;

/** Загрузка профиля клиента */
class ProfileLoader implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * PID is required but only logged; the profile loaded is the client's existing one regardless
     * of its value.
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$ibank_dao");
        String profileId = param.getProperty("PID");
        Handler.writeLog("[ProfileLoader] : pid=" + profileId);
        if (profileId == null) throw new SinkerException(4, Messages.get("ParamNotFound", "PID"));
        try {
            final Profile profile = dao.loadExistsClientProfile();
            String profileStr = profile.getContent();
            Object responseData = OfflineUtils.parseObject(profileStr, Map.class);
            Handler.writeLog("[ProfileLoader] : " + profile);
            return new Response(request.uid, responseData, "object");
        } catch (Exception e) {
            Handler.writeLog("ProfileLoader: " + Messages.get("ClientsProfileNotFound"), e);
            throw new SinkerException(4, Messages.get("ClientsProfileNotFound"), e);
        }
    }

}
