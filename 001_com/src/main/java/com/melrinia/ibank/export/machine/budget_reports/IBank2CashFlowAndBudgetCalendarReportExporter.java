/*
 * Writes a cash-flow and budget-calendar report as key=value lines in Cp1251, each ended by CRLF.
 * export emits the budget header first, then each account under ACCOUNTS.<n>, then each
 * budget-code row under BUDGET_CODES.<n>, both counted from zero in the order given. Money values
 * pass through formatDigit and filter dates through formatDate, both using formatters configured
 * once in the constructor.
 */
package com.melrinia.ibank.export.machine.budget_reports;

import com.melrinia.ibank.export.MachineExportUtils;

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

public class IBank2CashFlowAndBudgetCalendarReportExporter {
    private OutputStream outputStream;
    private DecimalFormat df;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    public IBank2CashFlowAndBudgetCalendarReportExporter(OutputStream outputStream) {
        this.outputStream = outputStream;

        // Uses exactly two decimals with a dot separator. Grouping is on, and the grouping
        // character comes from the default locale's symbols, so 1234.5 becomes 1,234.50 where the
        // locale groups with a comma.
        df = new DecimalFormat();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);
        df.setMinimumIntegerDigits(1);
        df.setGroupingUsed(true);
    }

    public void export(BudgetReportsExportFilter budgetReportsFilter, CashFlowAndBudgetCalendarReportData reportData) {
        try {
            Map<String, String> headerParams = reportData.getHeaderParams();
            writeKeyValue("BUDGET_NAME", headerParams.get("BUDGET_NAME"));
            writeKeyValue("PARENT_BUDGET_NAME", "");
            writeKeyValue("BEGIN_DATE", headerParams.get("BDATE"));
            writeKeyValue("END_DATE", headerParams.get("EDATE"));
            writeKeyValue("BUDGET_CODES_REF_NAME", headerParams.get("BUDGET_CODES_REF_NAME"));
            // A filter date, when set, is formatted as dd.MM.yyyy; otherwise the header's BDATE or
            // EDATE text is written unchanged.
            writeKeyValue("FILTER_BEGIN_DATE", formatDate(budgetReportsFilter.getFilterBeginDate(), headerParams.get("BDATE")));
            writeKeyValue("FILTER_END_DATE", formatDate(budgetReportsFilter.getFilterEndDate(), headerParams.get("EDATE")));
            writeKeyValue("IN_SALDO", formatDigit(headerParams.get("IN_SALDO")));
            writeKeyValue("OUT_SALDO", formatDigit(headerParams.get("OUT_SALDO")));

            List<CashFlowAndBudgetCalendarReportData.Account> accounts = reportData.getAccounts();
            for (int i = 0; i < accounts.size(); i++) {
                CashFlowAndBudgetCalendarReportData.Account account = accounts.get(i);
                String prefix = "ACCOUNTS." + i;
                writeKeyValue(prefix + ".CLIENT_NAME", account.getClientName());
                writeKeyValue(prefix + ".BANK_BIC", account.getBankBic());
                writeKeyValue(prefix + ".BANK_NAME", account.getBankName());
                writeKeyValue(prefix + ".ACCOUNT", account.getAccountNumber());
            }

            // The index restarts at zero for budget codes, independent of the account index.
            // Consuming the iterator here leaves it exhausted.
            Iterator<Map<String, String>> codesIterator = reportData.getBudgetCodeIterator();
            int i = 0;
            while (codesIterator.hasNext()) {
                Map<String, String> code = codesIterator.next();
                String prefix = "BUDGET_CODES." + i;
                writeKeyValue(prefix + ".CODE", code.get("CODE"));
                writeKeyValue(prefix + ".SECTION", code.get("SECTION_NAME"));
                writeKeyValue(prefix + ".SECTION_TYPE", code.get("SECTION_TYPE"));
                writeKeyValue(prefix + ".PARENT_CODE", code.get("PARENT_CODE"));
                writeKeyValue(prefix + ".DESCRIPTION", code.get("DESCRIPTION"));
                writeKeyValue(prefix + ".SUM_LIMIT", formatDigit(code.get("SUM_LIMIT")));
                writeKeyValue(prefix + ".SUM_FACT", formatDigit(code.get("SUM_FACT")));
                writeKeyValue(prefix + ".SUM_DEVIATION", formatDigit(code.get("SUM_DEVIATION")));
                i++;
            }
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при экспорте отчета по движению денежных средств", e);
        }
    }

    private String formatDigit(String val) {
        // val must be a decimal string; null makes the constructor throw. Rounding uses
        // DecimalFormat's default HALF_EVEN, so 0.125 becomes 0.12 and 0.135 becomes 0.14.
        BigDecimal dVal = new BigDecimal(val);
        return df.format(dVal);
    }

    private String formatDate(Date date, String defaultVal) {
        if (date == null) {
            return defaultVal;
        }
        return sdf.format(date);
    }

    private void writeKeyValue(String key, String value) throws IOException {
        // Key and value are joined by '=' with no spaces, e.g. BUDGET_CODES.0.CODE=101.
        outputStream.write((key + "=" + MachineExportUtils.trimToEmpty(value)).getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }
}
