package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * вшитый в код обработчик для возврата файла с профилем клиента
 */
public class OfflineProfileLoader implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Returns the saved offline profile; when the client has none, returns the common_profile
     * section of the existing profile found through the bank DAO.
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
        IJeevesDao dao = (IJeevesDao) param.get("$ibank_dao");
        String pid = param.getProperty("PID");
        Handler.writeLog("[OfflineProfileLoader] : pid=" + pid);
        // PID is only checked for presence; the lookup does not use it.
        if (pid == null)
            throw new SinkerException(4, Messages.get("ParamNotFound", "PID"));
        try {
            Handler.writeLog("[OfflineProfileLoader] : clientDao = " + clientDao);
            Profile profile = clientDao.load(Profile.class);
            if (profile == null) {
                // A null newProfile raises NullPointerException, which the catch below turns into
                // the "profile not found" error.
                Profile newProfile = dao.loadExistsClientProfile();
                Map<String, Object> content = OfflineUtils.parseObject(newProfile.getContent(), Map.class);
                Handler.writeLog("[OfflineProfileLoader] : " + newProfile);
                Map<String, Object> result = new HashMap<>();
                // Only common_profile is exposed, wrapped under the "profile" key, so the fallback
                // answer has a different shape from a stored profile.
                result.put("profile", content.get("common_profile"));
                return new Response(request.uid, result, "object");
            } else {
                Object content = OfflineUtils.parseObject(profile.getContent(), Map.class);
                Handler.writeLog("[OfflineProfileLoader] : " + profile);
                return new Response(request.uid, content, "object");
            }
        } catch (Exception e) {
            Handler.writeLog("OfflineProfileLoader: " + Messages.get("ClientsOfflineProfileNotFound"), e);
            throw new SinkerException(4, Messages.get("ClientsOfflineProfileNotFound"), e);
        }
    }
}
