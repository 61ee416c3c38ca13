package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Map;

/** Обработчик сохранения профиля клиента */
class ProfileSaver implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Although marked read-only, this handler inserts or updates the profile.
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$ibank_dao");
        String profileId = param.getProperty("PID");
        Handler.writeLog("[ProfileSaver] : pid = " + profileId);
        if (profileId == null) throw new SinkerException(4, Messages.get("ParamNotFound", "PID"));
        try {
            Profile profile = dao.load(Profile.class);
            if (profile == null) {
                Handler.writeLog("[ProfileSaver] : creating new profile... = ");
                // Both a new and an existing profile store request.data formatted as JSON,
                // so request.data must be a Map in either case.
                profile = new Profile();
                profile.setName(profileId);
                profile.setContent(OfflineUtils.formatToJson(((Map) request.data)));
                Handler.writeLog("[ProfileSaver] : " + profile);
                dao.insertOrm(profile);
            } else {
                Handler.writeLog("[ProfileSaver] : profile exists... = ");
                profile.setContent(OfflineUtils.formatToJson(((Map) request.data)));
                Handler.writeLog("[ProfileSaver] : " + profile);
                dao.updateOrm(profile);
            }
            // Only CountersException is translated; other runtime failures, such as a non-Map
            // data, propagate unchanged.
            return new Response(request.uid, "", "object");
        } catch (CountersException e) {
            Handler.writeLog("ProfileSaver: " + Messages.get("CanNotSaveClientsProfile"), e);
            throw new SinkerException(4, Messages.get("CanNotSaveClientsProfile"), e);
        }
    }

}
