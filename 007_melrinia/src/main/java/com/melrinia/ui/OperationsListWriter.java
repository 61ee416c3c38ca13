/*
 * Writes an account statement as CRLF-separated text encoded in Cp1251. It writes a $OPERS_LIST
 * header of account fields, then one $OPERATION...$OPERATION_END block per data row, then
 * $OPERS_LIST_END. Every field line has the form NAME=value, with the value passed through
 * trimToEmpty. exportOperations also collects the numeric KEY_ID of each row that has both KEY_ID
 * and OPERATOR_ID, and returns those ids.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.melrinia.ibank.export.ExportTextUtils;


public class OperationsListWriter {
	
    private ExportSettings settings;
    /**
     * The stream is written to but never flushed or closed here, so the caller owns it.
     */
    private OutputStream output;	

    public OperationsListWriter(ExportSettings settings, OutputStream output) {
        this.settings = settings;
        this.output = output;
    }
	    	    
    
    
    /**
     * Any failure is wrapped in a RuntimeException. Lines written before the failure stay in the
     * stream, so the output can be cut off partway.
     */
    public Set exportOperations(ExportData data, OpersExportInfo request) {
		Set oper_id_s = new HashSet();
        try {            
            Map fields = data.getFields();
            writeAccountHeader(fields);
            // This setting is looked up once per export and applies to every row of the account.
            boolean hasRezField = settings.hasRezField(request.getAccountId());
            for (Iterator iterator = data.getRows(); iterator.hasNext();) {
                Map row = (Map) iterator.next();
                if (!hasRezField) {                    
                    // Removing RF changes the caller's row map, and it is this removal that keeps
                    // writeOperation from emitting REZ_FIELD.
                    row.remove("RF");
                }
                if (ExportTextUtils.isNotBlank((String) row.get("KEY_ID")) && ExportTextUtils.isNotBlank((String) row.get("OPERATOR_ID"))) {
                    // A KEY_ID that is not an integer makes the BigInteger constructor throw,
                    // which aborts the export before the row is written. Ids that repeat collapse
                    // into one entry of the set.
                    oper_id_s.add(new BigInteger((String) row.get("KEY_ID")));
                }
                writeOperation(row);
            }
            writeLine("$OPERS_LIST_END");
        }
        catch (Exception e) {
            throw new RuntimeException("Ошибка при экспорте выписки", e);
        }
        
        return oper_id_s;
	}
    
    
    

    /**
     * Maps the short statement keys to output names. Every header line is written even when the
     * map lacks that key.
     */
    private void writeAccountHeader(Map fields) throws IOException {
        writeLine("$OPERS_LIST");
        writeField("ACCOUNT", (String)fields.get("AC"));
        writeField("BEGIN_DATE", (String)fields.get("BD"));
        writeField("END_DATE", (String)fields.get("ED"));
        writeField("IN_REST", (String)fields.get("IB"));
        writeField("OUT_REST", (String)fields.get("OB"));
        writeField("CREDIT", (String)fields.get("CV"));
        writeField("DEBET", (String)fields.get("DV"));
        writeField("LAST_OPER_DAY", (String)fields.get("LOD"));
    }
    
    
    /**
     * Field order is fixed, and all lines except REZ_FIELD are written for every row. Free-text
     * fields have their line breaks removed so they cannot split a NAME=value line.
     */
    private void writeOperation(Map row) throws IOException {
        writeLine("$OPERATION");
        writeField("OPER_ID", (String)row.get("OPERID"));
        writeField("OPER_DATE", (String)row.get("OD"));
        writeField("OPER_CODE", (String)row.get("OC"));
        writeField("DOC_NUM", (String)row.get("ND"));
        writeField("DOC_DATE", (String)row.get("DD"));
        writeField("CORR_INN", (String)row.get("CI"));
        writeField("CORR_NAME", ExportTextUtils.removeLineBreaks((String)row.get("CN")));
        writeField("CORR_ACCOUNT", (String)row.get("CA"));
        writeField("CORR_BANK_BIC", (String)row.get("CBB"));
        writeField("CORR_BANK_ACC", (String)row.get("CBA"));
        writeField("CORR_BANK_NAME", ExportTextUtils.removeLineBreaks((String)row.get("CBN")));
        writeField("CORR_KPP", (String)row.get("CKPP"));
        writeField("CLN_INN", (String)row.get("UI"));
        writeField("CLN_NAME", ExportTextUtils.removeLineBreaks((String)row.get("UN")));
        writeField("CLN_ACCOUNT", (String)row.get("UA"));
        writeField("CLN_BANK_BIC", (String)row.get("UBB"));
        writeField("CLN_BANK_ACC", (String)row.get("UBA"));
        writeField("CLN_BANK_NAME", ExportTextUtils.removeLineBreaks((String)row.get("UBN")));
        writeField("CLN_KPP", (String)row.get("UKPP"));
        
        String credit = (String)row.get("C");
        String debet = (String)row.get("D");
        // The credit amount is used when it is present. Otherwise the debit amount is written with
        // a leading minus, so C blank and D "150.00" gives AMOUNT=-150.00.
        writeField("AMOUNT", ExportTextUtils.isBlank(credit) ? "-" + debet : credit);
        writeField("RUR_AMOUNT",(String) row.get("RP"));
        writeField("CODE", (String) row.get("CODE"));
        writeField("OPER_DETAILS", ExportTextUtils.removeLineBreaks((String)row.get("NP")));
        writeField("CHARGE_CREATOR", (String)row.get("CC"));
        writeField("CHARGE_KBK", (String)row.get("CK"));
        writeField("CHARGE_OKATO", (String)row.get("CO"));
        writeField("CHARGE_BASIS", (String)row.get("CB"));
        writeField("CHARGE_PERIOD", (String)row.get("CP"));
        writeField("CHARGE_NUM_DOC", (String)row.get("CND"));
        writeField("CHARGE_DATE_DOC", (String)row.get("CDD"));
        writeField("CHARGE_TYPE", (String)row.get("CT"));

        writeField("QUEUE", (String)row.get("QUEUE"));
        writeField("INCOME_BANK_DATE", (String)row.get("IBD"));
        writeField("CREDIT_DATE", (String)row.get("CD"));
        writeField("VALUE_DATE", (String)row.get("VD"));
        
        writeField("KEY_ID", (String) row.get("KEY_ID"));
        writeField("SIGN_TS", (String) row.get("SIGN_TS"));
        writeField("SIGN", (String) row.get("SIGN"));
        
        // REZ_FIELD appears only when the row still holds RF. That means the account setting
        // allows it and the source row had the key in the first place.
        if (row.keySet().contains("RF")) {
            writeField("REZ_FIELD", (String)row.get("RF"));
        }
        writeField("BUDGET_CODE", (String)row.get("BC"));
        writeField("CONDITION_PAY_TYPE", (String)row.get("CONDITION_PAY_TYPE"));
        writeField("CONDITION_PAY", ExportTextUtils.removeLineBreaks((String)row.get("CONDITION_PAY")));
        writeField("PAYMENT_TYPE", (String)row.get("PT"));
        writeField("APP_DOC_TYPE", (String)row.get("ADT"));
        writeField("NUM_PARTIAL_PAY", (String)row.get("NPP"));
        writeField("PAY_DOC_CIPHER", (String)row.get("PDC"));
        writeField("PAY_DOC_NUM", (String)row.get("PDN"));
        writeField("PAY_DOC_DATE", (String)row.get("PDD"));
        writeField("REMAINDER_SUM", (String)row.get("RS"));
        writeField("REASON_PAYMENT", ExportTextUtils.removeLineBreaks((String)row.get("REASON_PAYMENT")));
        writeField("RATE", (String)row.get("RATE"));
        writeField("REF", (String)row.get("REF"));

        writeField("DOC_CURRENCY", (String) row.get("DC"));
        writeField("DOC_SUM", (String) row.get("DS"));

        writeField("REST", (String)row.get("REST"));
        writeField("CREDIT_DEBT_AMOUNT", (String) row.get("CDA"));
        
        writeLine("$OPERATION_END");
    }

    
   
    
    /**
     * getBytes with a charset name replaces characters that Cp1251 cannot represent instead of
     * throwing.
     */
    private void writeLine(String line) throws IOException {
        output.write(line.getBytes("Cp1251"));
        output.write("\r\n".getBytes("Cp1251"));
    }
    
    
    private void writeField(String fieldName, String value) throws IOException {
        output.write((fieldName + "=" + ExportTextUtils.trimToEmpty(value)).getBytes("Cp1251"));
        output.write("\r\n".getBytes("Cp1251"));
    }

}
