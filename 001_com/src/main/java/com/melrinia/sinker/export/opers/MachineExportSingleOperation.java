/*
 * Exports one operation, chosen by its hash, in the IBank2 format and packs it into a temporary
 * zip file registered under a new process id. doExport turns the request into an OpersExportInfo,
 * has OpersExportEngine write the export into an in-memory buffer, and goes on only on an OK
 * status. It then zips the buffer under the requested file name, may add one certificate entry per
 * key id, and passes the file path to Handler. The returned process id is the caller's handle for
 * that file; every failure surfaces as a SinkerException.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.ExportResultStatus;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.OpersExportResult;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportSingleOperWithEsRequest;
import com.melrinia.sinker.util.KeyCertificateUtils;
import com.melrinia.sinker.util.Messages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Экспорт одной операции для ИБ2
 */
public class MachineExportSingleOperation {

    /**
     * Returns the process id of the registered zip. A non-OK engine status leaves the try block
     * and reaches the final throw, which carries the engine's own message. Any exception inside
     * the block, including zip I/O errors, is replaced by the generic localized message.
     */
    public String doExport(IJeevesDao ibankDao, IJeevesDao clientDao, MachineExportSingleOperWithEsRequest request)
            throws SinkerException {
        OpersExportResult result;
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            result = new OpersExportEngine().exportSingleOperation(prepareTempOperExportFile(request), buffer, ibankDao,
                    clientDao);
            if (result.getStatus() == ExportResultStatus.OK) {
                final File exportFile = ExportUtils.createTempExportFile();
                String processId = String.valueOf(Handler.getNextProcessId());
                // Closing this stream at the end of the block finishes the archive, so the path is
                // only registered once the zip is complete.
                try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(exportFile),
                        StandardCharsets.UTF_8)) {
                    zipOut.putNextEntry(new ZipEntry(request.getFileName()));
                    zipOut.write(buffer.toByteArray());
                    zipOut.closeEntry();
                    // Boolean.valueOf yields true only for the string "true", ignoring case; a
                    // missing property gives false, so no certificates are added.
                    boolean isPdsEnabled = Boolean.valueOf(clientDao.getClientProperty("opers.PDS_enable"));
                    Set<BigInteger> keyIds = result.getKeyIds();
                    if (isPdsEnabled && keyIds != null) {
                        for (BigInteger keyId : keyIds) {
                            // Each key id becomes an entry named "<id>.xml". When no certificate
                            // is found, the entry is still created but left empty.
                            zipOut.putNextEntry(new ZipEntry(keyId + ".xml"));
                            String keyCertificate = KeyCertificateUtils.getPublicOperatorKeyCertificate(String
                                    .valueOf(keyId));
                            if (keyCertificate != null)
                                zipOut.write(keyCertificate.getBytes());
                            zipOut.closeEntry();
                        }
                    }
                }
                Handler.addExportFile(processId, exportFile.getPath());
                return processId;
            }
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("MachineExportOperationError"));
        }

        throw new SinkerException(4, result.getMessage());
    }

    /**
     * Only the hash, organization, account and external flag are copied; no other field of the new
     * OpersExportInfo is set here.
     */
    private OpersExportInfo prepareTempOperExportFile(MachineExportSingleOperWithEsRequest request) {
        OpersExportInfo exportInfo = new OpersExportInfo();
        exportInfo.setOperationHash(request.getOperHash());
        exportInfo.setOrganizationId(request.getOrganizationId());
        exportInfo.setAccountId(request.getAccountId());
        exportInfo.setExternal(request.isExternal());
        return exportInfo;
    }
}
