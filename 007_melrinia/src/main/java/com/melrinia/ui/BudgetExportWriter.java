package com.melrinia.ui;

import com.melrinia.ibank.export.machine.budget_reports.CashFlowAndBudgetCalendarReportData;

import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;

import com.melrinia.ibank.export.ExportTextUtils;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Класс для экспорта отчета по движению средств
 */
public class BudgetExportWriter {
    /**
     * Поток вывода, в который осуществляется выгрзка
     */
    private OutputStream output;
    /**
     * Форматировщик для денежных сумм
     */
    private DecimalFormat numberFormat;
    /**
     * Форматировщик дат
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Конструктор
     * @param output Поток вывода, в который осуществляется выгрзка
     */
    public BudgetExportWriter(OutputStream output) {
        // The stream is written to but never closed or flushed here, so that is left to the
        // caller.
        this.output = output; 
        
        numberFormat = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        // The decimal point is always '.', with exactly two fraction digits. The grouping
        // separator still comes from the default locale, so 1234.5 becomes "1,234.50" in an
        // English locale.
        symbols.setDecimalSeparator('.');
        numberFormat.setDecimalFormatSymbols(symbols);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumIntegerDigits(1);
        numberFormat.setGroupingUsed(true);
    }

    /**
     * Выгрузка данны по бюджету
     * @param request Заявка, по которой формировался отчет
     * @param reportModel Весь список данных по бюджету 
     */
    public void writeReport(BudgetReportsExportFilter request, CashFlowAndBudgetCalendarReportData reportModel) {
        try {
            Map info = reportModel.getHeaderParams();
            // Output is key=value lines in a fixed order. PARENT_BUDGET_NAME is always written
            // empty.
            writeLine("BUDGET_NAME", (String) info.get("BUDGET_NAME"));
            writeLine("PARENT_BUDGET_NAME", "");
            writeLine("BEGIN_DATE", (String) info.get("BDATE"));
            writeLine("END_DATE", (String) info.get("EDATE"));
            writeLine("BUDGET_CODES_REF_NAME", (String) info.get("BUDGET_CODES_REF_NAME"));
            
            // Dates from the request take priority. The header's BDATE and EDATE are used only
            // when a request date is null.
            writeLine("FILTER_BEGIN_DATE", formatDate(request.getFilterBeginDate(), (String) info.get("BDATE")));
            writeLine("FILTER_END_DATE", formatDate(request.getFilterEndDate(), (String) info.get("EDATE")));
            
            // formatSum throws on null or non-numeric sums, which aborts the export. Lines written
            // before that remain in the stream.
            writeLine("IN_SALDO", formatSum((String) info.get("IN_SALDO")));
            writeLine("OUT_SALDO", formatSum((String) info.get("OUT_SALDO")));
            
            List accounts = reportModel.getAccounts();
            for (int i = 0; i < accounts.size(); ++i) {
                CashFlowAndBudgetCalendarReportData.Account columnInfo = (CashFlowAndBudgetCalendarReportData.Account) accounts.get(i);
                // Indexes are zero-based, so keys look like ACCOUNTS.0.ACCOUNT.
                String prefix = "ACCOUNTS." + i;
                writeLine(prefix + ".CLIENT_NAME", columnInfo.getClientName());
                writeLine(prefix + ".BANK_BIC", columnInfo.getBankBic());
                writeLine(prefix + ".BANK_NAME", columnInfo.getBankName());
                writeLine(prefix + ".ACCOUNT", columnInfo.getAccountNumber());
            }
            
            Iterator it = reportModel.getBudgetCodeIterator();
            int i = 0;
            while (it.hasNext()) {
                Map row = (Map) it.next();
                String prefix = "BUDGET_CODES." + i;
                writeLine(prefix + ".CODE", (String) row.get("CODE"));
                writeLine(prefix + ".SECTION", (String) row.get("SECTION_NAME"));
                writeLine(prefix + ".SECTION_TYPE", (String) row.get("SECTION_TYPE"));
                writeLine(prefix + ".PARENT_CODE", (String) row.get("PARENT_CODE"));
                writeLine(prefix + ".DESCRIPTION", (String) row.get("DESCRIPTION"));
                writeLine(prefix + ".SUM_LIMIT", formatSum((String) row.get("SUM_LIMIT")));
                writeLine(prefix + ".SUM_FACT", formatSum((String) row.get("SUM_FACT")));
                writeLine(prefix + ".SUM_DEVIATION", formatSum((String) row.get("SUM_DEVIATION")));
                ++i;
            }
        } catch (Exception e) {
            // Every failure, including I/O errors, surfaces as a RuntimeException with the cause
            // kept.
            throw new RuntimeException("Ошибка при экспорте отчета по движению денежных средств", e);
        }
    }

    /**
     * Форматирование суммы для выгрузки
     * @param stringSum Строковое представление денежной суммы
     * @return Отформатированная денежная сумма
     */
    private String formatSum(String stringSum) {
        BigDecimal bigDecimal = new BigDecimal(stringSum);
        return numberFormat.format(bigDecimal);
    }

    /**
     * Форматирование даты для выгрузки
     * @param date Дата
     * @param defaultValue Значение по умолчанию при отсутствии даты
     * @return Строковое представление даты
     */
    private String formatDate(Date date, String defaultValue) {
        if (date == null) {
            return defaultValue;
        } else {
            return dateFormat.format(date);
        }
    }

    /**
     * Записать строку в поток вывода
     * @param key Код поля атрибутов
     * @param value Значение поля атрибутов
     * @throws IOException Ошибка записи в поток
     */
    private void writeLine(String key, String value) throws IOException {
        // Each line is encoded in Cp1251 and ends with CRLF.
        output.write((key + "=" + ExportTextUtils.trimToEmpty(value)).getBytes("Cp1251"));
        output.write("\r\n".getBytes("Cp1251"));
    }

}
