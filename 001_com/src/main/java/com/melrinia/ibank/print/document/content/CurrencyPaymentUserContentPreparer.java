package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.CurrencyExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Adds user-side print values for a currency payment: a joined customs declaration line, the
 * amount in words, an optional row of legacy currency-control fields, a translated payment speed
 * and branch bank details. Steps run in that order. When there is no branch bank name, the method
 * returns early and only the branch lookup is skipped. The recall variant reads amount and
 * currency from the parameters map, not from the document.
 */
public class CurrencyPaymentUserContentPreparer implements IUserDataContentPreparer {

    /**
     * Legacy field names; if any of them is non-null on the document, a single OPERATIONS row is
     * built.
     */
    private static final List<String> OLD_CURM_FIELDS = Arrays.asList(
        "BARGAIN_PASSPORT", "CONTRACT", "CONTRACT_DATE",
        "CO_CODE", "EXPECTED_DATE", "ADVANCE_RETURN_DATE", "DOC_PROV_TYPE"
    );

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("GTD", prepareGtdInfo(document));
        parameters.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("AMOUNT"),
                (String) document.get("AMOUNT_CURRENCY"),
                true,
                service.getPrintLocale()));
        prepareOperationsInfo(document, parameters);
        String speed = (String) document.get("PAYMENT_SPEED");
        // Speed is translated only for the US print locale. The value equal to the literal below
        // becomes "Standard", and any other non-empty value becomes "Urgent".
        if (Locale.US.equals(service.getPrintLocale()) && !Util.isEmpty(speed)) {
            parameters.put("PAYMENT_SPEED", "Обычный".equals(speed) ? "Standard" : "Urgent");
        }
        String bankName;
        if ((bankName = (String) document.get("BRANCH_BNK_NAME")) == null) {
            return;
        }
        // The history lookup by document date and branch id comes first, and when it finds a bank
        // both name and BIC are set. Without a history entry, the bank is looked up by the stored
        // name and only its BIC is set, leaving the name parameter untouched here.
        InfBank bank = service.getBankInfoFromHistory((Date) document.get("DATE_DOC"), document.getBranchId());
        if (bank == null) {
            if ((bank = service.getBankInfoByName(bankName)) != null) {
                parameters.put("BRANCH_BNK_BIC", bank.getBic());
            }
        } else {
            parameters.put("BRANCH_BNK_NAME", bank.getName());
            parameters.put("BRANCH_BNK_BIC", bank.getBic());
        }
    }

    private String prepareGtdInfo(InfExportDocument document) {
        // Each CURM_GTD entry becomes its GTD value, or an empty string when missing, followed by
        // the formatted amount in brackets when present. For example, entries "A" with an amount
        // and "B" without give "A (amount), B".
        List<String> gtdList = new ArrayList<>();
        for (InfExportContent gtd : document.getList("CURM_GTD")) {
            String gtdValue = gtd.getValueByName("GTD");
            String gtdStr = gtdValue == null ? "" : gtdValue;
            String amount;
            if ((amount = gtd.getValueByName("AMOUNT")) != null) {
                gtdStr += " (" + CurrencyExportUtils.formatMoney(amount) + ")";
            }
            gtdList.add(gtdStr);
        }
        // With no list entries, the document's single GTD value is returned as is, possibly null.
        if (gtdList.isEmpty()) {
            return (String) document.get("GTD");
        }
        return Util.join(gtdList, ", ");
    }
    
    private void prepareOperationsInfo(InfExportDocument document, Map<String, Object> parameters) {
        if (OLD_CURM_FIELDS.stream().anyMatch(f -> document.get(f) != null)) {
            // Source fields are renamed for the template: BARGAIN_PASSPORT to DEAL_PASSPORT,
            // CONTRACT to CONTRACT_NUM and AMOUNT to CO_AMOUNT. DOC_PROV_TYPE is read with
            // getValueByName, while the rest use get.
            Map<String, Object> row = new HashMap<>();
            row.put("EXPECTED_DATE", document.get("EXPECTED_DATE"));
            row.put("ADVANCE_RETURN_DATE", document.get("ADVANCE_RETURN_DATE"));
            row.put("DOC_PROV_TYPE", document.getValueByName("DOC_PROV_TYPE"));
            row.put("CO_AMOUNT", document.get("AMOUNT"));
            row.put("CO_CODE", document.get("CO_CODE"));
            row.put("DEAL_PASSPORT", document.get("BARGAIN_PASSPORT"));
            row.put("CONTRACT_NUM", document.get("CONTRACT"));
            row.put("CONTRACT_DATE", document.get("CONTRACT_DATE"));
            parameters.put("OPERATIONS", Collections.singletonList(row));
        }
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("VERBAL_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) parameters.get("AMOUNT"),
                (String) parameters.get("AMOUNT_CURRENCY"),
                true));
    }
}
