/*
 * Returns one localized web text. It reads locale and webTextName from the request data map, loads
 * the WebTexts record through the DAO stored under $ibank_dao, parses its data into a list of
 * maps, and picks the text of the first entry matching both keys. If either parameter is missing
 * or empty, the call fails with code 4; if nothing matches, the response object is null.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;
import java.util.Map;

/**
 * Обработчик запроса веб-текста по имени и локали.
 */
public class GetWebTextsHandler implements RequestHandler {


    /**
     * Возвращает текст с заданным именем для заданной локали.
     * @param request запрос с параметрами locale и webTextName
     * @return найденный текст или null
     * @throws Exception - ошибка
     */
    @Override
    @SuppressWarnings("unchecked")
    public Response invoke(Request request) throws Exception {
        IJeevesDao dao = (IJeevesDao)request.param.get("$ibank_dao");

        // The unchecked cast expects request.data to be a map; any other type fails here with
        // ClassCastException.
        Map<String, String> data = ((Map<String,String>)request.data);

        String locale = data.get("locale");
        if (StringUtils.isEmpty(locale)){
            throw new SinkerException(4, Messages.get("ParamNotFound","locale"));
        }

        String webTextName = data.get("webTextName");
        if (StringUtils.isEmpty(webTextName)){
            throw new SinkerException(4, Messages.get("ParamNotFound","webTextName"));
        }

        WebTexts webTexts = dao.load(WebTexts.class);
        List<Map<String,String>> webTextsData = OfflineUtils.parseObject(webTexts.data, List.class);
        // Matching is exact and case-sensitive on both name and locale. Among duplicate entries
        // the first in list order wins, and a matching entry whose text is null also yields null.
        String text = webTextsData.stream()
                .filter(mess -> {
                    if(webTextName.equals(mess.get("name")) && locale.equals(mess.get("locale"))) {
                        return true;
                    }
                    return false;
                })
                .findFirst()
                .map(mess -> mess.get("text"))
                .orElse(null);

        return new Response(request.uid, text, "object");
    }

    /**
     * Класс не носит модифицирующего характера.
     * @return true
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }



}
