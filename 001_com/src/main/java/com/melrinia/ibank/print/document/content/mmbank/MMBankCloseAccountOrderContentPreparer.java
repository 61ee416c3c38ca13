/*
 * Builds two nested sub-documents inside the print content map for a close-account order: one for
 * closing an on-demand account and one for an internal fund transfer of the close amount. Each
 * sub-map is made by copying values from the flat content map under new keys, as set out by a
 * static key table. The export document decides which sub-maps appear: a TRUE close flag adds the
 * first, and a non-null receiving bank BIC adds the second. The method both reads and extends the
 * passed content map, so the flat values must already be in it before this preparer runs.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.HashMap;
import java.util.Map;

public class MMBankCloseAccountOrderContentPreparer implements IUserDataContentPreparer {

    /**
     * Keys are the names in the nested map and values are the keys read from the flat content map;
     * for example, ACCOUNT takes the value stored under ON_DEMAND_ACCOUNT.
     */
    private static final Map<String, String> CLOSE_ON_DEMAND_ACCOUNT_FIELDS =
            new HashMap<String, String>() {{
                put("DATE_DOC", "DATE_DOC");
                put("CLN_FIO", "CLN_FIO");
                put("BANK_NAME", "ON_DEMAND_BANK_NAME");
                put("BANK_BIC", "ON_DEMAND_BANK_BIC");
                put("ACCOUNT", "ON_DEMAND_ACCOUNT");
                put("ACCOUNT_CONTRACT", "ON_DEMAND_ACCOUNT_CONTRACT");
                put("CREATE_DATE", "ON_DEMAND_CREATE_DATE");
                put("AGREEMENT", "AGREEMENT");
                put("AGREEMENT_TEXT", "AGREEMENT_TEXT");
                put("ADDITIONAL_AGREEMENT_TEXT", "ADDITIONAL_AGREEMENT_TEXT");
                put("CLN_INN", "CLN_INN");
                put("CLOSE_DATE", "CLOSE_DATE");
                put("BRANCH", "ON_DEMAND_BRANCH");
                put("IDCARD_TYPE", "IDCARD_TYPE");
                put("IDCARD_SERIAL", "IDCARD_SERIAL");
                put("IDCARD_NUMBER", "IDCARD_NUMBER");
            }};

    /**
     * Same direction as the table above; DEBIT_CURRENCY and AMOUNT_CURRENCY both read CURRENCY, so
     * several target keys may share one source key.
     */
    private static final Map<String, String> INT_FUND_TRANSFER_FIELDS =
            new HashMap<String, String>() {{
                put("DATE_DOC", "DATE_DOC");
                put("FIO", "CLN_FIO");
                put("AMOUNT", "CLOSE_AMOUNT");
                put("DEBIT_ACCOUNT_NUMBER", "ACCOUNT");
                put("DEBIT_CURRENCY", "CURRENCY");
                put("DEBIT_BANK_NAME", "BANK_NAME");
                put("DEBIT_BANK_BIC", "BANK_BIC");
                put("CREDIT_ACCOUNT_NUMBER", "RECEIVE_ACCOUNT");
                put("CREDIT_CARD_NUMBER", "RECEIVE_CARD_NUMBER");
                put("CREDIT_CARD_TYPE", "RECEIVE_CARD_TYPE");
                put("CREDIT_CURRENCY", "RECEIVE_CURRENCY");
                put("CREDIT_BANK_NAME", "RECEIVE_BANK_NAME");
                put("CREDIT_BANK_BIC", "RECEIVE_BANK_BIC");
                put("AGREEMENT", "AGREEMENT");
                put("AGREEMENT_TEXT", "AGREEMENT_TEXT");
                put("AMOUNT_CURRENCY", "CURRENCY");
                put("ENTRY_AMOUNT", "CREDIT_AMOUNT");
                put("RATE", "RATE");
                put("BASE_CURRENCY_NOMINAL", "BASE_CURRENCY_NOMINAL");
                put("BASE_CURRENCY", "BASE_CURRENCY");
                put("COUNTER_CURRENCY", "COUNTER_CURRENCY");
                put("FORMATTED_RATE", "FORMATTED_RATE");
            }};

    /**
     * Appended to the document number so the transfer sub-document gets its own number, e.g. "123"
     * becomes "123.2".
     */
    private static final String INT_FUND_TRANSFER_NUM_DOC_SUFFIX = ".2";

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> content) {
        // Identity comparison passes when the stored object is the Boolean.TRUE instance, which an
        // autoboxed true is; a null or false value skips the block.
        if (exportDocument.get("CLOSE_ON_DEMAND_ACCOUNT") == Boolean.TRUE) {
            Map<String, Object> closeOnDemandAccountContent = createContent(CLOSE_ON_DEMAND_ACCOUNT_FIELDS, content);
            // CLOSE_TYPE is set after copying, not taken from the source map.
            closeOnDemandAccountContent.put("CLOSE_TYPE", false);
            content.put("CLOSE_ON_DEMAND_ACCOUNT_CONTENT", closeOnDemandAccountContent);
        }

        // The check reads the export document, while the copied values come from the content map.
        if (exportDocument.get("RECEIVE_BANK_BIC") != null) {
            Map<String, Object> intFundTransferContent = createContent(INT_FUND_TRANSFER_FIELDS, content);
            // String concatenation turns an absent NUM_DOC into the text "null.2".
            intFundTransferContent.put("NUM_DOC", exportDocument.get("NUM_DOC") + INT_FUND_TRANSFER_NUM_DOC_SUFFIX);
            content.put("INT_FUND_TRANSFER_CONTENT", intFundTransferContent);
        }
    }

    /**
     * Every key of fields ends up in the result, and a source key missing from srcContent gives a
     * null value rather than a skipped entry; the result is a new map, so later puts on it leave
     * srcContent unchanged.
     */
    private static Map<String, Object> createContent(Map<String, String> fields, Map<String, Object> srcContent) {
        Map<String, Object> destContent = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            destContent.put(entry.getKey(), srcContent.get(entry.getValue()));
        }
        return destContent;
    }
}
