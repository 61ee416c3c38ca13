package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * вшитый в код обработчик для сохранения файла с профилем клиента
 */
public class OfflineProfileSaver implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return true;
    }

    /**
     * Creates the client's profile named by PID or overwrites its content with the request data
     * serialized to JSON; at most one profile is expected per client DAO.
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String pid = param.getProperty("PID");
        Handler.writeLog("[OfflineProfileSaver] : pid = " + pid);
        if (pid == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", "PID"));
        }
        try {
            Handler.writeLog("[OfflineProfileSaver] : clientDao = " + dao);
            Profile profile = dao.load(Profile.class);
            if (profile == null) {
                Handler.writeLog("[OfflineProfileSaver] : creating new profile... = ");
                profile = new Profile();
                // The name is set only on creation; an update keeps the existing name even if PID
                // differs.
                profile.setName(pid);
                profile.setContent(OfflineUtils.formatToJson(request.data));
                Handler.writeLog("[OfflineProfileSaver] : " + profile);
                dao.insertOrm(profile);
            } else {
                Handler.writeLog("[OfflineProfileSaver] : profile exists... = ");
                profile.setContent(OfflineUtils.formatToJson(request.data));
                Handler.writeLog("[OfflineProfileSaver] : " + profile);
                dao.updateOrm(profile);
            }
            return new Response(request.uid, "", "object");
        } catch (CountersException e) {
            Handler.writeLog("OfflineProfileSaver: " + Messages.get("CanNotSaveOfflineClientsProfile"), e);
            throw new SinkerException(4, Messages.get("CanNotSaveOfflineClientsProfile"), e);
        }
    }
}
