/*
 * Rewrites selected fields of a credit bargain passport for printing. It first replaces each
 * tranche's repayment term with an attraction code from AttractionCode. Then it handles the
 * contract currency in one of two ways. When the currency is a three-letter alphabetic code, it
 * converts currency fields on the document and in the LOAN_1, LOAN_2 and CONTR lists through
 * getCodeByISOCode. Otherwise, if RATE_LIBOR_CODE is set, it adds the alphabetic form of
 * CONTRACT_CURRENCY_CODE. The list rewriting goes through replaceCodeByIsoCodeInListField.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.IRefsService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.AttractionCode;

import java.util.List;
import java.util.Map;

public class BargainPassportCreditUserContentPreparer implements IUserDataContentPreparer {

    private static final String OLD_DOC_PATTERN = "[A-Z]{3}";

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> model) {
        // Заменяю срок погашения транша кодом привлечения
        InfExportContentList trantshList = doc.getList("TRANSH");
        // The maps from toList are read by the same index as trantshList.get(i), so the code
        // relies on both having the same order and length.
        List<Map<String, Object>> model_TRANSH = trantshList.toList();
        for (int i = 0; i < model_TRANSH.size(); i++) {
            InfExportContent xc = trantshList.get(i);
            Map<String, Object> m = model_TRANSH.get(i);
            String trunsh_repayment_code = xc.getValueByName("TRANSH_REPAYMENT_CODE");
            String attraction_code = AttractionCode.getCodeByTerm(trunsh_repayment_code);
            // The converted value overwrites the map entry only, leaving the document's own
            // content untouched; the rewritten list is then stored under TRANSH.
            m.put("TRANSH_REPAYMENT_CODE", attraction_code);
        }
        model.put("TRANSH", model_TRANSH);

        String currencyCode = doc.getValueByName("CONTRACT_CURRENCY");
        String dealCurrency;
        // Any value of exactly three uppercase letters takes this branch; a numeric code such as
        // "840" falls through to the LIBOR check.
        if (currencyCode.matches(OLD_DOC_PATTERN)) {
            model.put("CONTRACT_CURRENCY_NAME", service.getCodeByISOCode(currencyCode));
            // DEBT_SUM_CURRENCY is converted only when the document holds it; otherwise the model
            // keeps whatever value it already had.
            if ((dealCurrency = (String) doc.get("DEBT_SUM_CURRENCY")) != null)
                model.put("DEBT_SUM_CURRENCY", service.getCodeByISOCode(dealCurrency));

            List<Map<String, Object>> model_LOAN_1 = replaceCodeByIsoCodeInListField("LOAN_1", service, doc, "LOAN_PAYMENT_CURRENCY");
            model.put("LOAN_1", model_LOAN_1);

            // Both keys are rewritten in each LOAN_2 row; a row with an empty value for one key
            // keeps that field as toList produced it.
            List<Map<String, Object>> model_LOAN_2 = replaceCodeByIsoCodeInListField("LOAN_2", service, doc, "RATE_RETURN_CURRENCY",
                    "LOAN_RETURN_CURRENCY");
            model.put("LOAN_2", model_LOAN_2);

            List<Map<String, Object>> model_CONTR = replaceCodeByIsoCodeInListField("CONTR", service, doc, "CONTR_CURRENCY");
            model.put("CONTR", model_CONTR);
        } else if (doc.getValueByName("RATE_LIBOR_CODE") != null) {
            String currencyIsoCode = doc.getValueByName("CONTRACT_CURRENCY_CODE");
            currencyIsoCode = service.getAlphabeticCurrencyCode(currencyIsoCode);
            model.put("ALPHABETIC_CURRENCY_CODE", currencyIsoCode);
        }
    }

    /**
     * Takes the named list from the document and, for each row, replaces every listed key that has
     * a non-empty value with service.getCodeByISOCode of that value. Empty values stay as toList
     * produced them. The IExportService passed in is accepted here as an IRefsService. For
     * example, a CONTR row whose CONTR_CURRENCY is "EUR" gets the service's code for "EUR" in that
     * column.
     */
    private List<Map<String, Object>> replaceCodeByIsoCodeInListField(String listName, IRefsService service, InfExportDocument doc, String... keys) {
        InfExportContentList list;
        List<Map<String, Object>> model = (list = doc.getList(listName)).toList();
        for (int i = 0; i < model.size(); i++) {
            InfExportContent xc = list.get(i);
            for (String key : keys) {
                String value = xc.getValueByName(key);
                if (!Util.isEmpty(value))
                    model.get(i).put(key, service.getCodeByISOCode(value));
            }
        }
        return model;
    }
}
