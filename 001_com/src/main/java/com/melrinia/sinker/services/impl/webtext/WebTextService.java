/*
 * Serves one localized text fragment. The whole text set is loaded from the DAO as a single
 * WebTexts record, and its data field is parsed into a list of string maps. The method returns the
 * "text" value of the first entry whose "name" and "locale" equal the two path segments, and null
 * when the record is absent or nothing matches.
 */
package com.melrinia.sinker.services.impl.webtext;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Сервис получения web-текстов
 */
@Path("/webtext")
public class WebTextService implements IService {

    @ServiceMessage(message = "Получение веб-текста",
            params = "[локаль={0}, название={1}]")
    @Path("/{locale}/{webTextName}")
    @GET
    public String getWebText(@Context(Context.IBANK_DAO) IJeevesDao dao,
                                                     @Context ServiceLogger logger,
                                                     @PathParam("locale") String locale,
                                                     @PathParam("webTextName") String webTextName) throws Exception {
        logger.params(locale, webTextName);

        // The record is loaded by class alone, with no key.
        final WebTexts webTexts = dao.load(WebTexts.class);
        if(webTexts == null) {
            return null;
        }

        // The parsed list is used as a list of string-keyed maps; nothing checks its element
        // types.
        final List<Map<String, String>> texts = OfflineUtils.parseObject(webTexts.data, List.class);
        // Both equals calls are made on the path values, so entries missing a name or locale are
        // skipped rather than throwing; with duplicates, the earliest entry in list order wins.
        final Optional<String> webText = texts.stream().filter(entry -> webTextName.equals(entry.get("name")) && locale.equals(entry.get("locale")))
                .findFirst().map(text -> text.get("text"));

        // A matching entry without a "text" key yields an empty Optional and therefore null.
        return webText.orElse(null);
    }

}
