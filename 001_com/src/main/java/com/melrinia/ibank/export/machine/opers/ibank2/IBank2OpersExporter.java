/*
 * Writes an operations statement as key=value text. It writes a $OPERS_LIST header with the
 * account, period and balances, then one $OPERATION…$OPERATION_END block per operation, and a
 * closing $OPERS_LIST_END line. Every line is Cp1251 encoded and ends with CRLF. While writing,
 * export collects the signing key IDs of operations that carry both a key ID and an operator ID,
 * and returns them as a set. Any failure, whether from the stream, the report or number parsing,
 * is rethrown as an unchecked exception.
 */
package com.melrinia.ibank.export.machine.opers.ibank2;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.OperationsReport;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class IBank2OpersExporter {
    /**
     * Owned by the caller; this class writes to it but never flushes or closes it.
     */
    private OutputStream outputStream;

    public IBank2OpersExporter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public Set<BigInteger> export(OperationsReport operationsReport) {
        // Held in a set, so an ID shared by several operations appears once. The set is empty when
        // no operation qualifies.
        Set<BigInteger> certificateKeyIds = new HashSet<BigInteger>();
        try {
            writeHeader(operationsReport.getHeader());
            for (Iterator<Map<String, String>> it = operationsReport.getTopics(); it.hasNext();) {
                Map<String, String> operationValue = it.next();
                // Both KEY_ID and OPERATOR_ID must be non-blank. new BigInteger parses KEY_ID as a
                // decimal number and throws NumberFormatException otherwise, which ends the export
                // through the catch below.
                if (MachineExportUtils.isNotBlank(operationValue.get("KEY_ID"))
                        && MachineExportUtils.isNotBlank(operationValue.get("OPERATOR_ID"))) {
                    certificateKeyIds.add(new BigInteger(operationValue.get("KEY_ID")));
                }
                // The operation is written whether or not its key ID was collected.
                writeOpers(operationValue);
            }
            // Written only after all operations, so a failure inside the loop leaves the output
            // without this closing line.
            writeLine("$OPERS_LIST_END");
            return certificateKeyIds;
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при экспорте выписки", e);
        }
    }

    /**
     * Maps the header's short keys to full names, for example AC to ACCOUNT and IB/OB to
     * IN_REST/OUT_REST. Every header line is written even when its key is absent from the map.
     */
    private void writeHeader(Map<String, String> headerMap) throws IOException {
        writeLine("$OPERS_LIST");
        writeKeyValue("ACCOUNT", headerMap.get("AC"));
        writeKeyValue("BEGIN_DATE", headerMap.get("BD"));
        writeKeyValue("END_DATE", headerMap.get("ED"));
        writeKeyValue("IN_REST", headerMap.get("IB"));
        writeKeyValue("OUT_REST", headerMap.get("OB"));
        writeKeyValue("CREDIT", headerMap.get("CV"));
        writeKeyValue("DEBET", headerMap.get("DV"));
        writeKeyValue("LAST_OPER_DAY", headerMap.get("LOD"));
    }

    /**
     * Writes each listed key in a fixed order even when the map lacks it, except REZ_FIELD.
     * Free-text fields go through multiLineToSingleLine, because each key=value pair must fit on
     * one line.
     */
    private void writeOpers(Map<String, String> valuesMap) throws IOException {
        writeLine("$OPERATION");

        writeKeyValue("OPER_ID", valuesMap.get("OPERID"));
        writeKeyValue("OPER_DATE", valuesMap.get("OD"));
        writeKeyValue("OPER_CODE", valuesMap.get("OC"));
        writeKeyValue("DOC_NUM", valuesMap.get("ND"));
        writeKeyValue("DOC_DATE", valuesMap.get("DD"));
        writeKeyValue("CORR_INN", valuesMap.get("CI"));
        writeKeyValue("CORR_NAME", MachineExportUtils.multiLineToSingleLine(valuesMap.get("CN")));
        writeKeyValue("CORR_ACCOUNT", valuesMap.get("CA"));
        writeKeyValue("CORR_BANK_BIC", valuesMap.get("CBB"));
        writeKeyValue("CORR_BANK_ACC", valuesMap.get("CBA"));
        writeKeyValue("CORR_BANK_NAME", MachineExportUtils.multiLineToSingleLine(valuesMap.get("CBN")));
        writeKeyValue("CORR_KPP", valuesMap.get("CKPP"));
        writeKeyValue("CLN_INN", valuesMap.get("UI"));
        writeKeyValue("CLN_NAME", MachineExportUtils.multiLineToSingleLine(valuesMap.get("UN")));
        writeKeyValue("CLN_ACCOUNT", valuesMap.get("UA"));
        writeKeyValue("CLN_BANK_BIC", valuesMap.get("UBB"));
        writeKeyValue("CLN_BANK_ACC", valuesMap.get("UBA"));
        writeKeyValue("CLN_BANK_NAME", MachineExportUtils.multiLineToSingleLine(valuesMap.get("UBN")));
        writeKeyValue("CLN_KPP", valuesMap.get("UKPP"));

        // debit amounts are written as negative values
        String credit = valuesMap.get("C");
        String debit = valuesMap.get("D");
        // Credit wins when it is present; otherwise the debit gets a minus sign. For example, a
        // blank C and a D of "250.00" give AMOUNT=-250.00.
        writeKeyValue("AMOUNT", MachineExportUtils.isBlank(credit) ? "-" + debit : credit);

        writeKeyValue("RUR_AMOUNT", valuesMap.get("RP"));
        writeKeyValue("CODE", valuesMap.get("CODE"));
        writeKeyValue("OPER_DETAILS", MachineExportUtils.multiLineToSingleLine(valuesMap.get("NP")));
        writeKeyValue("CHARGE_CREATOR", valuesMap.get("CC"));
        writeKeyValue("CHARGE_KBK", valuesMap.get("CK"));
        writeKeyValue("CHARGE_OKATO", valuesMap.get("CO"));
        writeKeyValue("CHARGE_BASIS", valuesMap.get("CB"));
        writeKeyValue("CHARGE_PERIOD", valuesMap.get("CP"));
        writeKeyValue("CHARGE_NUM_DOC", valuesMap.get("CND"));
        writeKeyValue("CHARGE_DATE_DOC", valuesMap.get("CDD"));
        writeKeyValue("CHARGE_TYPE", valuesMap.get("CT"));
        writeKeyValue("QUEUE", valuesMap.get("QUEUE"));
        writeKeyValue("CODE_PURPOSE", valuesMap.get("CODE_PURPOSE"));
        writeKeyValue("INCOME_BANK_DATE", valuesMap.get("IBD"));
        writeKeyValue("CREDIT_DATE", valuesMap.get("CD"));
        writeKeyValue("VALUE_DATE", valuesMap.get("VD"));
        writeKeyValue("KEY_ID", valuesMap.get("KEY_ID"));
        writeKeyValue("SIGN_TS", valuesMap.get("SIGN_TS"));
        writeKeyValue("SIGN", valuesMap.get("SIGN"));

        // REZ_FIELD appears only when the map holds the RF key at all. A present key with an empty
        // value still writes the line.
        if (valuesMap.keySet().contains("RF")) {
            writeKeyValue("REZ_FIELD", valuesMap.get("RF"));
        }
        writeKeyValue("BUDGET_CODE", valuesMap.get("BC"));
        writeKeyValue("CONDITION_PAY_TYPE", valuesMap.get("CONDITION_PAY_TYPE"));
        writeKeyValue("CONDITION_PAY", MachineExportUtils.multiLineToSingleLine(valuesMap.get("CONDITION_PAY")));
        writeKeyValue("PAYMENT_TYPE", valuesMap.get("PT"));
        writeKeyValue("APP_DOC_TYPE", valuesMap.get("ADT"));
        writeKeyValue("NUM_PARTIAL_PAY", valuesMap.get("NPP"));
        writeKeyValue("PAY_DOC_CIPHER", valuesMap.get("PDC"));
        writeKeyValue("PAY_DOC_NUM", valuesMap.get("PDN"));
        writeKeyValue("PAY_DOC_DATE", valuesMap.get("PDD"));
        writeKeyValue("REMAINDER_SUM", valuesMap.get("RS"));
        writeKeyValue("REASON_PAYMENT", MachineExportUtils.multiLineToSingleLine(valuesMap.get("REASON_PAYMENT")));
        writeKeyValue("RATE", valuesMap.get("RATE"));
        writeKeyValue("REF", valuesMap.get("REF"));
        writeKeyValue("DOC_CURRENCY", valuesMap.get("DC"));
        writeKeyValue("DOC_SUM", valuesMap.get("DS"));
        writeKeyValue("REST", valuesMap.get("REST"));
        writeKeyValue("CREDIT_DEBT_AMOUNT", valuesMap.get("CDA"));

        writeLine("$OPERATION_END");
    }

    /**
     * Writes the text and then CRLF, both in Cp1251. getBytes replaces characters that this
     * charset cannot encode.
     */
    private void writeLine(String string) throws IOException {
        outputStream.write(string.getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }

    private void writeKeyValue(String key, String value) throws IOException {
        // The value goes through trimToEmpty before the key and "=" are prepended. The line is
        // then Cp1251 encoded and ended with CRLF, as in writeLine.
        String res = key + "=" + MachineExportUtils.trimToEmpty(value);
        outputStream.write(res.getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }
}
