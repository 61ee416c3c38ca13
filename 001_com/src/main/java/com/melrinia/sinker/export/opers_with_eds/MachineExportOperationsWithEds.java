/*
 * Builds a zip archive of signed account statements for a date range and registers it as an export
 * file under a new process id. The dates come first from OpersWithEdsExportEngine. Each date gets
 * its own text entry, which the engine writes into the open zip stream. Operator key ids returned
 * for every date are gathered so that each certificate is added once, after all the statements.
 * Any failure inside the try becomes SinkerException code 4 with a localized message. Errors from
 * the date lookup happen before the try and propagate unchanged.
 */
package com.melrinia.sinker.export.opers_with_eds;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersWithEdsRequest;
import com.melrinia.sinker.util.KeyCertificateUtils;
import com.melrinia.sinker.util.Messages;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Функциональность формирования машиночитаемой выписки с ЭП
 */
public class MachineExportOperationsWithEds {


    public String doExport(IJeevesDao clientDao, MachineExportOpersWithEdsRequest request) throws SinkerException {
        final OpersWithEdsExportEngine engine = new OpersWithEdsExportEngine(clientDao, request.getAccountId());
        List<Date> dates = engine.getDatesForOpersWithEds(request.getBeginDate(), request.getEndDate());

        try {
            File tempFile = ExportUtils.createTempExportFile();
            String result = null;
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), StandardCharsets.UTF_8)) {
                // A set, so a key that signed operations on several dates yields a single
                // certificate entry.
                Set<BigInteger> opranitorsKeyIds = new HashSet<>();
                for (Date date : dates) {
                    // The name is the account number, an underscore, the date as yyyy-MM-dd and
                    // ".txt". When no account is found, the name begins with "null".
                    String fileName = makeClientFileName(request.isExternal(), date, request.getAccountId(), clientDao);
                    ZipEntry zipEntry = new ZipEntry(fileName);
                    zip.putNextEntry(zipEntry);
                    // The engine writes into the current entry, so the entry must be opened before
                    // this call and closed after it.
                    opranitorsKeyIds.addAll(engine.export(date, zip));
                    zip.closeEntry();
                }

                for (BigInteger opranitorsKeyId : opranitorsKeyIds) {
                    String keyCrt = KeyCertificateUtils.getPublicOperatorKeyCertificate(String.valueOf(opranitorsKeyId));
                    // A key without a certificate gets no entry.
                    if (keyCrt != null) {
                        zip.putNextEntry(new ZipEntry(opranitorsKeyId + ".xml"));
                        // getBytes uses the platform default charset, while entry names are
                        // written as UTF-8.
                        zip.write(keyCrt.getBytes());
                        zip.closeEntry();
                    }
                }

                // With no dates the archive has no entries and no process id is taken, so null is
                // returned.
                if (!dates.isEmpty()) {
                    result = String.valueOf(Handler.getNextProcessId());
                }

                Handler.addExportFile(result, tempFile.getPath());

            }
            return result;
        } catch (Exception ex) {
            throw new SinkerException(4,
                    Messages.get("MachineExportOperationsWithEdsError"));
        }
    }

    private String makeClientFileName(boolean isExternal, Date date, long accountId, IJeevesDao clientDao) throws CountersException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String numAccount = isExternal ? getExtAccountsNumber(clientDao, accountId) : getAccountNumber(clientDao, accountId);
        return (numAccount + "_" + format.format(date) + ".txt");
    }

    private String getAccountNumber(IJeevesDao clientDao, long accountId) throws CountersException {
        // The account id is narrowed to int for this lookup.
        AccountInfo ai = clientDao.findAccount((int) accountId);
        if (ai != null) {
            return ai.account;
        }

        return null;
    }

    private String getExtAccountsNumber(IJeevesDao clientDao, long accountId) throws CountersException {
        ExtAccountsInfo eai = clientDao.findExtAccountsInfo(accountId);
        if (eai != null) {
            // The first element of content is taken as the external account number.
            return (String) eai.content[0];
        }

        return null;
    }
}
