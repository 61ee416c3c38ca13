/*
 * Handles a machine request to export the cash plan and budget calendar report for one budget.
 * invoke reads the two DAO connections and the filter properties from the request parameters,
 * packs them into a CashFlowAndCalendarExportRequest and passes it, with the REPORT_TYPE property,
 * to doExport. doExport converts the string ids to numbers in a BudgetReportsExportFilter. It has
 * BudgetReportsExportEngine write the report into the single entry of a ZIP in a temporary export
 * file, then registers that file with Handler under a new process id. The caller gets only that
 * process id back, which it uses to fetch the file.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.CashFlowAndCalendarExportRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Отчет по кассовому плану и бюджетному календарю по бюджету
 */
public class MachineExportBudgetCashFlowAndCalendarReports implements RequestHandler
{
    @Override
    public Response invoke(Request request) throws SinkerException
    {
        // The parameters carry the DAO objects under "$"-prefixed keys next to the plain string
        // properties read below.
        RequestParam param = request.param;

        // Клиентское соединение с БД
        IJeevesDao clientDao = (IJeevesDao) param.get("$client_dao");

        // Версионное соединение с БД
        IJeevesDao ibankDao = (IJeevesDao) param.get("$ibank_dao");

        CashFlowAndCalendarExportRequest exportRequest = new CashFlowAndCalendarExportRequest();
        exportRequest.setBeginDate(DateUtils.parseDate(param.getProperty("FILTER_BEGIN_DATE")));
        exportRequest.setEndDate(DateUtils.parseDate(param.getProperty("FILTER_END_DATE")));
        exportRequest.setBudgetId(param.getProperty("BUDGET_ID"));
        exportRequest.setFileName(param.getProperty("FILE_NAME"));
        exportRequest.setIncludeNonBudget(Boolean.parseBoolean(param.getProperty("INCLUDE_NON_BUDGET")));
        // Unchecked cast: request.data is expected to be a list of section id strings; they stay
        // strings here and are parsed to longs in doExport.
        exportRequest.setSectionIds((List<String>) request.data);
        MachineExportResponse response = doExport(
            clientDao,
            ibankDao,
            exportRequest,
            param.getProperty("REPORT_TYPE")
        );
        // The response value is the process id that the file was registered under in doExport, not
        // the file contents.
        return new Response(request.uid, response.getFileId(), "object");
    }

    /**
     * Генерирует ZIP-файл экспорта
     * с отчетами по кассовому плану и бюджетному календарю
     *
     * @param clientDao Клиентское соединение с БД
     * @param ibankDao Версионное соединение с БД
     * @param exportRequest Параметры экспорта
     * @param reportType Тип отчета
     *
     * @return Ответ с идентификатором файла экспорта
     */
    public MachineExportResponse doExport(
        IJeevesDao clientDao,
        IJeevesDao ibankDao,
        CashFlowAndCalendarExportRequest exportRequest,
        String reportType
    )
        throws SinkerException
    {
        // Every failure in this block, including the parse errors below, is rethrown as
        // SinkerException code 4 with the MachineExportBudgetReportsError message; the original
        // exception is not attached.
        try
        {
            // движок документов бюджета
            BudgetReportsExportEngine engine = new BudgetReportsExportEngine(clientDao, ibankDao);

            // Задаем фильтр для формирования отчета
            BudgetReportsExportFilter filter = new BudgetReportsExportFilter();

            // Создаем временный файл выгрузки
            File tmpXlsFile = ExportUtils.createTempExportFile();

            // The id is taken before writing so that the same value both registers the file and
            // goes back in the response.
            String processId = String.valueOf(Handler.getNextProcessId());

            // Генерируем ZIP-файл с выгрузкой
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(tmpXlsFile), StandardCharsets.UTF_8))
            {
                // A null or non-numeric BUDGET_ID makes parseLong throw, which the outer catch
                // turns into SinkerException.
                filter.setBudgetId(Long.parseLong(exportRequest.getBudgetId()));
                filter.setFilterBeginDate(exportRequest.getBeginDate());
                filter.setFilterEndDate(exportRequest.getEndDate());
                // Each section id string is parsed, so ["3","7"] becomes [3, 7]; a null list or
                // any non-numeric id fails the export.
                filter.setSectionIds(
                    exportRequest.getSectionIds().stream().map(Long::parseLong).collect(Collectors.toList())
                );
                filter.setIncludeNonBudget(exportRequest.isIncludeNonBudget());

                // The archive holds exactly one entry, named by the requested file name.
                final ZipEntry entry = new ZipEntry(exportRequest.getFileName());
                zipOutputStream.putNextEntry(entry);
                // The engine writes straight into the open entry; reportType is passed on
                // unchecked.
                engine.exportCashFlowAndBudgetCalendarAsIbank2(filter, zipOutputStream, reportType);
                zipOutputStream.closeEntry();

                // This runs before the try block closes the ZIP stream, so the archive is finished
                // only after the path is registered.
                Handler.addExportFile(processId, tmpXlsFile.getPath());
            }

            MachineExportResponse response = new MachineExportResponse();
            response.setFileId(processId);
            return response;
        }
        catch (Exception ex)
        {
            throw new SinkerException(
                4,
                Messages.get("MachineExportBudgetReportsError")
            );
        }
    }

    @Override
    public boolean isReadOnly() {
        // true: the export only reads budget data and writes a temporary file.
        return true;
    }
}
