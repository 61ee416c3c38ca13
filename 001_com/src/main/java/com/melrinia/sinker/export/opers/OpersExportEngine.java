/*
 * Drives operation exports in the CSV, 1C, IBank2, XLSX, STF and MultiCash formats, plus a
 * single-operation IBank2 export. Each method builds the matching Offline helper over the two DAOs
 * and asks it for an OperationsReport per OpersExportInfo. It then passes the reports to a format
 * exporter that writes into the caller's stream, so all items of one call share that stream.
 * Results are keyed by the input info. A catch around each item stores ERROR with the exception's
 * localized message, so a failing item does not stop the rest.
 */
package com.melrinia.sinker.export.opers;

import serial.CountersException;

import com.melrinia.ibank.export.machine.ExportResultStatus;
import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.OpersExportResult;
import com.melrinia.ibank.export.machine.opers._1c._1COpersExporter;
import com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporter;
import com.melrinia.ibank.export.machine.opers.ibank2.IBank2OpersExporter;
import com.melrinia.ibank.export.machine.opers.multicash.MultiCashOpersExporter;
import com.melrinia.ibank.export.machine.opers.stf.StfOpersExporter;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.xls.ExportXls;
import com.melrinia.sinker.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Набор методов для экспорта в разные форматы
 * 
 */
public class OpersExportEngine {

    /**
     * Выгрузка операций в формате CSV
     * 
     * @return карта результатов выгрузки по исходным данным
     * @throws CountersException
     * @throws SinkerException
     */
    Map<OpersExportInfo, OpersExportResult> exportAsCsv(List<OpersExportInfo> exportList, OutputStream os,
            IJeevesDao ibankDao, IJeevesDao clientDao) throws CountersException, SinkerException {

        // The exporter's flag is true only when exactly one item is exported, and the separator
        // comes from the client's export settings.
        final OfflineCsvOpersExporterHelper helper = new OfflineCsvOpersExporterHelper(ibankDao, clientDao);
        final CsvOpersExporter csvOpersExporter = new CsvOpersExporter(helper,
                new ExportHelper(clientDao).getExportSettings().getSeparatorType(), exportList.size() == 1, os);
        // входные данные как ключи
        final Map<OpersExportInfo, OpersExportResult> resultMap = new HashMap<OpersExportInfo, OpersExportResult>(
                exportList.size());
        for (OpersExportInfo exportInfo : exportList) {
            try {
                OperationsReport report = helper.getOperationsReport(exportInfo, true);
                // The status is stored before export. If export then throws, the ERROR result
                // replaces it under the same key.
                resultMap.put(exportInfo, new OpersExportResult((report.getTopics().hasNext() ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION), null));
                csvOpersExporter.export(report.getTopics(), exportInfo);
            } catch (Exception e) {
                resultMap.put(exportInfo, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        return resultMap;
    }

    /**
     * Выгрузка операций в формате 1С
     * 
     * @return карта результатов выгрузки по исходным данным
     */
    Map<OpersExportInfo, OpersExportResult> exportAs1C(List<OpersExportInfo> exportList, OutputStream os,
            IJeevesDao ibankDao, IJeevesDao clientDao, boolean exportEmpty) {
        // Works in two passes. The first builds each report, sets its status and keeps reports
        // that have topics, or every report when exportEmpty is set. The second writes, in order,
        // the opening block, all kept headers, the topics and the closing block. Example, with
        // exportEmpty false: A with topics is OK, B empty is NO_OPERATION, and C throwing is
        // ERROR, so only A's header and topics are written. With exportEmpty true, B becomes OK
        // and gets a header but no topic section.
        final int listSize = exportList.size();

        // входные данные как ключи
        final Map<OpersExportInfo, OpersExportResult> resultMap = new HashMap<OpersExportInfo, OpersExportResult>(
                listSize);

        // LinkedHashMap keeps input order, so topics follow the same order as the headers list.
        final Map<OpersExportInfo, OperationsReport> filteredReports = new LinkedHashMap<OpersExportInfo, OperationsReport>(
                listSize);
        final Collection<Map<String, String>> filteredHeaders = new ArrayList<Map<String, String>>(listSize);

        final Offline1COpersExporterHelper helper = new Offline1COpersExporterHelper(ibankDao, clientDao);
        for (OpersExportInfo exportInfo : exportList) {
            try {
                final OperationsReport report = helper.getOperationsReport(exportInfo, true);
                ExportResultStatus status = ExportResultStatus.NO_OPERATION;
                if (report.getTopics().hasNext() || exportEmpty) {
                    filteredReports.put(exportInfo, report);
                    filteredHeaders.add(report.getHeader());
                    status = ExportResultStatus.OK;
                }
                resultMap.put(exportInfo, new OpersExportResult(status, null));
            } catch (Exception e) {
                resultMap.put(exportInfo, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        // When nothing was kept, the stream is left untouched, not even the opening or closing
        // block is written.
        if (filteredReports.isEmpty() == true) {
            return resultMap;
        }

        final _1COpersExporter opersExporter = new _1COpersExporter(helper, os);
        opersExporter.exportBeginAndHeaders(filteredHeaders);
        for (Map.Entry<OpersExportInfo, OperationsReport> entry : filteredReports.entrySet()) {
            final OpersExportInfo exportInfo = entry.getKey();
            OperationsReport report = entry.getValue();
            final Iterator topicIterator = report.getTopics();
            if (topicIterator.hasNext() == true) {
                opersExporter.exportTopics(exportInfo, topicIterator);
            }
        }
        opersExporter.exportEnd();
        return resultMap;
    }

    /**
     * Выгрузка операций в формате ИБанк2
     * 
     * @return карта результатов выгрузки по исходным данным
     */
    Map<OpersExportInfo, OpersExportResult> exportAsIBank2(List<OpersExportInfo> exportList, OutputStream os,
            IJeevesDao ibankDao, IJeevesDao clientDao, boolean exportEmpty) {

        // входные данные как ключи
        final Map<OpersExportInfo, OpersExportResult> resultMap = new HashMap<OpersExportInfo, OpersExportResult>(
                exportList.size());

        // A single IBank2 exporter writes every item into the same stream.
        final OfflineIBank2OpersExporterHelper helper = new OfflineIBank2OpersExporterHelper(ibankDao,
                clientDao);
        final IBank2OpersExporter ibank2Exporter = new IBank2OpersExporter(os);

        for (OpersExportInfo exportInfo : exportList) {
            try {
                OperationsReport report = helper.getOperationsReport(exportInfo, true);
                boolean noEmpty = report.getTopics().hasNext();

                OpersExportResult exportResult = new OpersExportResult((noEmpty ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION), null);
                // With exportEmpty, an empty report is still written and its key ids recorded, yet
                // its status stays NO_OPERATION.
                if (noEmpty == true || exportEmpty == true) {
                    exportResult.setKeyIds(ibank2Exporter.export(report));
                }
                resultMap.put(exportInfo, exportResult);
            } catch (Exception e) {
                resultMap.put(exportInfo, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        return resultMap;

    }

    /**
     * Выгрузка операций в формате XLSX
     * 
     * @return карта результатов выгрузки по исходным данным
     */
    Map<OpersExportInfo, OpersExportResult> exportAsXlsx(List<OpersExportInfo> exportList, String[] sheetNames,
            OutputStream os, IJeevesDao ibankDao, IJeevesDao clientDao) {

        // входные данные как ключи
        final Map<OpersExportInfo, OpersExportResult> resultMap = new HashMap<OpersExportInfo, OpersExportResult>(
                exportList.size());

        // For each item, the helper first adds bank, currency, client and statement kind to the
        // report header, then the report is rendered. The template is loaded per item, so a
        // missing template marks that item ERROR.
        final OfflineXlsxOpersExporterHelper helper = new OfflineXlsxOpersExporterHelper(ibankDao, clientDao);
        for (OpersExportInfo exportInfo : exportList) {
            try {
                OperationsReport report = helper.getOperationsReport(exportInfo, true);
                OpersExportResult result = new OpersExportResult((report.getTopics().hasNext() ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION), null);
                helper.addAdditionalInfo(report.getHeader(), exportInfo);
                ExportXls.exportOpers(report, getTemplateContent(ibankDao), os, sheetNames);
                resultMap.put(exportInfo, result);
            } catch (Exception e) {
                resultMap.put(exportInfo, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        return resultMap;
    }

    /**
     * Выгрузка операций в формате STF
     * 
     * @return карта результатов выгрузки по исходным данным
     */
    Map<OpersExportInfo, OpersExportResult> exportAsStf(List<OpersExportInfo> exportList, OutputStream os,
            IJeevesDao ibankDao, IJeevesDao clientDao) {

        // входные данные как ключи
        final OfflineStfOpersExporterHelper helper = new OfflineStfOpersExporterHelper(ibankDao, clientDao);
        // One STF exporter is shared across all items and writes into the same stream.
        final StfOpersExporter stfOpersExporter = new StfOpersExporter(os, helper);
        final Map<OpersExportInfo, OpersExportResult> resultMap = new HashMap<OpersExportInfo, OpersExportResult>(
                exportList.size());
        for (OpersExportInfo exportInfo : exportList) {
            try {
                final OperationsReport report = helper.getOperationsReport(exportInfo, true);
                resultMap.put(exportInfo, new OpersExportResult((report.getTopics().hasNext() ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION), null));
                stfOpersExporter.export(report, exportInfo);
            } catch (Exception e) {
                resultMap.put(exportInfo, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }
        return resultMap;
    }

    /**
     * Выбрать операцию по хэш-коду и экспортировать в формат ИБанк2
     */
    OpersExportResult exportSingleOperation(OpersExportInfo exportInfo, OutputStream os, IJeevesDao ibankDao,
            IJeevesDao clientDao) {
        // Unlike the list methods, a report with no topics becomes ERROR with a not-found message,
        // never NO_OPERATION. Key ids go into the result so the caller can attach certificates.
        final OfflineIBank2OpersExporterHelper helper = new OfflineIBank2OpersExporterHelper(ibankDao,
                clientDao);
        OpersExportResult exportResult;
        try {
            final OperationsReport report = helper.getOperationsReport(exportInfo, true);
            if (report.getTopics().hasNext() != true) {
                throw new RuntimeException("Операция с хэш-кодом '" + exportInfo.getOperationHash() + "' не найдена");
            }
            final IBank2OpersExporter opersExporter = new IBank2OpersExporter(os);
            Set<BigInteger> keyIds = opersExporter.export(report);
            exportResult = new OpersExportResult(ExportResultStatus.OK, null);
            exportResult.setKeyIds(keyIds);
        } catch (Exception e) {
            exportResult = new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage());
        }
        return exportResult;

    }

    /**
     * Handles a single item but returns a map, like the list methods. The account length is read
     * inside the try, so a bad property value marks the item ERROR.
     */
    Map<OpersExportInfo, OpersExportResult> exportAsMulticash(OpersExportInfo exportInfo, OutputStream os,
            IJeevesDao ibankDao, IJeevesDao clientDao) {
        final Map<OpersExportInfo, OpersExportResult> resultMap = new HashMap<OpersExportInfo, OpersExportResult>();
        final OfflineIBank2OpersExporterHelper helper = new OfflineIBank2OpersExporterHelper(ibankDao,
                clientDao);
        try {
            final OperationsReport report = helper.getOperationsReport(exportInfo, true);
            resultMap.put(exportInfo, new OpersExportResult((report.getTopics().hasNext() ? ExportResultStatus.OK
                    : ExportResultStatus.NO_OPERATION), null));
            final MultiCashOpersExporter mcOpersExporter = new MultiCashOpersExporter(os, getAccountLength(clientDao));
            mcOpersExporter.export(report);
        } catch (Exception e) {
            resultMap.put(exportInfo, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
        }
        return resultMap;

    }

    /**
     * Both a missing template schema and a missing "opers.xls" template give the same message; a
     * CountersException is wrapped as the cause.
     */
    private InputStream getTemplateContent(IJeevesDao ibankDao) throws SinkerException {
        try {
            if (ibankDao.existsSchema(XLSTemplate.class) != true) {
                throw new SinkerException(4, Messages.get("XLSTemplateNotFound"));
            }
            final XLSTemplate template = ibankDao.loadXlsTemplate("opers.xls", "Thoth");
            if (template == null) {
                throw new SinkerException(4, Messages.get("XLSTemplateNotFound"));
            }
            return new ByteArrayInputStream(template.content);
        } catch (CountersException e) {
            throw new SinkerException(4, Messages.get("XLSTemplateNotFound"), e);
        }
    }

    /**
     * An absent property gives 20 and "18" gives 18. A non-numeric value makes parseInt throw
     * NumberFormatException, which this catch does not handle.
     */
    private int getAccountLength(IJeevesDao clientDao) throws SinkerException {
        try {
            String accLength = clientDao.getClientProperty("statement.multicash.export.account_length");
            return Optional.ofNullable(accLength).map(Integer::parseInt).orElse(Integer.valueOf(20));
        } catch (CountersException e) {
            throw new SinkerException(4, Messages.get("MachineExportOperationError"));
        }
    }
}
