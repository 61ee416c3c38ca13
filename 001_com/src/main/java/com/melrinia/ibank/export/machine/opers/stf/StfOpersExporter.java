/*
 * Writes an operations report as labelled text in Cp1251 with CRLF line ends. The output is a REP
 * header with CLN organization data, then an ACC account block, then for each date group a DD
 * block of day totals and running balances followed by the BAT blocks of that group's operations.
 * Organization and account data come from StfOpersExporterHelper; everything else comes from the
 * report header and topics. Operations are grouped by consecutive equal OD values, so each date
 * appears only once only when the topics arrive ordered by OD.
 */
package com.melrinia.ibank.export.machine.opers.stf;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

public class StfOpersExporter {

    private OutputStream outputStream;
    private StfOpersExporterHelper helper;

    public StfOpersExporter(OutputStream outputStream, StfOpersExporterHelper helper) {
        this.outputStream = outputStream;
        this.helper = helper;
    }

    /**
     * Выполняет экспорт выписки
     * @param report выписка для экспорта
     * @param exportInfo параметры экспорта
     */
    public void export(OperationsReport report, OpersExportInfo exportInfo) {

        // Any failure, including I/O errors or NumberFormatException from non-numeric amounts,
        // surfaces as one unchecked exception with the original as its cause. Output already
        // written stays in the stream.
        try {
            writeHeader(report.getHeader(), exportInfo);
            StfOpersExporterHelper.AccountInfo accountInfo = helper.getAccountInfo(exportInfo);
            writeAccount(report.getHeader(), accountInfo);
            writeOpers(report, accountInfo, exportInfo.getOrganizationId());
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при экспорте выписки", e);
        }
    }

    private void writeHeader(Map<String, String> statementHeader, OpersExportInfo exportInfo) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("REP : ");

        // A null BD or ED is appended as the text null, while TS is added only when present.
        builder.append(statementHeader.get("BD"));
        builder.append("-");
        builder.append(statementHeader.get("ED"));
        builder.append(":");

        if (statementHeader.get("TS") != null) {
            builder.append(statementHeader.get("TS"));
        }

        writeLine(builder.toString());
        writeLine("");
        writeLine(new StringBuilder(" CLN : ").append(exportInfo.getOrganizationId()).toString());
        writeLine(new StringBuilder(" CLN_UIN : ").append(helper.getOrganizationInn(exportInfo.getOrganizationId())).toString());
        writeLine(new StringBuilder(" CLN_NAME : ").append(MachineExportUtils.multiLineToSingleLine(helper.getOrganizationName(exportInfo.getOrganizationId()))).toString());    
        writeLine(" CLN_END");
        writeLine("");
    }

    /**
     * The lines are collected with CRLF ends and written in one call. writeLine adds one more
     * CRLF, which leaves a blank line after ACC_END, and a missing amount prints nothing after its
     * label.
     */
    private void writeAccount(Map<String, String> statementHeader, StfOpersExporterHelper.AccountInfo accountInfo) throws IOException {
        StringBuilder accountLine = new StringBuilder();
        appendLine(accountLine, "  ACC : ", statementHeader.get("AC"));
        appendLine(accountLine, "  ACC_NAME : ",  accountInfo.getComments());
        appendLine(accountLine, "  ACC_CCY : ", accountInfo.getCurrency());
        appendLine(accountLine, "  ACC_PREV_DATE : ", statementHeader.get("LOD"));
        appendLine(accountLine, "  ACC_CCY_IN :", formatNumber(statementHeader.get("IB")));
        appendLine(accountLine, "  ACC_RUR_IN :", formatNumber(statementHeader.get("IBN")));
        appendLine(accountLine, "  ACC_CCY_DB :", formatNumber(statementHeader.get("DV")));
        appendLine(accountLine, "  ACC_CCY_CR :", formatNumber(statementHeader.get("CV")));
        appendLine(accountLine, "  ACC_CCY_OUT :", formatNumber(statementHeader.get("OB")));
        appendLine(accountLine, "  ACC_RUR_OUT :", formatNumber(statementHeader.get("OBN")));
        accountLine.append("  ACC_END\r\n");
        writeLine(accountLine.toString());
    }

    /**
     * Writes one day summary from balances already computed by writeOpers; each amount is printed
     * as a plain decimal right-aligned in 21 characters.
     */
    private void writeDd(String od, BigDecimal CCY_IN, BigDecimal RUR_IN,  BigDecimal CCY_DB, BigDecimal CCY_CR, BigDecimal CCY_OUT, BigDecimal RUR_OUT) throws IOException {
        writeLine(new StringBuilder("   DD : ").append(od).toString());
        writeLine(new StringBuilder("      DD_CCY_IN :").append(formatNumber(CCY_IN.toPlainString())).toString());
        writeLine(new StringBuilder("      DD_RUR_IN :").append(formatNumber(RUR_IN.toPlainString())).toString());
        writeLine(new StringBuilder("      DD_CCY_DB :").append(formatNumber(CCY_DB.toPlainString())).toString());
        writeLine(new StringBuilder("      DD_CCY_CR :").append(formatNumber(CCY_CR.toPlainString())).toString());
        writeLine(new StringBuilder("      DD_CCY_OUT :").append(formatNumber(CCY_OUT.toPlainString())).toString());
        writeLine(new StringBuilder("      DD_RUR_OUT :").append(formatNumber(RUR_OUT.toPlainString())).toString());
        writeLine(new StringBuilder("   DD_END").toString());
        writeLine("");
    }


    /**
     * Keeps running balances that start from IB and IBN. Each debit lowers the outgoing balance
     * and each credit raises it, with the direction reversed when the account is loan or active.
     * For an ordinary account, IB 100.00 with a 30.00 debit on the first date and a 50.00 credit
     * on the second gives OUT 70.00 for the first day, then IN 70.00 and OUT 120.00 for the
     * second.
     */
    private void writeOpers(OperationsReport operations, StfOpersExporterHelper.AccountInfo accountInfo, long organizationId) throws IOException {
        BigDecimal CCY_IN = getNumber(operations.getHeader().get("IB"));
        BigDecimal RUR_IN = getNumber(operations.getHeader().get("IBN"));

        BigDecimal day_CCY_DB = getNumber("0.00");
        BigDecimal day_RUR_DB = getNumber("0.00");
        BigDecimal day_CCY_CR = getNumber("0.00");
        BigDecimal day_RUR_CR = getNumber("0.00");

        BigDecimal CCY_OUT = CCY_IN;
        BigDecimal RUR_OUT = RUR_IN;

        String currentDate = "";
        String currOd = "";
        // Seeds currentDate with the first operation's OD, so that operation does not close an
        // empty day.
        boolean dateStart = true;
        Iterator<Map<String, String>> itr = operations.getTopics();
        StringBuilder opers = new StringBuilder();
        while (itr.hasNext()) {
            Map<String, String> tags = itr.next();
            currOd = tags.get("OD");
            if (dateStart) {
                currentDate = currOd;
                dateStart = false;
            }

            // Проверить, не пора ли закрыть старый день и открыть новый
            if (!currentDate.equals(currOd)) {
                // Operations wait in opers until their date changes, because the DD block with the
                // day's totals must precede them. Here the finished day's summary and its buffered
                // operations are written.
                writeDd(currentDate, CCY_IN, RUR_IN, day_CCY_DB, day_CCY_CR, CCY_OUT, RUR_OUT);
                currentDate = currOd;
                writeLine(opers.toString());
                opers = new StringBuilder("");
                // Сбросить итоги дня
                day_CCY_DB = getNumber("0.00");
                day_RUR_DB = getNumber("0.00");
                day_CCY_CR = getNumber("0.00");
                day_RUR_CR = getNumber("0.00");
                // Отныне это новые входящие
                CCY_IN = CCY_OUT;
                RUR_IN = RUR_OUT;
            }

            appendLine(opers, "    BAT : ", tags.get("OPERID"));
            appendLine(opers, "       BAT_REM : ", MachineExportUtils.multiLineToSingleLine(tags.get("NP")));
            // When UBB is blank, the account's bankBillCorr is used; otherwise UBA is used.
            appendLine(opers, "       BAT_CORR_ACC : ", MachineExportUtils.isBlank(tags.get("UBB")) ? accountInfo.getBankBillCorr() : tags.get("UBA"));
            // A blank C marks a debit whose amount is D; otherwise the operation is a credit of C.
            // RP gives the second amount in both cases, and blank amounts count as zero.
            boolean isDebit = MachineExportUtils.isBlank(tags.get("C")); // Это расходная операция?
            boolean useIngoingAmounts = accountInfo.isLoan() || accountInfo.isActive();
            if (isDebit) {
                appendLine(opers, "       BAT_CCY_DB :", formatNumber(getNumber(tags.get("D")).toPlainString()));
                appendLine(opers, "       BAT_RUR_DB :", formatNumber(getNumber(tags.get("RP")).toPlainString()));
                appendLine(opers, "       BAT_CCY_CR :", formatNumber("0.00"));
                appendLine(opers, "       BAT_RUR_CR :", formatNumber("0.00"));
                day_CCY_DB = day_CCY_DB.add(getNumber(tags.get("D")));
                day_RUR_DB = day_RUR_DB.add(getNumber(tags.get("RP")));
                if (useIngoingAmounts) {
                    CCY_OUT = CCY_OUT.add(getNumber(tags.get("D")));
                    RUR_OUT = RUR_OUT.add(getNumber(tags.get("RP")));
                } else {
                    CCY_OUT = CCY_OUT.subtract(getNumber(tags.get("D")));
                    RUR_OUT = RUR_OUT.subtract(getNumber(tags.get("RP")));
                }
            } else {
                appendLine(opers, "       BAT_CCY_DB :", formatNumber("0.00"));
                appendLine(opers, "       BAT_RUR_DB :", formatNumber("0.00"));
                appendLine(opers, "       BAT_CCY_CR :", formatNumber(getNumber(tags.get("C")).toPlainString()));
                appendLine(opers, "       BAT_RUR_CR :", formatNumber(getNumber(tags.get("RP")).toPlainString()));
                day_CCY_CR = day_CCY_CR.add(getNumber(tags.get("C")));
                day_RUR_CR = day_RUR_CR.add(getNumber(tags.get("RP")));
                if (useIngoingAmounts) {
                    CCY_OUT = CCY_OUT.subtract(getNumber(tags.get("C")));
                    RUR_OUT = RUR_OUT.subtract(getNumber(tags.get("RP")));
                } else {
                    CCY_OUT = CCY_OUT.add(getNumber(tags.get("C")));
                    RUR_OUT = RUR_OUT.add(getNumber(tags.get("RP")));

                }
            }
            appendLine(opers, "       DOC_NO : ", tags.get("ND"));
            appendLine(opers, "       DOC_DATE : ", tags.get("DD"));
            appendLine(opers, "       DOC_CCY : ", tags.get("DC"));
            appendLine(opers, "       DOC_CLN_ACC : ", tags.get("UA"));
            appendLine(opers, "       DOC_AMT :", formatNumber(tags.get("DS")));
            appendLine(opers, "       DOC_REM : ", MachineExportUtils.multiLineToSingleLine(tags.get("NP")));
            appendLine(opers, "       DOC_BBIC : ", tags.get("CBB")); // БИК банка контрагента
            appendLine(opers, "       DOC_BNAME : ", MachineExportUtils.multiLineToSingleLine(tags.get("CBN")));  // Наименование банка контрагента
            appendLine(opers, "       DOC_BACC : ", tags.get("CBA")); // Кор. счет банка контрагента
            appendLine(opers, "       DOC_CUIN : ", tags.get("CI")); // ИНН контрагента
            appendLine(opers, "       DOC_CNAME : ", MachineExportUtils.multiLineToSingleLine(tags.get("CN"))); // Наименование контрагента
            appendLine(opers, "       DOC_CACC : ", tags.get("CA")); // Счет контрагента
            String kpp = tags.get("UKPP");
            // A blank UKPP falls back to the organization KPP from the helper, which is queried
            // once for each such operation.
            appendLine(opers, "       DOC_CLNKPP : ", MachineExportUtils.isBlank(kpp) ? helper.getOrganizationKpp(organizationId) : kpp); // КПП организации
            appendLine(opers, "       DOC_CKPP : ", tags.get("CKPP")); // КПП контрагента
            appendLine(opers, "       DOC_UIN : ", tags.get("CODE")); // УИН (код)
            // Each BAT block ends with BAT_END and a blank line.
            opers.append("    BAT_END\r\n").append("\r\n");
        }
        String operations_str = opers.toString();
        // Flushes the last date group, whose date is held in currOd. With no topics, nothing is
        // written after the account block.
        if (!operations_str.isEmpty()){
            writeDd(currOd, CCY_IN, RUR_IN, day_CCY_DB, day_CCY_CR, CCY_OUT, RUR_OUT);
            writeLine(operations_str);
        }
    }

    /**
     * A null value leaves the label alone on its line instead of printing null.
     */
    private void appendLine(StringBuilder builder, String label, String value){
        builder.append(label).append(value != null ? value : "").append("\r\n");
    }

    private void writeLine(String line) throws IOException {
        // Characters that Cp1251 cannot encode are written as the charset's replacement byte; CRLF
        // follows each line.
        outputStream.write(line.getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }

    /**
     * Right-aligns to a width of 21, so 12.50 becomes 16 spaces followed by 12.50. Longer values
     * are not cut, and null gives an empty string.
     */
    private String formatNumber(String s) {
        if (s == null) {
            return "";
        }
        return String.format("%21s", s);
    }

    /**
     * Null or blank text counts as zero with scale 2; any other text must be a valid decimal, or
     * NumberFormatException is thrown.
     */
    private BigDecimal getNumber(String s) {
        if (MachineExportUtils.isBlank(s)) return new BigDecimal("0.00");
        return new BigDecimal(s);
    }

}
