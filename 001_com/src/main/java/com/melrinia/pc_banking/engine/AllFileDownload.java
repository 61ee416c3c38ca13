/*
 * Packs every attachment of one stored document into a temporary ZIP file and returns where that
 * file lies. invoke requires a numeric ENTITY-ID and a present ENTITY-TYPE, then passes the id and
 * the client DAO taken from the request to downloadAllAttachments. That method reads the
 * document's "A" attribute as a list of attachment descriptors. It checks each attachment, writes
 * its raw bytes under a name made unique by prepareEntryName, and reports the archive's download
 * name from makeFileName, plus the temp file's name and folder. An attachment whose check or load
 * throws SinkerException is logged and left out; the rest of the archive is still built.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.AttachChecker;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Handler to download all attachments as ZIP-archive with one request
 */
public class AllFileDownload implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam requestParam = request.param;
        String id = requestParam.getProperty("ENTITY-ID");
        try {
            // The parsed value is discarded; this only proves the id is a decimal long, and a
            // missing id also fails here because parseLong rejects null.
            Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new SinkerException(4, MessageFormat.format("Некорректный идентификатор документа: {0}", id));
        }
        
        String entityType;
        if ((entityType = requestParam.getProperty("ENTITY-TYPE")) == null)
            throw new SinkerException(4, "Не задан тип документа");

        IJeevesDao dao = (IJeevesDao) requestParam.get("$client_dao");
        // With a null logger, per-attachment failures are written through Handler.writeLog.
        Content attach = downloadAllAttachments(dao, id, null);
         
        return new Response(request.uid, attach, "object");
    }

    public Content downloadAllAttachments(IJeevesDao dao, String docId, ServiceLogger logger) throws SinkerException {
    	Content result = new Content();
    	try {
	        PersistentDocument doc = dao.findDocument(docId);
	        String attachList = doc.getAttribule("A");
			String entryFileName = makeFileName(doc);

			// Entry names already used in this archive; prepareEntryName adds to it, so duplicate
			// attachment names get counters instead of clashing entries.
			Set<String> fileNames = new HashSet<String>();
	
	        // A null suffix gives the default ".tmp" suffix; the file is not deleted here, since
	        // the caller finds it through tempFileName and tempFolder.
	        File tmpArch = File.createTempFile("download", null);
	        // try-with-resources closes the stream, finishing the ZIP, before the result map is
	        // filled.
	        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(tmpArch), ExportUtils.getZipCharset())) {
	            for (Content attach : ContentConverter.toContentList(attachList)) {
	                String fileName = attach.get("NAME");
	              	
	                try {
		                // SIZE is parsed with Long.valueOf; a non-numeric value throws
		                // NumberFormatException, which this inner catch does not handle, so it
		                // reaches the outer catch.
		                AttachChecker.checkAttach(fileName, Long.valueOf(attach.get("SIZE")), dao);
	
		                String correctFileName = ExportUtils.correctZipName(fileName);
		                
		                String entryName = prepareEntryName(correctFileName, fileNames);
		                
		                zipOut.putNextEntry(new ZipEntry(entryName));
		                byte[] data = DocumentHandler.loadRawAttach(dao, Long.valueOf(attach.get("ID")).longValue());
		                zipOut.write(data);
		                zipOut.closeEntry();
	                } catch (SinkerException e) {
		                if (logger == null)
		                	Handler.writeLog(e.getMessage());
		                else
		                	logger.error(e.getMessage());
	                	continue;
	                }
	            }
	        }
	
	        result.put("fileName", entryFileName);
	        result.put("tempFileName", tmpArch.getName());
	        result.put("tempFolder",   tmpArch.getParent());
    	} catch (Throwable e) {
    		throw new SinkerException(4, "Ошибка при скачивании всех прикрепленных файлов");
    	}
        return result;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Returns fileName if unused; otherwise it inserts " N" before the last dot, trying N from 1
     * upward until names accepts it. Example: a third "report.pdf" tries "report 1.pdf" (taken),
     * then returns "report 2.pdf"; "README" becomes "README 1".
     */
    private static String prepareEntryName(String fileName, Set<String> names) {
    	if (names.add(fileName)) return fileName;
		
		// a name without extension gets the counter at its end
		int insertPos = fileName.lastIndexOf(".");
		if (insertPos < 0) insertPos = fileName.length();
		int prefix = 1;
    	do {
			String newFileName = new StringBuilder(fileName).insert(insertPos, new StringBuilder(" ").append(prefix++).toString()).toString();
		    if (names.add(newFileName)) return newFileName;
		} while(true);
	}
    
    /**
     * Builds the download name from the type description, then " N" and the number, then a space
     * and the date, each only when the type defines the field and it has a value. Example:
     * "Payment order" with number 15 and no date field gives "Payment order N15.zip", after
     * illegal characters are replaced.
     */
    private String makeFileName(PersistentDocument doc) {
        ContentMeta contentMeta = ContentConverter.getDocDef(doc.getType());
        StringBuilder fileNameBuilder = new StringBuilder(contentMeta.getDescription());

        TypedContent mappedContent = ContentConverter.toTypedContent(doc.getType(), doc.getContent());
        String metaValue;
        if (contentMeta.hasMetaSectionField("number") && ((metaValue = mappedContent.getMetaValue("number")) != null))
            fileNameBuilder.append(" N").append(metaValue);
        if (contentMeta.hasMetaSectionField("date") && ((metaValue = mappedContent.getMetaValue("date")) != null))
            fileNameBuilder.append(" ").append(metaValue);

        return ExportUtils.replaceIllegalChars(fileNameBuilder.append(".zip").toString());
    }
}
