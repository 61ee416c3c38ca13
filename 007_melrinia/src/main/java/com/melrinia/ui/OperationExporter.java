/*
 * Handles a service request that exports one statement operation. It reads the operation hash,
 * organization, account and external flag from the request parameters, runs the export into an
 * in-memory buffer, and turns the export status into a header map. The buffer is written to the
 * path in FILE only when that map marks the file as non-empty. The map is returned as a raw-doc
 * response.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OperationExporter implements RequestHandler {

    @Override
    public boolean usesClientDb() {
        return true;
    }

    @Override
    public Response handle(ServiceRequest serviceRequest) throws ServiceException {
        Properties m = serviceRequest.parameters;
        String outHash = m.getProperty("OPER_HASH");
        // A missing or empty hash is rejected with error code 4 before anything else is parsed.
        if (StringUtils.isEmpty(outHash)) {
            throw new ServiceException(4,
                    Messages.getMessage("OperationHashIsNotSpecified"));
        }
        OpersExportInfo eParams = new OpersExportInfo();
        eParams.setOperationHash(outHash);
        // Long.valueOf throws NumberFormatException on a missing or non-numeric value, and this
        // runs before the try block. Boolean.valueOf reads a missing IS_EXT_ACCOUNT as false.
        eParams.setOrganizationId(Long.valueOf(m.getProperty("ORGANIZATION_ID")));
        eParams.setAccountId(Long.valueOf(m.getProperty("ACCOUNT_ID")));
        eParams.setExternal(Boolean.valueOf(m.getProperty("IS_EXT_ACCOUNT")));
        try (ByteArrayOutputStream fileContent = new ByteArrayOutputStream()) {
            DocumentBatchProcessor batchProcessor = new DocumentBatchProcessor();
            TokenInfo tokenInfo = batchProcessor.processSingle(eParams, fileContent);
            Map result = buildResultMap(tokenInfo, (DatabaseSession) m.get("$client_db"));
            // IS_FILE_EMPTY is kept as a string, so it is parsed back here; on ERROR it is "true"
            // and no file is written.
            if (!Boolean.valueOf((String) result.get("IS_FILE_EMPTY"))) {
                try (FileOutputStream outFile = new FileOutputStream(new File(m.getProperty("FILE")))) {
                    outFile.write(fileContent.toByteArray());
                }
            }
            EncodedText reply = new EncodedText();
            reply.add("HEADER", result, "");
            return new Response(serviceRequest.queryName, reply, "raw-doc");
        } catch (Exception e) {
            throw new ServiceException(4,
                    Messages.getMessage("MachineExportOperationError"));
        }
    }

    /**
     * On ERROR, sets IS_FILE_EMPTY to true and ERROR to the status name. On OK, sets it to false
     * and, when the client attribute opers.PDS_enable reads true and the item set is non-null,
     * adds the key ids joined with ';', e.g. {3, 8} gives "3;8" in set order. Any other status
     * throws.
     */
    private Map buildResultMap(TokenInfo tokenInfo, DatabaseSession dataSession) throws ChainedException {
        Map result = new HashMap();
        switch (tokenInfo.getOwner()) {
            case ERROR:
                result.put("IS_FILE_EMPTY", Boolean.TRUE.toString());
                result.put("ERROR", tokenInfo.getName());
                break;
            case OK:
                result.put("IS_FILE_EMPTY", Boolean.FALSE.toString());
                boolean pds_enable = Boolean.valueOf(SinkerServer.readClientAttribute(dataSession, "opers.PDS_enable"));
                Set keyIds = tokenInfo.getItems();
                if (pds_enable && keyIds != null) {
                    result.put("OPERATOR_KEY_IDS", StringUtils.join(keyIds, ";"));
                }
                break;
            default:
                throw new IllegalArgumentException("Неверный статус результата экспорта единичной операции выписки: " + tokenInfo.getOwner());
        }
        return result;
    }
}
