/*
 * Writes the stored bytes of an attachment to a local file path given in the request and returns a
 * response with no payload. The attachment ID must parse as a long and FILE_PATH must be present.
 * Any failure while loading or writing is logged and reported as the generic CanNotGetAttach error
 * with code 4.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileDownload implements RequestHandler {
    public FileDownload() {}

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;
        long id = -1;
        try {
            // A missing ID also ends up here, because parseLong(null) throws
            // NumberFormatException.
            id = Long.parseLong(param.getProperty("ID"));
        } catch (NumberFormatException nfe) {
            throw new SinkerException(
                4,
                Messages.get("AttachBadID", param.getProperty("ID")));
        }
        String filePath = param.getProperty("FILE_PATH");
        if (filePath == null) {
            throw new SinkerException(4,
                Messages.get("CanNotGetAttach"));
        }
        IJeevesDao ijeevesDao = (IJeevesDao) param.get("$client_dao");
        try {
            downloadAttachment(ijeevesDao, id, filePath);
        } catch (Throwable thr) {
            Handler.writeLog(thr.getMessage(), thr);
            throw new SinkerException(4,
                Messages.get("CanNotGetAttach"));
        }
        return new Response(req.uid, null, "object");
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    
    /**
     * Loads the raw attachment bytes, then copies them to filePath, replacing any existing file.
     * Files.copy throws if the parent directory does not exist.
     */
    public void downloadAttachment(IJeevesDao ijeevesDao, long attachId, String filePath) throws Exception {
        byte[] fileContent = DocumentHandler.loadRawAttach(ijeevesDao, attachId);
        try (InputStream source = new ByteArrayInputStream(fileContent);) {
            File targetFile = new File(filePath);
            Files.copy(source, targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable thr) {
            throw thr;
        }
    }
}
