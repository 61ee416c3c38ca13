/*
 * Writes each selected outgoing letter into one zip archive in a temporary file and returns an id
 * under which that file is registered for download. For each DOC_ID in the request data,
 * LetterExportEngine writes the letter into its own zip entry. The attachment files that the
 * letter lists are then added under a folder named after that entry. The temporary file is deleted
 * if anything fails.
 */
package com.melrinia.sinker.export.letters;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.engine.DocumentHandler;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Экспорт выбранных писем в формате Инфобанк 2 в zip-архив.
 */
public class MachineExportLetter implements RequestHandler {

    /**
     * Запрос.
     *
     * @param request Запрос
     * @return Ответ
     * @throws SinkerException при ошибке экспорта
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;

        // Both DAOs travel in the request parameters under "$client_dao" and "$ibank_dao";
        // LetterExportEngine reads the letter and its mailbox through the client DAO, and the
        // branch name through the Infobank DAO.
        IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");
        IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");

        // Declared outside the try so the catch block can delete a partly written archive.
        File exportFile = null;
        try  {
            exportFile = ExportUtils.createTempExportFile();

            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(exportFile))) {

                for (Map<String, String> doc: (ArrayList<Map<String, String>>) request.data) {
                    // For DOC_ID 42, fileName is the current-date prefix plus "42." and the
                    // Infobank 2 extension. folderName then becomes that same name without the
                    // extension, because only the text after the last dot is cut off.
                    String folderName = new SimpleDateFormat("yyyy-MM-dd_").format(new Date());
                    String fileName = folderName + doc.get("DOC_ID") + "." + ExporterType.IBANK2.getFileExtension();
                    folderName = fileName.substring(0, fileName.lastIndexOf("."));
                    // The entry must be open before the export, because LetterExportEngine writes
                    // the letter straight into the current zip entry.
                    zos.putNextEntry(
                            new ZipEntry(fileName));
                    // A missing or non-numeric DOC_ID throws NumberFormatException, which the
                    // outer catch turns into a SinkerException.
                    long documentId = Long.parseLong(doc.get("DOC_ID"));
                    LetterExportEngine letterExportEngine = new LetterExportEngine(ibankDao, clientDao, documentId);
                    List<Map<String, String>> attachments =
                            letterExportEngine.export(folderName, zos);
                    zos.closeEntry();

                    // LetterExportEngine returns null when the letter has no attachments, so no
                    // extra entries are written in that case.
                    if (attachments != null) {
                        for (Map<String, String> attach: attachments) {
                            // The entry path is built the same way as the paths LetterExportEngine
                            // writes into the letter (folder + "/" + attachName), so the
                            // references inside the letter match the archive layout.
                            zos.putNextEntry(
                                    new ZipEntry(folderName + "/" + attach.get("attachName")));
                            zos.write(DocumentHandler.loadRawAttach(
                                    clientDao, Long.valueOf(attach.get("attachId"))));
                            zos.closeEntry();
                        }
                    }
                }
            }

            // Runs only after try-with-resources has closed the zip stream, so the registered file
            // is complete.
            String fileId = String.valueOf(Handler.getNextProcessId());
            Handler.addExportFile(fileId, exportFile.getPath());
            Content resp = new Content();
            resp.put("FILE_ID", fileId);
            return new Response(request.uid, resp, "object");
        } catch (Exception e) {
            // Any failure, including bad input data, removes the temporary file and reports error
            // code 4 with a localized message.
            if (exportFile != null) exportFile.delete();
            throw new SinkerException(
                    4, Messages.get("MachineErrorExportLetter"), e);
        }
    }

    /**
     * Позволяет определить, является ли обработчик читающим.
     *
     * @return true, если обработчик читающий.
     */
    @Override
    public boolean isReadOnly() {
        return true;
    }
}
