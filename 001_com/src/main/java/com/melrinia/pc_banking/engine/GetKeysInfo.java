package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс обработчика запроса списка ключей пользователя.
 *
 */
public class GetKeysInfo implements RequestHandler {

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");

        // The response type is "list", and the payload carries its own header with the content
        // type and the client's filter.
        ListResponse<Content> respAA = prepareResponse(dao, param);
        return new Response(req.uid, respAA, "list");
    }

    @Override
    public boolean isReadOnly() {
        // не пишет в базу
        return true;
    }

    /**
     * Метод загрузки информации о ключах пользователя.
     *
     * @param dao ORM
     * @return список ключей пользователя
     * @throws SinkerException если ключи не удалось загрузить
     */
    public List<KeyInfo> loadKeysInfo(IJeevesDao dao) throws SinkerException {
        List<KeyInfo> infoList;
        try {
            infoList = dao.list(KeyInfo.class);
        } catch (CountersException ex) {
            // The log prefix names ReferenceContentsLoader, so log searches for this handler need
            // that name.
            Handler.writeLog(
                    "ReferenceContentsLoader: " + Messages.get("CanNotLoadKeysInfo"), ex);
            throw new SinkerException(4,
                    Messages.get("CanNotLoadKeysInfo"), ex);
        }
        return infoList;
    }

    /**
     * Метод формирования ответа на запрос списка ключей.
     *
     * @param dao ORM
     * @param param параметры запроса
     * @return ответ на запрос
     * @throws SinkerException если ключи не удалось загрузить
     */
    private ListResponse<Content> prepareResponse(IJeevesDao dao, RequestParam param)
            throws SinkerException {
        List<KeyInfo> listKI = loadKeysInfo(dao);

        ListResponse<Content> resp = new ListResponse<>();
        List<Content> content = new ArrayList<>();
        // Holds the chip-type suffix for the current key; it is reassigned for every key.
        String zChipType;
        for (KeyInfo kiTemp : listKI) {
            Content cont = new Content();
            cont.put("FIO", kiTemp.ownerFIO);
            // LD is omitted entirely, rather than sent empty, for keys that have never logged in.
            if (kiTemp.lastLoginTime != null) {
                cont.put("LD", DateUtils.formatDateTime(kiTemp.lastLoginTime));
            }
            cont.put("ID", Long.toString(kiTemp.id));
            cont.put("ED", DateUtils.formatDate(kiTemp.endDate));
            // The chip type is appended after a slash, for example type "A" with chip "B" gives
            // "A/B"; without a chip the type stands alone.
            zChipType = kiTemp.zChipType == null ? "" : "/" + kiTemp.zChipType;
            cont.put("T", kiTemp.type + zChipType);
            cont.put("ST", Integer.toString(kiTemp.status));
            content.add(cont);
        }

        Map<String, String> filterMap = new HashMap<>();
        filterMap.put("CT", "KeysInfo");
        // The filter is echoed back unchanged and may be null; it is not applied to the list.
        filterMap.put("Filter", param.getProperty("Filter"));

        resp.setResponseType(ResponseType.list);
        resp.setHeader(filterMap);
        resp.setContent(content);
        return resp;
    }

}
