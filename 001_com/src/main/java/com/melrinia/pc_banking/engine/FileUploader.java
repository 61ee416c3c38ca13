/*
 * Replaces attachments of one document. It reads the doc type, the document ID and a JSON list of
 * attachment IDs to delete, and takes the new files as name and path maps from the request data.
 * Size validation and both extension checks for every new file are called before any deletion or
 * save. After that, the listed attachments are deleted and each file is read and saved as a
 * "doc/attach" attachment. The saved objects are returned in the iteration order of the request
 * map.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.google.gson.reflect.TypeToken;

import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.AttachChecker;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class FileUploader implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request req) throws Exception {
        RequestParam param = req.param;
        IJeevesDao dao = (IJeevesDao) param.get("$client_dao");
        String docType = param.getProperty("DOC-TYPE");
        // Both null and empty doc types are rejected with AttachDocTypeNotFound.
        if (docType == null || docType.length() == 0) {
            // Не указан тип документа
            throw new SinkerException(4, Messages
                    .get("AttachDocTypeNotFound"));
        }
        Long oid;
        try {
            // A missing DOC-ID also throws NumberFormatException here and is reported as DocBadID.
            oid = new Long(param.getProperty("DOC-ID"));
        } catch (NumberFormatException nfe) {
            throw new SinkerException(4, Messages
                    .get("DocBadID", param.getProperty("DOC-ID")));
        }
        String sAttachIds = param.getProperty("DELETED-IDS");
        List<Long> attachIds;
        try {
             // DELETED-IDS is parsed as a JSON array of strings, and each string must parse as a
             // long, otherwise WrongAttachIds is thrown.
             attachIds = OfflineUtils.parseObject(sAttachIds, new TypeToken<List<String>>(){})
                .stream()
                .map(Long::parseLong)
                .collect(Collectors.toList());
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages
                    .get("WrongAttachIds", param.getProperty("DELETED-IDS")));
        }
        Map<String, Map<String, String>> attachesParams = (Map<String, Map<String, String>>) req.data;
        // File.length returns 0 for a file that does not exist, so a missing file passes the size
        // check as zero bytes and fails later in getFileContent.
        List<Long> fileSizes = attachesParams.values().stream()
                .map(ap -> new File(ap.get("path")).length())
                .collect(Collectors.toList());
        
        DocumentHandler.validateAttachSizes(dao, fileSizes, oid, docType, attachIds);
        // Проверяем расширения вложений
        for (Map<String, String> ap : attachesParams.values()) {
            String filePath = ap.get("path");
            AttachChecker.checkAttachExtension(filePath, dao);
            AttachChecker.checkAcceptedExtensions(filePath, docType, dao);
        }        
        // Удаляем вложения с указанными ID
        for (Long atId : attachIds) {
            DocumentHandler.deleteAttach(dao, oid, atId);
        }
        Collection<Map<String, String>> attachs = attachesParams.values();
        List<Object> result = new ArrayList<>();
        for (Map<String, String> attParams : attachs) {
            // Получаем файл вложения
            File file = new File(attParams.get("path"));
            byte[] fileContent = getFileContent(file);             
            // Создание записи вложения
            Attachment attach = new Attachment();
            attach.setBytes(fileContent);
            attach.setType("doc/attach");
            // The stored size is read again from the file here instead of reusing fileSizes.
            Object da = DocumentHandler.saveAttach(dao, oid, attach, attParams.get("name"), file.length(), true);
            result.add(da);
        }
        return new Response(req.uid, result, "object");
    }

    /**
     * Reads the whole file into memory and turns an IOException into a logged IOError with code 4
     * that names the file.
     */
    private byte[] getFileContent(File file) throws SinkerException {
        byte[] buf;
        try {
            Path path = file.toPath();
            buf = Files.readAllBytes(path);
        } catch (IOException ex) {
            Handler.writeLog("FileUploader: " + Messages.get("IOError", file.getName()), ex);
            throw new SinkerException(4,
                    Messages.get("IOError", file.getName()), ex);
        } 
        return buf;
    }

}
