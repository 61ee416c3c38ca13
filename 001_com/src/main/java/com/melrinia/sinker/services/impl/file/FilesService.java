/*
 * Serves an exported file over GET /files/exported/{fileId}. The content is looked up in Handler
 * by id, and an unknown id fails with error code 4. The entry is removed before the bytes are
 * returned, so a repeated request for the same id fails.
 */
package com.melrinia.sinker.services.impl.file;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;

@Path("/files")
public class FilesService implements IService {

    @GET
    @Path("/exported/{fileId}")
    @ServiceMessage(message = "Загрузка файла экспорта", params = "[идентификатор={0}]")
    public byte[] getExportedFile(@Context ServiceLogger logger,
            @PathParam("fileId") @NotNull(message = "Отсутствует обязательный параметр 'fileId'") String fileId)
            throws SinkerException {
        logger.params(fileId);
        String content = Handler.getExportFile(fileId);
        if (content == null) {
            throw new SinkerException(4, "Не найден файл с идентификатором: " + fileId);
        }
        // Removal happens only after a successful lookup, so a missing id leaves nothing changed.
        Handler.removeExportFile(fileId);
        // getBytes() without a charset uses the JVM default encoding.
        return content.getBytes();
    }

}
