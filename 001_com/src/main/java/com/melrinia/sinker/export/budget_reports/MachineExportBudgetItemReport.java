/*
 * Handles a machine request to export the budget item report as CSV. invoke builds a
 * BudgetReportsExportFilter from the request properties and from request.data, which here is a map
 * holding "accounts" and "bics" lists. It then has BudgetReportsExportEngine write CSV into the
 * single entry of a ZIP in a temporary export file, registers the file with Handler under a new
 * process id and returns that id. Any failure while building the filter or writing becomes
 * SinkerException code 4.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Отчет по бюджетной статье
 */
public class MachineExportBudgetItemReport implements RequestHandler {
    @SuppressWarnings("unchecked")
	@Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;

        // Клиентское соединение с БД
        IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");

        // Версионное соединение с БД
        IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");

        // Declared outside the try so the response can use it; the catch always throws, so it is
        // set whenever the return is reached.
        String processId;
        try {
            BudgetReportsExportEngine engine = new BudgetReportsExportEngine(clientDao, ibankDao);
            BudgetReportsExportFilter filter = new BudgetReportsExportFilter();

            // Создаем временный файл выгрузки
            File tmpXlsFile = ExportUtils.createTempExportFile();

            processId = String.valueOf(Handler.getNextProcessId());

            // Генерируем ZIP-файл с CSV-выгрузкой
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(tmpXlsFile), StandardCharsets.UTF_8)) {
                filter.setBudgetId(Long.parseLong(param.getProperty("BUDGET_ID")));
                filter.setBudgetCode(param.getProperty("BUDGET_CODE"));
                // Unchecked cast; a missing "accounts" or "bics" key yields null, which is passed
                // to the filter as is.
                Map<String, List<String>> data = (Map<String, List<String>>) request.data;
                filter.setAccounts(data.get("accounts"));
                filter.setBics(data.get("bics"));
                filter.setFilterBeginDate(DateUtils.parseDate(param.getProperty("FILTER_BEGIN_DATE")));
                filter.setFilterEndDate(DateUtils.parseDate(param.getProperty("FILTER_END_DATE")));
                // Only one section is accepted here: SECTION_ID "15" gives [15], while a null or
                // empty value leaves the list empty.
                List<Long> sectionIds = new ArrayList<>();
                String sectionId = param.getProperty("SECTION_ID");
                if (!StringUtils.isEmpty(sectionId)) {
                    sectionIds.add(Long.parseLong(sectionId));
                }
                filter.setSectionIds(sectionIds);
                // OPER_TYPE is passed through without checking.
                filter.setOperType(param.getProperty("OPER_TYPE"));

                final ZipEntry entry = new ZipEntry(param.getProperty("FILE_NAME"));
                zipOutputStream.putNextEntry(entry);
                // The engine writes the CSV into the open entry, whose name comes from FILE_NAME.
                engine.exportBudgetItemReportAsCsv(filter, zipOutputStream);
                zipOutputStream.closeEntry();

                // Maps the process id to the temp file path so the file can later be fetched by
                // the id returned below.
                Handler.addExportFile(processId, tmpXlsFile.getPath());
            }
        } catch (Exception exc) {
            // Parse errors, I/O errors and engine errors all surface as this one code and message;
            // the cause is dropped.
            throw new SinkerException(4, Messages.get("MachineExportBudgetReportsError"));
        }
        return new Response(request.uid, processId, "object");
    }

    @Override
    public boolean isReadOnly() {
        // true: the handler only reads data and writes a temporary file.
        return true;
    }
}
