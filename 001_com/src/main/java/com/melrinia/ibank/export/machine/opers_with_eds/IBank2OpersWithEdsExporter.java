/*
 * Writes a signed statement as a plain-text Windows-1251 file of KEY=VALUE lines with CRLF
 * endings. The content sits between $OPERS_LIST and $OPERS_LIST_END markers. It writes a header
 * from the report's header map and saldo object, then one $OPERATION block per map from the
 * report's operation iterator. It finishes with the statement-level KEY_ID, SIGN_TS and SIGN.
 * While it walks the operations, export gathers the key ids of those operations that carry both a
 * key id and an operator id, and returns them to the caller. Any failure, including I/O and parse
 * errors, is rethrown as a RuntimeException with a fixed message.
 */
package com.melrinia.ibank.export.machine.opers_with_eds;

import com.melrinia.ibank.export.MachineExportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IBank2OpersWithEdsExporter {

    private OutputStream outputStream;
    private OperationsWithEdsReport report;

    public IBank2OpersWithEdsExporter(OperationsWithEdsReport report, OutputStream outputStream) {
        this.outputStream = outputStream;
        this.report = report;
    }

    /**
     * The report's iterator is consumed here, so a second call on the same report writes no
     * operations. A KEY_ID that is not a valid integer makes new BigInteger throw. That exception
     * is wrapped, and the output is left partly written.
     */
    public Set<BigInteger> export() {
        Set<BigInteger> keyIds = new HashSet<>();
        try {
            writeLine("$OPERS_LIST");
            writeHeader();
            for (Iterator<Map<String, String>> it = report.getOperations(); it.hasNext(); ) {
                Map<String, String> oper = it.next();
                writeOpers(oper);
                String keyId;
                // An operation contributes its key only if both KEY_ID and OPERATOR_ID are
                // non-blank. Duplicates collapse in the set. Example: two operations with KEY_ID 7
                // and one with KEY_ID 9 give {7, 9}.
                if (MachineExportUtils.isNotBlank((keyId = oper.get("KEY_ID")))
                        && MachineExportUtils.isNotBlank(oper.get("OPERATOR_ID"))) {
                    keyIds.add(new BigInteger(keyId));
                }
            }
            writeKey();
            writeLine("$OPERS_LIST_END");
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при экспорте выписки", e);
        }
        return keyIds;
    }

    /**
     * Header keys are fixed, and values come from two sources: names, BIC and rate from the saldo
     * object, and balances, turnovers and dates from the header map. A missing map key is passed
     * to writeKeyValue as null.
     */
    private void writeHeader() throws IOException {
        Map<String, String> header = report.getHeader();
        ExportAccsSaldo exportAccsSaldo = report.getAccsSaldo();
        writeKeyValue("CLIENT", MachineExportUtils.multiLineToSingleLine(exportAccsSaldo.getClientName()));
        writeKeyValue("BANK_NAME", MachineExportUtils.multiLineToSingleLine(exportAccsSaldo.getBankName()));
        writeKeyValue("BIC", exportAccsSaldo.getBic());
        writeKeyValue("ACCOUNT", header.get("AC"));
        writeKeyValue("CURRENCY", header.get("CURRENCY"));
        writeKeyValue("CURRENCY_RATE", exportAccsSaldo.getCurrencyRate());
        writeKeyValue("STATEMENT_DATE", header.get("BD"));
        writeKeyValue("IN_REST", header.get("IB"));
        writeKeyValue("IN_REST_RUR", header.get("IBN"));
        writeKeyValue("OUT_REST", header.get("OB"));
        writeKeyValue("OUT_REST_RUR", header.get("OBN"));
        writeKeyValue("CREDIT", header.get("CV"));
        writeKeyValue("CREDIT_RUR", header.get("CVN"));
        writeKeyValue("DEBET", header.get("DV"));
        writeKeyValue("DEBET_RUR", header.get("DVN"));
        writeKeyValue("LAST_OPER_DATE", header.get("LOD"));
    }

    /**
     * Writes every field in fixed order, even when its map entry is missing. Free-text fields such
     * as names and payment details are collapsed to one line so they cannot break the line-based
     * format.
     */
    private void writeOpers(Map<String, String> item) throws IOException {
        writeLine("$OPERATION");
        writeKeyValue("DOC_DATE", item.get("DD"));
        writeKeyValue("DOC_NUM", item.get("ND"));
        writeKeyValue("OPER_TYPE", item.get("OPER_TYPE"));
        writeKeyValue("CLN_INN", item.get("UI"));
        writeKeyValue("CLN_NAME", MachineExportUtils.multiLineToSingleLine(item.get("UN")));
        writeKeyValue("CLN_ACC", item.get("UA"));
        writeKeyValue("OPER_AMOUNT", item.get("OPER_AMOUNT"));
        writeKeyValue("CLN_BANK_NAME", MachineExportUtils.multiLineToSingleLine(item.get("UBN")));
        writeKeyValue("CLN_BANK_BIC", item.get("UBB"));
        writeKeyValue("CLN_BANK_ACC", item.get("UBA"));
        writeKeyValue("CORR_INN", item.get("CI"));
        writeKeyValue("CORR_NAME", MachineExportUtils.multiLineToSingleLine(item.get("CN")));
        writeKeyValue("CORR_ACC", item.get("CA"));
        writeKeyValue("CORR_BANK_NAME", MachineExportUtils.multiLineToSingleLine(item.get("CBN")));
        writeKeyValue("CORR_BANK_BIC", item.get("CBB"));
        writeKeyValue("CORR_BANK_ACC", item.get("CBA"));
        writeKeyValue("OPER_ID", item.get("OPERID"));
        writeKeyValue("QUEUE", item.get("QUEUE"));
        writeKeyValue("CODE_PURPOSE", item.get("CODE_PURPOSE"));
        writeKeyValue("OPER_DETAILS", MachineExportUtils.multiLineToSingleLine(item.get("NP")));
        writeKeyValue("CLN_KPP", item.get("UKPP"));
        writeKeyValue("RUR_OPER_AMOUNT", item.get("RP"));
        writeKeyValue("CORR_KPP", item.get("CKPP"));
        writeKeyValue("OPER_CODE", item.get("OC"));
        writeKeyValue("CHARGE_CREATOR", item.get("CC"));
        writeKeyValue("CHARGE_KBK", item.get("CK"));
        writeKeyValue("CHARGE_OKATO", item.get("CO"));
        writeKeyValue("CHARGE_BASIS", item.get("CB"));
        writeKeyValue("CHARGE_PERIOD", item.get("CP"));
        writeKeyValue("CHARGE_NUM_DOC", item.get("CND"));
        writeKeyValue("CHARGE_DATE_DOC", item.get("CDD"));
        writeKeyValue("CHARGE_TYPE", item.get("CT"));
        writeKeyValue("OPER_DATE", item.get("OD"));
        writeKeyValue("VALUE_DATE", item.get("VD"));
        writeKeyValue("INCOME_BANK_DATE", item.get("IBD"));
        writeKeyValue("CREDIT_DATE", item.get("CD"));
        writeKeyValue("REZ_FIELD", item.get("RF"));
        writeKeyValue("DOC_ID", item.get("IDD"));
        writeKeyValue("BUDGET_CODE", item.get("BC"));
        writeKeyValue("CONDITION_PAY_TYPE", item.get("CONDITION_PAY_TYPE"));
        writeKeyValue("CONDITION_PAY", MachineExportUtils.multiLineToSingleLine(item.get("CONDITION_PAY")));
        writeKeyValue("PAYMENT_TYPE", item.get("PT"));
        writeKeyValue("APP_DOC_ID", item.get("ADI"));
        writeKeyValue("APP_DOC_TYPE", item.get("ADT"));
        writeKeyValue("NUM_PARTIAL_PAY", item.get("NPP"));
        writeKeyValue("PAY_DOC_CIPHER", item.get("PDC"));
        writeKeyValue("PAY_DOC_NUM", item.get("PDN"));
        writeKeyValue("PAY_DOC_DATE", item.get("PDD"));
        writeKeyValue("REMAINDER_SUM", item.get("RS"));
        writeKeyValue("REASON_PAYMENT", MachineExportUtils.multiLineToSingleLine(item.get("REASON_PAYMENT")));
        writeKeyValue("RATE", item.get("RATE"));
        writeKeyValue("REF", item.get("REF"));
        writeKeyValue("DOC_CURRENCY", item.get("DC"));
        writeKeyValue("DOC_SUM", item.get("DS"));
        writeKeyValue("REST", item.get("REST"));
        writeKeyValue("CREDIT_DEBT_AMOUNT", item.get("CDA"));
        writeKeyValue("CODE", item.get("CODE"));
        writeKeyValue("KEY_ID", item.get("KEY_ID"));
        writeKeyValue("SIGN_TS", item.get("SIGN_TS"));
        writeKeyValue("SIGN", item.get("SIGN"));
        writeLine("$OPERATION_END");
    }

    /**
     * Throws if the saldo key id is null. export wraps that exception like any other failure,
     * after the operations have already been written.
     */
    private void writeKey() throws IOException {
        ExportAccsSaldo exportAccsSaldo = report.getAccsSaldo();
        writeKeyValue("KEY_ID", exportAccsSaldo.getKeyId().toString());
        writeKeyValue("SIGN_TS", exportAccsSaldo.getSignTs());
        writeKeyValue("SIGN", exportAccsSaldo.getSign());
    }

    private void writeLine(String line) throws IOException {
        outputStream.write(line.getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }

    /**
     * The value is passed through trimToEmpty before writing. The key is written as given,
     * followed by "=" and then CRLF.
     */
    private void writeKeyValue(String key, String value) throws IOException {
        outputStream.write((key + "=" + MachineExportUtils.trimToEmpty(value)).getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }
}
