/*
 * Reads reference data for the import core. getThesaurus turns a handler resource into topics,
 * while the other lookups go through getListTopics. getListTopics lets prepareFilter take the key
 * field out of the filter, builds a where clause from the rest, picks the client or bank DAO by
 * the schema of the reference class, and converts each row into a topic. CountersException is
 * wrapped in ImportCoreException.
 */
package com.melrinia.sinker.imp.source;

import serial.CountersException;

import com.melrinia.imp.core.content.InfFilter;
import com.melrinia.imp.core.content.InfReference;
import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.query.FilterQueryBuilder;
import com.melrinia.imp.core.source.IReferenceSource;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.KeyFieldInfo;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.thesaurus.RefInformator;

import java.util.Map;

public class ReferenceSource implements IReferenceSource {
    private final IJeevesDao ibankDao;
    private final IJeevesDao clientDao;

    public ReferenceSource(IJeevesDao ibankDao, IJeevesDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    @Override
    public InfReference getThesaurus(String name, String tag) {
        // имя ресурса идёт после 7-символьного префикса
        Map resource = Handler.getResource(name.substring(7), tag);
        InfReference reference = new InfReference();
        // Only the first value yielded by the resource's iterator is read, and it must itself be a
        // map of maps; each inner map is copied into one topic. An empty resource makes next()
        // throw.
        for (Object value : ((Map) resource.values().iterator().next()).values()) {
            InfTopic topic = new InfTopic();
            topic.putAll((Map) value);
            reference.add(topic);
        }

        return reference;
    }

    @Override
    public InfReference getReference(String name, InfFilter filter) {
        return getListTopics(name, filter);
    }

    @Override
    public InfTopic getReferenceTopic(String refName, InfFilter filter, Long keyId) {
        InfReference topics = getListTopics(refName, filter);
        // Callers never get null: a filter with no matches yields an empty topic, otherwise the
        // first listed one.
        if (!topics.isEmpty()) {
            return topics.get(0);
        }
        return new InfTopic();
    }

    @Override
    public String getReferenceTopicField(String refName, InfFilter filter, String field) {
        InfTopic topic = getReferenceTopic(refName, filter);
        return topic.get(field);
    }

    public InfReference getListTopics(String name, InfFilter filter) {
        InfReference reference = new InfReference();
        try {
            Long keyId = null;
            String whereClause = "";
            if (filter != null) {
                // prepareFilter must run before andList because it removes the key entry from the
                // filter, which would otherwise also become a where condition. With a null filter
                // the where clause stays empty and no key id is passed.
                keyId = prepareFilter(name, filter);
                FilterQueryBuilder queryBuilder = new FilterQueryBuilder(new FieldMetaSource(name));
                queryBuilder.andList(filter);
                whereClause = queryBuilder.build();
            }

            // The instance is used only for its class, which selects both the DAO and the row type
            // listRef returns.
            AbstractRef emptyRef = RefInformator.REF_INFORMATOR.createRef(name);

            IJeevesDao dao;
            if (RefInformator.REF_INFORMATOR.isClientSchema(emptyRef.getClass())) {
                dao = clientDao;
            } else {
                dao = ibankDao;
            }
            for (AbstractRef ref : dao.listRef(whereClause, keyId, emptyRef.getClass())) {
                reference.add(RefInformator.REF_INFORMATOR.toTopicContent(ref));
            }

            return reference;
        } catch (CountersException e) {
            throw new ImportCoreException("Ошибка при получении справочника", e);
        }
    }

    /**
     * If the reference has key info and the filter holds the key's content id name, that entry is
     * removed. A content key is put back under its content field name; any other key is parsed and
     * returned as the key id. Example: that name mapped to "42" with a non-content key leaves the
     * filter without it and returns 42, while a non-numeric value throws NumberFormatException.
     */
    private Long prepareFilter(String name, InfFilter filter) {
        ContentMeta refMeta = RefInformator.REF_INFORMATOR.getRefMeta(name);
        KeyFieldInfo keyFieldInfo = refMeta.getKeyFieldInfo();
        if (keyFieldInfo != null && filter.containsKey(keyFieldInfo.getContentIdName())) {
            String keyValue = filter.get(keyFieldInfo.getContentIdName());
            filter.remove(keyFieldInfo.getContentIdName());
            if (keyFieldInfo.isContentField()) {
                filter.put(keyFieldInfo.getContentFieldName(), keyValue);
            } else {
                return Long.parseLong(keyValue);
            }
        }
        return null;
    }

}
