/*
 * Request handler that exports signatures for the record identified by the ID parameter into the
 * file named by the FILE parameter. It takes the database session from the request parameters, has
 * SignatureExporter write into an in-memory buffer, then copies that buffer to disk. The IDs that
 * SignatureExporter returns are joined with ";" into a KEY_IDS value under a HEADER entry of the
 * response. Any failure, including a missing or non-numeric ID, surfaces as ServiceException code
 * 4.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StatementExporter2 implements RequestHandler {
    public Response handle(ServiceRequest req) throws ServiceException {
        Properties params = req.parameters;
        DatabaseSession conn = (DatabaseSession)params.get("$client_db");

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            // Long.parseLong throws on a missing or non-numeric ID, and the catch below wraps that
            // as ServiceException 4.
            List IDs = new SignatureExporter(conn, Long.parseLong(params.getProperty("ID"))).writeSignatures(os);

            // The target file is opened only after writeSignatures has finished, so a failed
            // export leaves no partial file behind.
            try (FileOutputStream fos = new FileOutputStream(new File(params.getProperty("FILE")))) {
                fos.write(os.toByteArray());
            }

            String RetStr;
            EncodedText data = new EncodedText();
            Map pairs = new HashMap();
            // The returned IDs are flattened into one string, for example [5, 9] becomes "5;9".
            pairs.put("KEY_IDS", StringUtils.join(IDs, ";"));
            RetStr = "";
            data.add("HEADER", pairs, RetStr);
            return new Response(req.queryName, data, "object");

            } catch(Exception err0) {
            throw new ServiceException(4, "Ошибка при экспорте приложения к валютной выписке", err0);
            }
        }

    /**
     * Returns true without condition, matching handle's reliance on the session stored under
     * $client_db.
     */
    public boolean usesClientDb() {
        return true;
    }
}
