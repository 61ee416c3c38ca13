/*
 * Serves REST operations on a reference book named by the refName path segment. It can list the
 * rows, list them with a posted filter, read one topic, build a blank topic, save a topic and
 * remove one. Read operations go through a ReferenceServiceHelper built per call from refName and
 * both DAOs, while saving and removal call the engine's saver and remover directly with the client
 * DAO only. Every method first logs its path parameters, so the ServiceMessage placeholders are
 * filled before any work starts. The two list methods pass each returned row map to
 * OfflineUtils.setNullToEmptyString before returning.
 */
package com.melrinia.sinker.services.impl.reference;

import serial.CountersException;

import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.ReferenceItemRemover;
import com.melrinia.pc_banking.engine.ReferenceItemSaver;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.Map;

/**
 * Справочники.
 */
@Path("/refs/{refName}")
public class ReferenceService implements IService {

    /**
     * Получение справочника
     */
    @GET
    @ServiceMessage(message = "Получение справочника", params = "[справочник={0}]")
    public ThesaurusResponse getThesaurus(@Context("ibank_dao") IJeevesDao iBankDao,
                                          @Context("client_dao") IJeevesDao clientDao,
                                          @Context ServiceLogger logger,
                                          @PathParam("refName") String refName) throws SinkerException {
        logger.params(refName);
        // A request made with the no-argument constructor carries no fields, query, paging,
        // sorting or mappings, so the loader gets no filter, paging or sorting.
        ThesaurusRequest request = new ThesaurusRequest();
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, iBankDao, clientDao);
        ThesaurusResponse thesaurusResponse = helper.getThesaurus(request);
        // Content rows are typed as String maps. The detour through the raw Map type lets them be
        // passed where Map<String, Object> is expected, and the map objects handed over are the
        // same ones returned in the response.
        thesaurusResponse.getContent()
                .forEach(map -> OfflineUtils.setNullToEmptyString((Map<String, Object>) (Map) map));
        return thesaurusResponse;
    }

    /**
     * Получение данных из справочника с использованием фильтра
     */
    @POST
    @Path("/filter")
    @ServiceMessage(message = "Получение справочника с использованием фильтра", params = "[справочник={0}]")
    public ThesaurusResponse getThesaurusWithFilter(@Context("ibank_dao") IJeevesDao iBankDao,
                                                    @Context("client_dao") IJeevesDao clientDao,
                                                    @Context ServiceLogger logger,
                                                    @PathParam("refName") String refName,
                                                    ThesaurusRequest request) throws SinkerException {
        // Only refName is logged; the posted filter request does not appear in the log.
        logger.params(refName);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, iBankDao, clientDao);
        ThesaurusResponse thesaurusResponse = helper.getThesaurus(request);
        // Same row processing as getThesaurus, so both list endpoints return rows treated alike.
        thesaurusResponse.getContent()
                .forEach(map -> OfflineUtils.setNullToEmptyString((Map<String, Object>) (Map) map));
        return thesaurusResponse;
    }

    /**
     * Получение одной записи справочника
     */
    @GET
    @Path("/{topicId}")
    @ServiceMessage(message = "Получение записи справочника", params = "[справочник={0}, id_записи={1}]")
    public Map<String, String> getTopic(@Context("ibank_dao") IJeevesDao iBankDao,
                                        @Context("client_dao") IJeevesDao clientDao,
                                        @Context ServiceLogger logger,
                                        @PathParam("refName") String refName,
                                        @PathParam("topicId") String topicId)
            throws SinkerException, CountersException {
        // CountersException from the loader is not wrapped here; it propagates out of the endpoint
        // as declared.
        logger.params(refName, topicId);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, iBankDao, clientDao);
        return helper.getTopic(topicId);
    }


    /**
     * Сохранение статьи в справочнике
     */
    @POST
    @Path("/")
    @ServiceMessage(message = "Сохранение статьи справочника", params = "[справочник={0}, id_записи={1}]",
            result = "[Идентификатор сохраненной статьи={0}]")
    public String saveTopic(@Context("client_dao") IJeevesDao clientDao,
                            @Context ServiceLogger logger,
                            @PathParam("refName") String refName,
                            SaveReferenceRequest request) throws SinkerException {
        // The params line logs the id taken from the request body, while the result line logs the
        // id returned by the saver, so the two can be compared in the log.
        logger.params(refName, request.getTopicId());
        String topicId = new ReferenceItemSaver()
                .saveTopic(clientDao, refName, request.getTopicId(), request.getContent());
        logger.result(topicId);
        return topicId;
    }

    /**
     * Удаление записи справочника с заданным ID
     *
     * @param clientDao connection to DB
     * @param refName   id справочника
     * @param topicId   идентификатор удаляемой статьи
     */
    @POST
    @Path("/{topicId}/remove")
    @ServiceMessage(message = "Удаление статьи справочника", params = "[справочник={0}, id_записи={1}]")
    public void deleteTopic(@Context("client_dao") IJeevesDao clientDao,
                            @Context ServiceLogger logger,
                            @PathParam("refName") String refName,
                            @PathParam("topicId") String topicId) throws SinkerException {
        logger.params(refName, topicId);
        // refName is used only for logging; the remover is given just the client DAO and the topic
        // id.
        new ReferenceItemRemover().deleteTopic(clientDao, topicId);
    }

    /**
     * Получение новой записи справочника
     */
    @GET
    @Path("/new")
    @ServiceMessage(message = "Получение новой записи справочника", params = "[справочник={0}]")
    public Map<String, String> createTopic(@Context("ibank_dao") IJeevesDao iBankDao,
                                           @Context("client_dao") IJeevesDao clientDao,
                                           @Context ServiceLogger logger,
                                           @PathParam("refName") String refName) {
        logger.params(refName);
        ReferenceServiceHelper helper = new ReferenceServiceHelper(refName, iBankDao, clientDao);
        // Unlike the other reads, this touches no DAO: the helper builds the blank row from the
        // reference definition through RefInformator. No result is logged.
        return helper.createTopic();
    }
}
