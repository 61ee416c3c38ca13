/*
 * Writes a fixed-layout text statement to a byte stream, encoded as Cp1251 with CRLF line ends.
 * writeStatement writes three parts in order: a report header (period and client details), an
 * account block, and then the movements grouped by day. Client and account details come from
 * ClientDirectory, and the field values come from ExportData. In the day groups, consecutive rows
 * with the same OD date form one section. Each section starts with that day's totals, followed by
 * its batch entries. The closing balance of one day carries forward as the opening balance of the
 * next.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;

public class StatementWriter
{

    /**
     * The stream stays owned by the caller: this class writes to it but never flushes or closes
     * it.
     */
    public StatementWriter(OutputStream stream, ClientDirectory clientDirectory2)
    {
        os = stream;
        clientDirectory = clientDirectory2;
    }

    /**
     * Checked and unchecked failures, including number parsing errors in amounts, are rethrown as
     * one RuntimeException; output written before the failure stays in the stream.
     */
    public void writeStatement(ExportData data, OpersExportInfo request)
    {
        try
        {
            writeHeader(data.getFields(), request);
            ParamDescriptor account = clientDirectory.getAccount(request);
            writeAccount(data.getFields(), account);
            writeBatches(data, account, request.getOrganizationId());
        }
        catch(Exception e)
        {
            throw new RuntimeException("Ошибка при экспорте выписки", e);
        }
    }

    /**
     * For example, with BD "01.01", ED "31.01" and no TS, the first line is "REP : 01.01-31.01:".
     * A null BD or ED would print as the text "null".
     */
    private void writeHeader(Map fields, OpersExportInfo request)
        throws IOException
    {
        StringBuilder periodString = new StringBuilder();
        periodString.append("REP : ");
        periodString.append((String)fields.get("BD"));
        periodString.append("-");
        periodString.append((String)fields.get("ED"));
        periodString.append(":");
        // TS is optional; the trailing colon is written either way.
        if(fields.get("TS") != null)
            periodString.append((String)fields.get("TS"));
        writeLine(periodString.toString());

        writeLine("");

        writeLine(" CLN : " + request.getOrganizationId());
        writeLine(" CLN_UIN : " + clientDirectory.getClientUin(request.getOrganizationId()));
        writeLine(" CLN_NAME : " + com.melrinia.ibank.export.ExportTextUtils.removeLineBreaks(clientDirectory.getClientName(request.getOrganizationId())));
        writeLine(" CLN_END");

        writeLine("");
    }

    /**
     * The block is built in memory and written once; its own ACC_END CRLF plus writeLine's CRLF
     * leaves an empty line after it. The labels of amount lines have no space after the colon
     * because formatAmount pads values to 21 characters.
     */
    private void writeAccount(Map fields, ParamDescriptor account)
        throws IOException
    {
        StringBuilder accInfo = new StringBuilder();

        appendLine(accInfo, "  ACC : ", (String)fields.get("AC"));
        appendLine(accInfo, "  ACC_NAME : ", account.getValue());
        appendLine(accInfo, "  ACC_CCY : ", account.getName());

        appendLine(accInfo, "  ACC_PREV_DATE : ", (String)fields.get("LOD"));

        appendLine(accInfo, "  ACC_CCY_IN :", formatAmount((String)fields.get("IB")));
        appendLine(accInfo, "  ACC_RUR_IN :", formatAmount((String)fields.get("IBN")));
        appendLine(accInfo, "  ACC_CCY_DB :", formatAmount((String)fields.get("DV")));
        appendLine(accInfo, "  ACC_CCY_CR :", formatAmount((String)fields.get("CV")));
        appendLine(accInfo, "  ACC_CCY_OUT :", formatAmount((String)fields.get("OB")));
        appendLine(accInfo, "  ACC_RUR_OUT :", formatAmount((String)fields.get("OBN")));

        accInfo.append("  ACC_END").append("\r\n");
        writeLine(accInfo.toString());
    }

    /**
     * Prints the currency and ruble opening and closing balances, plus the currency debit and
     * credit turnovers, for one day.
     */
    private void writeDayTotals(String currDate, BigDecimal ccyIn, BigDecimal rurIn, BigDecimal ccyDB, BigDecimal ccyCR, BigDecimal ccyOut, BigDecimal rurOut)
        throws IOException
    {
        writeLine("   DD : " + currDate);
        writeLine("      DD_CCY_IN :" + formatAmount(ccyIn.toPlainString()));
        writeLine("      DD_RUR_IN :" + formatAmount(rurIn.toPlainString()));
        writeLine("      DD_CCY_DB :" + formatAmount(ccyDB.toPlainString()));
        writeLine("      DD_CCY_CR :" + formatAmount(ccyCR.toPlainString()));
        writeLine("      DD_CCY_OUT :" + formatAmount(ccyOut.toPlainString()));
        writeLine("      DD_RUR_OUT :" + formatAmount(rurOut.toPlainString()));
        writeLine("   DD_END");
        writeLine("");
    }

    private void writeBatches(ExportData data, ParamDescriptor account, long clientId)
        throws IOException
    {
        // Opening balances come from IB and IBN; a blank value counts as 0.00.
        BigDecimal ccyIn = parseAmount((String)data.getFields().get("IB"));
        BigDecimal rurIn = parseAmount((String)data.getFields().get("IBN"));

        BigDecimal ccyDB = parseAmount("0.00");
        BigDecimal rurDB = parseAmount("0.00");
        BigDecimal ccyCR = parseAmount("0.00");
        BigDecimal rurCR = parseAmount("0.00");

        // The closing balances start at the opening values and are moved by each row in turn.
        BigDecimal ccyOut = ccyIn;
        BigDecimal rurOut = rurIn;
        String prevDate = "";

        String currDate = "";
        boolean isFirstRec = true;

        StringBuilder batches = new StringBuilder();

        // Rows must arrive grouped by OD: if a date reappears after a different one, it starts a
        // second, separate section.
        for(Iterator iterator = data.getRows(); iterator.hasNext();)
        {
            Map row = (Map)iterator.next();
            currDate = (String)row.get("OD");
            // Seeding prevDate from the first row prevents a spurious day-total flush before any
            // batch exists.
            if(isFirstRec)
            {
                prevDate = currDate;
                isFirstRec = false;
            }

            // On a date change, the previous day's totals and its buffered batches are written,
            // turnovers reset, and the new day opens at the old day's close. For example, IB 100
            // and a day-one credit of 30 on a non-inverted account give a close of 130, which
            // becomes day two's opening.
            if(!prevDate.equals(currDate))
            {
                writeDayTotals(prevDate, ccyIn, rurIn, ccyDB, ccyCR, ccyOut, rurOut);
                prevDate = currDate;
                writeLine(batches.toString());
                batches = new StringBuilder("");
                ccyDB = parseAmount("0.00");
                rurDB = parseAmount("0.00");
                ccyCR = parseAmount("0.00");
                rurCR = parseAmount("0.00");
                ccyIn = ccyOut;
                rurIn = rurOut;
            }

            appendLine(batches, "    BAT : ", (String)row.get("OPERID"));
            appendLine(batches, "       BAT_REM : ", com.melrinia.ibank.export.ExportTextUtils.removeLineBreaks((String)row.get("NP")));
            // When UBB is blank, the correspondent account falls back to the account descriptor's
            // path; otherwise UBA is used.
            appendLine(batches, "       BAT_CORR_ACC : ", com.melrinia.ibank.export.ExportTextUtils.isBlank((String)row.get("UBB")) ? account.getPath() : (String)row.get("UBA"));

            // A row whose C field is blank goes into the debit columns using D; any other row goes
            // into the credit columns using C. RP is the ruble amount in both cases.
            boolean isCredit = com.melrinia.ibank.export.ExportTextUtils.isBlank((String)row.get("C"));
            // This flag flips the sign of movements. With a close of 100 and D = 40, an inverted
            // account ends at 140 and a normal one at 60; credits move the opposite way.
            boolean invertedBalance = account.isRequired() || account.isEnabled();

            if(isCredit)
            {
                // Parsing before printing turns a blank D into "0.00" and renders the number in
                // plain, non-exponent form.
                appendLine(batches, "       BAT_CCY_DB :", formatAmount(parseAmount((String)row.get("D")).toPlainString()));
                appendLine(batches, "       BAT_RUR_DB :", formatAmount(parseAmount((String)row.get("RP")).toPlainString()));
                appendLine(batches, "       BAT_CCY_CR :", formatAmount("0.00"));
                appendLine(batches, "       BAT_RUR_CR :", formatAmount("0.00"));

                ccyDB = ccyDB.add(parseAmount((String)row.get("D")));
                rurDB = rurDB.add(parseAmount((String)row.get("RP")));

                if(invertedBalance)
                {
                    ccyOut = ccyOut.add(parseAmount((String)row.get("D")));
                    rurOut = rurOut.add(parseAmount((String)row.get("RP")));
                } else
                {
                    ccyOut = ccyOut.subtract(parseAmount((String)row.get("D")));
                    rurOut = rurOut.subtract(parseAmount((String)row.get("RP")));
                }
            } else
            {
                appendLine(batches, "       BAT_CCY_DB :", formatAmount("0.00"));
                appendLine(batches, "       BAT_RUR_DB :", formatAmount("0.00"));
                appendLine(batches, "       BAT_CCY_CR :", formatAmount(parseAmount((String)row.get("C")).toPlainString()));
                appendLine(batches, "       BAT_RUR_CR :", formatAmount(parseAmount((String)row.get("RP")).toPlainString()));

                ccyCR = ccyCR.add(parseAmount((String)row.get("C")));
                rurCR = rurCR.add(parseAmount((String)row.get("RP")));

                if(invertedBalance)
                {
                    ccyOut = ccyOut.subtract(parseAmount((String)row.get("C")));
                    rurOut = rurOut.subtract(parseAmount((String)row.get("RP")));
                } else
                {
                    ccyOut = ccyOut.add(parseAmount((String)row.get("C")));
                    rurOut = rurOut.add(parseAmount((String)row.get("RP")));
                }
            }

            appendLine(batches, "       DOC_NO : ", (String)row.get("ND"));
            appendLine(batches, "       DOC_DATE : ", (String)row.get("DD"));
            appendLine(batches, "       DOC_CCY : ", (String)row.get("DC"));
            appendLine(batches, "       DOC_CLN_ACC : ", (String)row.get("UA"));
            // DS is padded as it stands: null prints empty, and it is not normalized through
            // parseAmount.
            appendLine(batches, "       DOC_AMT :", formatAmount((String)row.get("DS")));
            appendLine(batches, "       DOC_REM : ", com.melrinia.ibank.export.ExportTextUtils.removeLineBreaks((String)row.get("NP")));
            appendLine(batches, "       DOC_BBIC : ", (String)row.get("CBB"));
            appendLine(batches, "       DOC_BNAME : ", com.melrinia.ibank.export.ExportTextUtils.removeLineBreaks((String)row.get("CBN")));
            appendLine(batches, "       DOC_BACC : ", (String)row.get("CBA"));
            appendLine(batches, "       DOC_CUIN : ", (String)row.get("CI"));
            appendLine(batches, "       DOC_CNAME : ", com.melrinia.ibank.export.ExportTextUtils.removeLineBreaks((String)row.get("CN")));
            appendLine(batches, "       DOC_CACC : ", (String)row.get("CA"));
            String clientKpp = (String)row.get("UKPP");
            // When the row carries no UKPP, the client's KPP is looked up by organization id.
            appendLine(batches, "       DOC_CLNKPP : ", com.melrinia.ibank.export.ExportTextUtils.isBlank(clientKpp) ? clientDirectory.getClientKpp(clientId) : clientKpp);
            appendLine(batches, "       DOC_CKPP : ", (String)row.get("CKPP"));
            appendLine(batches, "       DOC_UIN : ", (String)row.get("CODE"));

            // Every batch closes with BAT_END and a blank line, so batches stay visually separated
            // inside a day section.
            batches.append("    BAT_END").append("\r\n");
            batches.append("\r\n");
        }

        // The last day has no following date to trigger its flush, so it is written here. With no
        // rows at all, nothing follows the account block. currDate equals prevDate at this point.
        String lastDayBatches = batches.toString();
        if(!lastDayBatches.isEmpty())
        {
            writeDayTotals(currDate, ccyIn, rurIn, ccyDB, ccyCR, ccyOut, rurOut);
            writeLine(lastDayBatches);
        }
    }

    private void appendLine(StringBuilder stBuilder, String paramName, String value)
    {
        // A null value yields a label with an empty value rather than the text "null".
        stBuilder.append(paramName).append(value != null ? value : "").append("\r\n");
    }

    private void writeLine(String line)
        throws IOException
    {
        // Every line is encoded as Cp1251; characters outside that charset are replaced during
        // encoding.
        os.write(line.getBytes("Cp1251"));
        os.write("\r\n".getBytes("Cp1251"));
    }

    /**
     * Right-aligns the value in a 21-character field, for example "1234.50" gets 14 leading
     * spaces; longer values are not truncated.
     */
    private String formatAmount(String amount)
    {
        if(amount == null)
            return "";
        else
            return String.format("%21s", new Object[] {
                amount
            });
    }

    /**
     * Blank input becomes 0.00; non-numeric text throws NumberFormatException, which
     * writeStatement wraps.
     */
    private BigDecimal parseAmount(String str)
    {
        if(com.melrinia.ibank.export.ExportTextUtils.isBlank(str))
            return new BigDecimal("0.00");
        else
            return new BigDecimal(str);
    }

    private OutputStream os;
    private ClientDirectory clientDirectory;
}
