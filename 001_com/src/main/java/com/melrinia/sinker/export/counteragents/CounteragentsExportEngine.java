/*
 * Collects the counteragents of one reference type from the database, optionally narrowed to
 * chosen ids, and writes them to a stream through IBank2Exporter. The thesaurus type decides two
 * things: the class loaded from the DAO, chosen by getRefType, and the format used by the
 * exporter. Each record is turned into Content by RefInformator and copied into a string map. All
 * records are gathered in memory before the exporter runs. An empty id list means that every
 * record of the type is exported.
 */
package com.melrinia.sinker.export.counteragents;

import serial.CountersException;

import com.melrinia.ibank.export.machine.counteragents.IBank2Exporter;
import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.web.protocol.Content;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Вспомогательный класс для экспорта контрагентов.
 *
 */
class CounteragentsExportEngine {

    /**
     * Тип контрагента: бенефициар (дебитор) или получатель (кредитор).
     */
    private ThesaurusType thesaurusType;

    /**
     * Идентификаторы выбранных для экспорта контрагентов.
     */
    private List<Long> counteragentIds;

    /**
     * Инициализирует объект экспортаменеджер.
     *
     * @param thesaurusType метод получения контрагентов.
     * @param counteragentIds Идентификаторы выбранных для экспорта контрагентов.
     */
    CounteragentsExportEngine(ThesaurusType thesaurusType, List<Long> counteragentIds) {
        this.thesaurusType = thesaurusType;
        this.counteragentIds = counteragentIds;
    }

    /**
     * Производит экспорт контрагентов в файл.
     *
     * @param os - поток, куда будет сохранено содержимое справочника.
     * @param jeevesDao - подключение к БД.
     */
    void export(OutputStream os, IJeevesDao jeevesDao) {
        // Any failure is wrapped in a RuntimeException, including the unknown-type error from
        // getRefType and any error from the DAO or the exporter.
        try {
            List<Map<String, String>> list = new ArrayList<>();
            List<? extends ContentRef> counteragents = jeevesDao.list(getRefType());
            for (ContentRef counteragent : counteragents) {
                RefInformator refInformator = RefInformator.REF_INFORMATOR;
                Content content = refInformator.toContent(false, counteragent);
                // Filtering by id. With ids [5, 7], only records whose oid is 5 or 7 pass. With an
                // empty list, every record passes.
                if (!counteragentIds.isEmpty() && !counteragentIds.contains(counteragent.oid)) {
                    continue;
                }
                Map<String, String> convertedContent = new HashMap<>();
                for (String key : content.keySet()) {
                    String value = content.get(key);
                    // Null values become empty strings, so the exporter never receives a null for
                    // a key that is present.
                    convertedContent.put(key, value == null ? "" : value);
                }
                list.add(convertedContent);
            }
            IBank2Exporter ibe = new IBank2Exporter(os, thesaurusType);
            ibe.export(list.iterator());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Возвращает класс содержимого справочника заданного типа.
     */
    private Class<? extends ContentRef> getRefType() throws CountersException {
        // Only BENEFICIARIES and RECIPIENTS are supported. Any other type fails before the DAO is
        // queried.
        if (thesaurusType == ThesaurusType.BENEFICIARIES) {
            return BenInfo.class;
        } else if (thesaurusType == ThesaurusType.RECIPIENTS) {
            return RcptInfo.class;
        } else {
            throw new RuntimeException("Неизвестный тип экспортируемого справочника " + thesaurusType);
        }
    }
}
