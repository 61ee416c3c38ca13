/*
 * Exports the enclosures of several stored documents into one zip archive and registers it as an
 * export file reachable by id. invoke takes each request row's ID as a document hash, calls
 * doExport with the DAO from the request parameters, and returns the per-document statuses
 * together with the file id. doExport reuses one engine and one in-memory buffer. For each hash it
 * loads the document, names the entry from content fields, renders the enclosure into the buffer
 * and copies it into a zip entry in a temporary file. On any exception the temporary file, if
 * created, is deleted and a SinkerException with code 4 is thrown.
 */
package com.melrinia.sinker.export.enclosures;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportEnclosuresResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *  Массовый экспорт приложений к валютной выписке...
 */
public class MachineExportEnclosure implements RequestHandler {
    @Override
    @SuppressWarnings("unchecked")
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        List<Map<String, Object>> requestData = (List<Map<String, Object>>) request.data;
        // Each data row must carry its document hash under ID. Row order is kept, so archive
        // entries follow it.
        List<String> hashes = requestData.stream().map(r -> (String) r.get("ID")).collect(Collectors.toList());
        MachineExportEnclosuresResponse result =
                doExport((IJeevesDao) param.get("$client_dao"), hashes);
        Map<String, Object> response = new HashMap<>();
        response.put("DOCS", result.getDocs());
        response.put("FILE_ID", result.getFileId());
        return new Response(request.uid, response, "object");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public MachineExportEnclosuresResponse doExport(IJeevesDao dao, List<String> hashes) throws SinkerException {
        // Declared outside the try block so that the catch block can delete a partly written
        // archive.
        File out = null;

        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {

            Map<String, String> docs = new HashMap<>();

            out = ExportUtils.createTempExportFile();

            try (ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(out), StandardCharsets.UTF_8)) {
                EnclosureExportEngine engine = new EnclosureExportEngine();

                final Set<String> existFileNames = new HashSet<>();
                for (String hash : hashes) {
                    PersistentDocument pdoc = dao.findDocument(hash);
                    TypedContent content = ContentConverter.toTypedContent(pdoc.getType(), pdoc.getContent());
                    String fileName = makeEnclosureFileName(content);

                    // Reset drops the previous document's bytes, otherwise each entry would also
                    // contain every earlier enclosure.
                    buffer.reset();
                    engine.export(pdoc, buffer);

                    // The status is recorded before the entry is written. A later failure aborts
                    // the whole export, so the caller never receives a partial map.
                    docs.put(hash, "OK");

                    // The shared set of names used so far is passed along, so that entry names can
                    // be made distinct across documents with identical account, date and amount.
                    stream.putNextEntry(new ZipEntry(ExportDocumentUtils.prepareEntryName(fileName, existFileNames)));
                    stream.write(buffer.toByteArray());
                    stream.closeEntry();
                }
            }

            // The id is registered only after the zip stream has closed, so the file is complete
            // once it can be reached by id.
            final String tmpFileId = String.valueOf(Handler.getNextProcessId());
            Handler.addExportFile(tmpFileId, out.getPath());

            return new MachineExportEnclosuresResponse(docs, tmpFileId);

        } catch (Exception e) {
            if (out != null) {
                out.delete();
            }
            throw new SinkerException(4,
                    "Ошибка при экспорте приложения к валютной выписке", e);
        }
    }

    private String makeEnclosureFileName(TypedContent pdoc) {
        // MessageFormat fills the four placeholders in order from the content fields, and a
        // missing field prints as null.
        return MessageFormat.format("Приложение к выписке по счету {0} от {1} сумма {2} {3}.txt",
                pdoc.get("ACCOUNT"), pdoc.get("OPER_DATE"), pdoc.get("AMOUNT"), pdoc.get("AMOUNT_CURRENCY"));
    }
}
