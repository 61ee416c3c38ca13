/*
 * Builds print data for a currency conversion: bank details text, an inside-transfer flag, both
 * currency codes and both amounts in words. The bank text is assembled from inside or outside bank
 * fields, depending on TRANSFER_KIND. The recall variant rebuilds only the two verbal amounts and
 * reads them from data. All verbal amounts here pass flag false.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class CurrencyConvertContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        StringBuilder bankDetail = new StringBuilder();
        // Only the exact value "INSIDE" selects the inside branch. Null or any other kind goes to
        // the outside branch.
        boolean isInside = "INSIDE".equals(doc.get("TRANSFER_KIND"));

        if(isInside) {
            String name = doc.getValueByName("CLN_BNK_NAME");
            String iban = doc.getValueByName("INSIDE_PURCHASE_ACCOUNT");
            // With an account the text reads like "<account> в <bank name>"; without one, only the
            // bank name is appended.
            bankDetail.append(iban == null ? "" : iban + " в ").append(name);
        } else {
            String code = doc.getValueByName("OUTSIDE_BNK_COUNTRY_CODE");
            String bic = doc.getValueByName("OUTSIDE_BNK_BIC");
            String bicType = doc.getValueByName("OUTSIDE_BNK_BIC_TYPE");
            String name = doc.getValueByName("OUTSIDE_BNK_NAME");
            String address = doc.getValueByName("OUTSIDE_BNK_ADDR");
            String iban = doc.getValueByName("OUTSIDE_PURCHASE_ACCOUNT");

            // The BIC is resolved before any output is built. An unsupported type therefore throws
            // and leaves data without any of this preparer's keys.
            bic = getBic(bic, bicType);
            // The length check runs after the account and BIC are appended, so "; " is added when
            // either is present. For example, with no account, BIC "ABC", type "SWIFT" and code
            // "RU" the result is "SWIFT ABC; Country Code RU", then a newline, then the name line
            // and the address.
            bankDetail.append(iban == null ? "" : iban + " в ")
                    .append(bic).append(bankDetail.length() == 0 ? "" : "; ")
                    .append(code == null ? "" : "Country Code " + code).append("\n")
                    .append(name == null ? "" : name + "\n")
                    .append(Util.defaultString(address));
        }

        data.put("IS_INSIDE", isInside);
        data.put("BANK_DETAIL", bankDetail.toString());
        data.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) doc.get("PURCHASE_CURRENCY")));
        data.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) doc.get("SALE_CURRENCY")));
        data.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) doc.get("SALE_SUM"), (String) doc.get("SALE_CURRENCY"), false));
        data.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) doc.get("PURCHASE_SUM"), (String) doc.get("PURCHASE_CURRENCY"), false));
    }

    /**
     * The recall variant takes SALE_SUM, SALE_CURRENCY, PURCHASE_SUM and PURCHASE_CURRENCY from
     * data, so they must already be there.
     */
    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) data.get("SALE_SUM"), (String) data.get("SALE_CURRENCY"), false));
        data.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) data.get("PURCHASE_SUM"), (String) data.get("PURCHASE_CURRENCY"), false));
    }

    /**
     * Prefixes the BIC with its type label. A null BIC gives "". A null type gives "BIC " plus the
     * code, and "SWIFT" gives "SWIFT " plus the code. Any other type throws
     * IllegalArgumentException.
     */
    private String getBic(String bic, String bicType) {
        if (bic == null) return "";
        else if (bicType == null) return "BIC " + bic;
        else if ("SWIFT".equals(bicType)) return "SWIFT " + bic;
        else throw new IllegalArgumentException("Неподдерживаемый тип БИКа: " + bicType);
    }
}
