package com.melrinia.sinker.services.impl.reference;

import serial.CountersException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.ReferenceContentsLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.web.protocol.Content;

import java.util.Map;

/**
 * Binds one reference name to both DAOs. The services create a new instance for every request.
 */
public class ReferenceServiceHelper {

    private final String refName;
    private final IJeevesDao iBankDao;
    private final IJeevesDao clientDao;

    public ReferenceServiceHelper(String refName, IJeevesDao iBankDao, IJeevesDao clientDao) {
        this.refName = refName;
        this.iBankDao = iBankDao;
        this.clientDao = clientDao;
    }

    /**
     * Получает на вход название справочника и id топика, возвращает словарь с данными из этого топика
     *
     * @param topicId Идентификатор топика
     * @return словарь с данными из топика
     */
    Map<String, String> getTopic(String topicId) throws SinkerException, CountersException {
        ReferenceContentsLoader referenceContentsLoader = new ReferenceContentsLoader();

        // Both DAOs are passed on, and the loader chooses which one to read from.
        return referenceContentsLoader.loadTopic(iBankDao, clientDao, refName, topicId);
    }

    public ThesaurusResponse getThesaurus(ThesaurusRequest request) throws SinkerException {
        return new ReferenceContentsLoader()
                .loadListResponseThesaurus(iBankDao, clientDao, refName, request);
    }

    /**
     * Создаёт новую запись справочника и возвращает словарь с её данными.
     *
     * @return словарь с данными новой записи
     */
    Map<String, String> createTopic() {
        // The record is created only in memory. Nothing is saved until a separate save call.
        AbstractRef ref = RefInformator.REF_INFORMATOR.createRef(refName);
        Content content = RefInformator.REF_INFORMATOR.toContent(true, ref, true);
        // Nulls become empty strings in place, through a raw Map cast. The same Content object is
        // returned as Map<String, String>.
        OfflineUtils.setNullToEmptyString((Map) content);
        return content;
    }

}
