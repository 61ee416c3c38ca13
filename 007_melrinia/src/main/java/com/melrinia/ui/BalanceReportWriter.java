/*
 * Builds a fixed-width plain-text account balance report from a CashDeclarationReport and writes
 * it as one entry in a caller-supplied zip stream. writeReport names the entry and encodes the
 * text. buildReportText lays out the header, four balance lines, the orders listed under each
 * account, a grand total and an operation count. padLine and spaces right-align values to a
 * 65-character column.
 */
package com.melrinia.ui;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BalanceReportWriter {
    private static final String TITLE_HEADER = "                ОТЧЕТ О СОСТОЯНИИ СЧЕТОВ";
    private static final String DAY_LINE = "                за операционный день  {0}";
    private static final String ACCOUNT_COUNT_LINE = "Общее количество счетов:                        {0}";
    private static final String SEPARATOR = "_______________________________________________________________________________";
    private static final String NEWLINES = "\r\n\r\n";

    private static final String INCOMING_BALANCE_LABEL = "                Исходящие остатки: ";
    private static final String OUTGOING_BALANCE_LABEL = "                Входящие остатки: ";
    private static final String DEBIT_TURNOVER_LABEL = "                Обороты/дб: ";
    private static final String CREDIT_TURNOVER_LABEL = "                Обороты/кр: ";
    private static final String ORDERS_HEADER = "                        ОБЪЯВЛЕНИЯ НА ВЗНОС НАЛИЧКИ (ОРДЕРА)";
    private static final String ACCOUNT_ORDERS_LABEL = "Имеются ордера по счету: {0}";
    private static final String ORDER_NUMBER_LABEL = "     Номер ордера : {0}";
    private static final String ORDER_TOTAL_LABEL = " Общая сумма ордера : {0}";
    private static final String GRAND_TOTAL_LABEL = "     ОБЩАЯ СУММА ВСЕХ ОРДЕРОВ : ";
    private static final String COUNT_FORMAT = "{0} шт";
    private static final String FILE_NAME_PATTERN = "{0}_{1,date,ddMMyy}_{2,date,HHmm}_REPORT.txt";
    /**
     * Column at which padded values end; padLine and the final count line both measure against it.
     */
    private static final int LINE_WIDTH = 65;
    /**
     * Owned by the caller; this class opens and closes entries but never closes the stream.
     */
    private final ZipOutputStream zipOut;

    public BalanceReportWriter(ZipOutputStream zipOut) {
        this.zipOut = zipOut;
    }

    public void writeReport(String prefix, CashDeclarationReport report) throws IOException {
        // A null report produces no zip entry at all.
        if (report == null) return;
        // Arguments fill the prefix, the bank date as day, month and two-digit year, and the
        // report time as hours and minutes, so a prefix "A" gives a name of the form
        // A_ddMMyy_HHmm_REPORT.txt.
        String name = MessageFormat.format(FILE_NAME_PATTERN, prefix, report.getBankDate(), report.getReportDate());
        zipOut.putNextEntry(new ZipEntry(name));
        // Cp1251 is needed because the labels are Cyrillic; if the charset is unavailable,
        // getBytes throws an UnsupportedEncodingException, which is an IOException, after the
        // entry has been opened.
        zipOut.write(buildReportText(report).getBytes("Cp1251"));
        zipOut.closeEntry();
    }

    private String buildReportText(CashDeclarationReport report) {
        // Uses the default locale's format, cast to DecimalFormat. Its grouping separator is
        // replaced with a space and at least two decimals are forced, so 1234.5 prints as "1 234"
        // followed by the locale's decimal separator and "50".
        DecimalFormat decFormat = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbol = decFormat.getDecimalFormatSymbols();
        symbol.setGroupingSeparator(' ');
        decFormat.setDecimalFormatSymbols(symbol);
        decFormat.setMinimumFractionDigits(2);

        StringBuilder buf = new StringBuilder();
        buf.append(TITLE_HEADER).append("\r\n");
        buf.append(MessageFormat.format(DAY_LINE, new SimpleDateFormat("yyyy-MM-dd").format(report.bankDate))).append(NEWLINES);
        buf.append(MessageFormat.format(ACCOUNT_COUNT_LINE, report.period)).append("\r\n");
        buf.append(SEPARATOR).append("\r\n");
        buf.append(padLine(INCOMING_BALANCE_LABEL, decFormat.format(report.outputBalance))).append(NEWLINES);
        buf.append(padLine(OUTGOING_BALANCE_LABEL, decFormat.format(report.inputBalance))).append(NEWLINES);
        buf.append(padLine(DEBIT_TURNOVER_LABEL, decFormat.format(report.debitTotal))).append(NEWLINES);
        buf.append(padLine(CREDIT_TURNOVER_LABEL, decFormat.format(report.creditTotal))).append("\r\n");
        buf.append(SEPARATOR).append(NEWLINES);
        buf.append(ORDERS_HEADER).append(NEWLINES);

        // Accounts come out in the key order of the underlying map. Each account's orders are
        // listed directly beneath it.
        for (String acc : (Set<String>) report.declarationsByAccount.keySet()) {
            buf.append(MessageFormat.format(ACCOUNT_ORDERS_LABEL, acc)).append(NEWLINES);
            for (NamedValue nv : (List<NamedValue>) report.declarationsByAccount.get(acc)) {
                buf.append(
                        padLine(
                                MessageFormat.format(ORDER_NUMBER_LABEL, nv.name),
                                MessageFormat.format(ORDER_TOTAL_LABEL, decFormat.format(nv.amount))
                        )
                ).append(NEWLINES);
            }
        }
        String total = decFormat.format(report.cashAmountTotal);
        buf.append("\r\n").append(padLine(GRAND_TOTAL_LABEL, total)).append("\r\n");
        buf.append(SEPARATOR).append("\r\n");
        String count = MessageFormat.format(COUNT_FORMAT, report.operationCount);
        // Starts the count where the grand total starts. For a total "1 234,00" (8 chars) and a
        // count "5 шт" (4 chars), 57 spaces are written, so the count sits under the total's first
        // digit. A longer count instead ends at column 65.
        buf.append(spaces(LINE_WIDTH - Math.max(count.length(), total.length()))).append(count);
        return buf.toString();
    }

    /**
     * Fills the gap so str2 ends at LINE_WIDTH. For lengths 20 and 10 it inserts 35 spaces. If the
     * two strings together exceed 65 characters, the count is negative and they are joined with no
     * gap.
     */
    private String padLine(String str1, String str2) {
        return str1 + spaces(LINE_WIDTH - (str1.length() + str2.length())) + str2;
    }

    private String spaces(int num) {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < num; i++)
            buf.append(" ");
        return buf.toString();
    }
}
