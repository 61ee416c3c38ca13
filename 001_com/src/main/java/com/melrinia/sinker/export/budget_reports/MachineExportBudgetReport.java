/*
 * Handles a machine request to export the report for a whole budget as CSV. invoke fills a
 * BudgetReportsExportFilter from BUDGET_ID, INCLUDE_NON_BUDGET and the section id strings in
 * request.data. It has BudgetReportsExportEngine write CSV into the single ZIP entry named by
 * FILE_NAME in a temporary export file, registers the file with Handler under a new process id,
 * and returns that id.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Отчет по бюджету
 */
public class MachineExportBudgetReport implements RequestHandler {
    @SuppressWarnings("unchecked")
    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;

        // Клиентское соединение с БД
        IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");

        // Версионное соединение с БД
        IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");

        // движок документов бюджета
        BudgetReportsExportEngine engine = new BudgetReportsExportEngine(clientDao, ibankDao);

        // Задаем фильтр для формирования отчета
        BudgetReportsExportFilter filter = new BudgetReportsExportFilter();

        String processId;
        try {
            // Создаем временный файл выгрузки
            File tmpXlsFile = ExportUtils.createTempExportFile();

            processId = String.valueOf(Handler.getNextProcessId());

            // Генерируем ZIP-файл с CSV-выгрузкой
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(tmpXlsFile), StandardCharsets.UTF_8)) {
                filter.setBudgetId(Long.parseLong(param.getProperty("BUDGET_ID")));
                List<String> stringSectionIds = (List<String>) request.data;
                // Sized to the input; ["3","7"] becomes [3, 7], and a non-numeric entry aborts the
                // export through the catch below.
                List<Long> sectionIds = new ArrayList<>(stringSectionIds.size());
                for (String stringSectionId : stringSectionIds) {
                    sectionIds.add(Long.parseLong(stringSectionId));
                }

                filter.setSectionIds(sectionIds);
                // Boolean.parseBoolean gives true only for "true" in any letter case; "1", any
                // other text and null all give false.
                filter.setIncludeNonBudget(Boolean.parseBoolean(param.getProperty("INCLUDE_NON_BUDGET")));

                final ZipEntry entry = new ZipEntry(param.getProperty("FILE_NAME"));
                zipOutputStream.putNextEntry(entry);
                engine.exportBudgetReportAsCsv(filter, zipOutputStream);
                zipOutputStream.closeEntry();

                // Registers the temp file path under the process id that the response returns.
                Handler.addExportFile(processId, tmpXlsFile.getPath());
            }
        } catch (Exception exc) {
            // Rethrown as code 4 with the MachineExportBudgetReportsError message; the original
            // exception is not kept.
            throw new SinkerException(4, Messages.get("MachineExportBudgetReportsError"));
        }
        return new Response(request.uid, processId, "object");
    }

    @Override
    public boolean isReadOnly() {
        // true: the export does not change stored data.
        return true;
    }
}
