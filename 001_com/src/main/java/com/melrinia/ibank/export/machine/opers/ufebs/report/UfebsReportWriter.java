/*
 * Renders the accumulated account data as a fixed-width plain-text report and stores it as one
 * entry in a ZIP stream owned by the caller. writeReport builds the entry name from a prefix, the
 * report date and the build time. createReport then lays out the header, the period totals, the
 * cash orders grouped by account and the grand order sum. Right-aligned figures come from
 * makeLineWithIndent, which pads with offset so each value ends at column LINE_SIZE. The text uses
 * CRLF line ends and is encoded as Cp1251.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.report;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UfebsReportWriter {

    private static final String REPORT_HEADER_LINE_1 = "                ОТЧЕТ О СОСТОЯНИИ СЧЕТОВ"; //$NON-NLS-1$
    private static final String REPORT_HEADER_LINE_2 = "                за операционный день  {0}"; //$NON-NLS-1$
    private static final String REPORT_HEADER_LINE_3 = "Общее количество счетов:                        {0}"; //$NON-NLS-1$
    private static final String REPORT_SEPARATOR = "_______________________________________________________________________________"; //$NON-NLS-1$
    private static final String REPORT_DOUBLE_NEW_LINE = "\r\n\r\n"; //$NON-NLS-1$

    private static final String REPORT_OUT_BALANCE = "                Исходящие остатки: "; //$NON-NLS-1$
    private static final String REPORT_IN_BALANCE = "                Входящие остатки: "; //$NON-NLS-1$
    private static final String REPORT_DEBET = "                Обороты/дб: "; //$NON-NLS-1$
    private static final String REPORT_CREDIT = "                Обороты/кр: "; //$NON-NLS-1$

    private static final String REPORT_ORDERS_HEADER = "                        ОБЪЯВЛЕНИЯ НА ВЗНОС НАЛИЧКИ (ОРДЕРА)"; //$NON-NLS-1$
    private static final String REPORT_ACCOUNT = "Имеются ордера по счету: {0}"; //$NON-NLS-1$
    private static final String REPORT_ORDER_NUM = "     Номер ордера : {0}"; //$NON-NLS-1$
    private static final String REPORT_ORDER_AMOUNT = " Общая сумма ордера : {0}"; //$NON-NLS-1$
    private static final String REPORT_ORDER_SUM = "     ОБЩАЯ СУММА ВСЕХ ОРДЕРОВ : "; //$NON-NLS-1$
    private static final String REPORT_OPERS_COUNT = "{0} шт"; //$NON-NLS-1$

    /**
     * Yields prefix_ddMMyy_HHmm_REPORT.txt from the report date and build time, so two reports
     * with the same prefix, date and build minute get the same name.
     */
    private static final String REPORT_FILE_PATTERN_NAME = "{0}_{1,date,ddMMyy}_{2,date,HHmm}_REPORT.txt"; //$NON-NLS-1$

    /**
     * Column at which right-aligned values end.
     */
    private static final int LINE_SIZE = 65;

    /**
     * Entries are opened and closed here, but this class never finishes or closes the stream
     * itself.
     */
    private final ZipOutputStream zipOutputStream;

    public UfebsReportWriter(ZipOutputStream zipOutputStream) {
        this.zipOutputStream = zipOutputStream;
    }

    /**
     * Формирует и записывает в архив отчет по всем счетам.
     *
     * @param fileNamePrefix Общий префикс к названию в архиве. Должен быть уникальным во избежании конфликтов с именами других файлов, добавляющихся в тот же самый архив.
     * @param report Данные, на основании которых делается отчет.
     */
    public void writeReport(String fileNamePrefix, UfebsReportAccountDataHolder report)  throws IOException {
        // A null report writes nothing, not even an empty entry.
        if (report == null) {
            return;
        }
        String reportName =  MessageFormat.format(REPORT_FILE_PATTERN_NAME,
                fileNamePrefix,
                report.getReportDate(),
                report.getReportBuildTime());

        // A name already used in this archive makes putNextEntry throw ZipException.
        zipOutputStream.putNextEntry(new ZipEntry(reportName));
        // The whole report is built in memory and written in a single call before the entry is
        // closed.
        zipOutputStream.write(createReport(report).getBytes("Cp1251")); //$NON-NLS-1$
        zipOutputStream.closeEntry();
    }


    private String createReport(UfebsReportAccountDataHolder report) {
        // The default-locale number format is adjusted to group thousands with a space and to
        // always show at least two decimals; the decimal separator stays the locale's own.
        DecimalFormat nf = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols decFormat = nf.getDecimalFormatSymbols();
        decFormat.setGroupingSeparator(' ');
        nf.setDecimalFormatSymbols(decFormat);
        nf.setMinimumFractionDigits(2);


        StringBuilder sb = new StringBuilder();
        sb.append(REPORT_HEADER_LINE_1).append("\r\n");
        // The heading date is yyyy-MM-dd, while the file name uses ddMMyy.
        sb.append(MessageFormat.format(REPORT_HEADER_LINE_2,
                new SimpleDateFormat("yyyy-MM-dd").format(report.reportDate)))
                .append(REPORT_DOUBLE_NEW_LINE);
        sb.append(MessageFormat.format(REPORT_HEADER_LINE_3,
                report.totalAccounts))
                .append("\r\n");
        sb.append(REPORT_SEPARATOR).append("\r\n");

        // REPORT_OUT_BALANCE is 35 characters, so an 8-character formatted total gets 22 spaces
        // and ends exactly at column 65.
        sb.append(makeLineWithIndent(REPORT_OUT_BALANCE,
                nf.format(report.totalOutBalance))).append(REPORT_DOUBLE_NEW_LINE);
        sb.append(makeLineWithIndent(REPORT_IN_BALANCE,
                nf.format(report.totalInBalance))).append(REPORT_DOUBLE_NEW_LINE);
        sb.append(makeLineWithIndent(REPORT_DEBET,
                nf.format(report.totalDebetValue))).append(REPORT_DOUBLE_NEW_LINE);
        sb.append(makeLineWithIndent(REPORT_CREDIT,
                nf.format(report.totalCreditValue))).append("\r\n");

        sb.append(REPORT_SEPARATOR).append(REPORT_DOUBLE_NEW_LINE);

        sb.append(REPORT_ORDERS_HEADER).append(REPORT_DOUBLE_NEW_LINE);

        // Accounts come out in TreeMap key order, and each order list comes out in the order it
        // was pushed.
        for (String account : report.operationsToAccounts.keySet()) {
            sb.append(MessageFormat.format(REPORT_ACCOUNT, account)).append(REPORT_DOUBLE_NEW_LINE);
            for (UfebsReportAccountDataHolder.SimpleOperationInfo opInfo : report.operationsToAccounts.get(account)) {
                // Both parts of an order line are formatted first, so the amount is right-aligned
                // after the order-number text.
                sb.append(makeLineWithIndent(
                        MessageFormat.format(REPORT_ORDER_NUM, opInfo.orderNumber),
                        MessageFormat.format(REPORT_ORDER_AMOUNT, nf.format(opInfo.orderSum))
                )).append(REPORT_DOUBLE_NEW_LINE);
            }
        }
        String orderSum = nf.format(report.totalOrderSum);
        sb.append("\r\n").append(makeLineWithIndent(
                REPORT_ORDER_SUM, orderSum)
        ).append("\r\n");

        sb.append(REPORT_SEPARATOR).append("\r\n");
        String opersCount = MessageFormat.format(REPORT_OPERS_COUNT, report.opersCount);
        // The count line starts where the wider of the count and the grand sum starts: a
        // 9-character sum and "3 шт" (4 characters) give 56 spaces, which places the count under
        // the first character of the sum; the report ends without a trailing line break.
        sb.append(offset(LINE_SIZE - Math.max(opersCount.length(), orderSum.length()))).append(opersCount);
        return sb.toString();
    }


    private String makeLineWithIndent(String ordinaryString, String indentString) {
        // When the two parts together exceed LINE_SIZE, the padding size is negative, offset adds
        // no spaces, and the parts are joined directly.
        return ordinaryString + offset(LINE_SIZE - (ordinaryString.length() + indentString.length()))
                + indentString;
    }

    private String offset(int size) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(" "); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
