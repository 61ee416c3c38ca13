/*
 * Runs offline acceptance checks on each document in a save request and returns the criteria found
 * for it. For each item it reads the header's content type, checks it against the known document
 * definitions, and converts the content into typed form. It then runs the criterion library with
 * the client DAO taken from the request params. When the header has an ID, every criterion is
 * tagged with that document ID. Results come back in request order, one map per item.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.accept_criterion.OfflineAcceptCriterionLib;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Выполняет клиентскую проверку параметров документа при попытке его сохранения.
 */
class CheckAcceptBeforeSaveHandler implements RequestHandler {

    @Override
    @SuppressWarnings("unchecked")
    public Response invoke(Request request) throws SinkerException {
        // The DAO comes from the request's "$client_dao" param and is handed to a new criterion
        // library for each item.
        IJeevesDao dao = (IJeevesDao) request.param.get("$client_dao");
        List<Map<String,Object>> reqData = (List<Map<String,Object>>) request.data;
        List<Map<String,Object>> respData = new ArrayList<Map<String,Object>>();
        for (Iterator<Map<String,Object>> iterator = reqData.iterator(); iterator.hasNext();) {
            Map<String, Object> reqItem = iterator.next();
            // Read content
            Map<String,String> header = (Map<String,String>) reqItem.get("header");
            Map<String,Object> content = (Map<String,Object>) reqItem.get("content");
            String docType = readDocType(header);
            // readDocType has already thrown SinkerException with code 4 if CT is missing or
            // unknown, so conversion only ever sees a known document type.
            TypedContent typedContent = ContentConverter.toTypedContent(docType, content);
            // Check document
            List<Criterion> crs = new OfflineAcceptCriterionLib(dao).checkContent(typedContent);
            // Write ID
            Long docId = readDocId(header);
            // Without an ID header the criteria are returned without any document ID set.
            if (docId != null) {
                for (Iterator<Criterion> it2 = crs.iterator(); it2.hasNext();) {
                    Criterion cr = it2.next();
                    cr.setDocId(docId);
                }
            }
            // Prepare results
            HashMap<String,Object> respItem = new HashMap<String,Object>();
            // Each response map holds only the "criterions" key, and its position in respData
            // matches the request item's index.
            respItem.put("criterions", crs);
            respData.add(respItem);
        }
        return new Response(request.uid, respData, "object");
    }

    /**
     * Method returns true.
     * @see RequestHandler#isReadOnly()
     */
    @Override
    public boolean isReadOnly() {
        // Nothing in invoke writes through the DAO; it only checks content and builds a response.
        return true;
    }

    private String readDocType(Map<String,String> header) throws SinkerException {
        String docType = header.get("CT");
        if (docType == null) {
            throw new SinkerException(4,
                Messages.get("ParamNotFound", "Content-Type"));
        }
        else if (Handler.getDocDefenition(docType) == null) {
            throw new SinkerException(4,
                Messages.get("UnknownDocumentType", docType));
        }
        return docType;
    }

    private Long readDocId(Map<String,String> header) {
        String docIdStr = header.get("ID");
        if (docIdStr == null) {
            return null;
        }
        // A non-numeric ID such as "12a" makes parseLong throw NumberFormatException, which is not
        // wrapped in SinkerException.
        return Long.parseLong(docIdStr);
    }

}
