/*
 * Sets three boolean params that tell the template which purchase type applies, and builds verbal
 * sum-with-currency strings for the purchase and sale amounts. For the main print, the type comes
 * from "PURCHASE_TYPE" or, when that is absent, is inferred from which account field is filled,
 * and the amounts are read from the document. For the recall form, the amounts and currencies are
 * read from params instead, so they must already be there.
 */
package com.melrinia.ibank.print.document.content.absolutbank;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.PurchaseType;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Определяет тип покупки и преобразует суммы покупки/продажи для печати и отзыва.
 */
public class AbsolutCurrencyConvertPreparer implements IUserDataContentPreparer {

    /**
     * Each flag is true only when the resolved type equals its constant; a resolved type that is
     * none of the three leaves all three flags false.
     */
    private static final String IS_INNER_PURCHASE_TYPE = "IS_INNER_PURCHASE_TYPE";

    private static final String IS_INTER_PURCHASE_TYPE = "IS_INTER_PURCHASE_TYPE";

    private static final String IS_SWIFT_PURCHASE_TYPE = "IS_SWIFT_PURCHASE_TYPE";

    /**
     * @inheritDoc
     */
    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
        String purchaseTypeStr = document.getValueByName("PURCHASE_TYPE");
        PurchaseType purchaseType;

        // Inference order matters: if both account fields are filled, INNER wins, and SWIFT is the
        // fallback when neither is filled.
        if(purchaseTypeStr == null) {
            if(document.getValueByName("INSIDE_PURCHASE_ACCOUNT") != null){
                purchaseType = PurchaseType.INNER;

            } else if(document.getValueByName("RUS_OUTSIDE_PURCHASE_ACCOUNT") != null){
                purchaseType = PurchaseType.INTER;

            } else {
                purchaseType = PurchaseType.SWIFT;
            }

        } else {
            // An explicit type takes precedence even if the account fields would suggest another
            // one.
            purchaseType = PurchaseType.getValueByType(purchaseTypeStr);
        }
        params.put(IS_INNER_PURCHASE_TYPE, PurchaseType.INNER == purchaseType);
        params.put(IS_INTER_PURCHASE_TYPE, PurchaseType.INTER == purchaseType);
        params.put(IS_SWIFT_PURCHASE_TYPE, PurchaseType.SWIFT == purchaseType);

        // A default of false is put only when the document has no value; when it has one, nothing
        // is written to params here.
        if(document.getValueByName("GENERAL_AGREEMENT_FLAG") == null){
            params.put("GENERAL_AGREEMENT_FLAG", false);
        }

        // Сумма на покупку

        params.put("PURCHASE_SUM_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("PURCHASE_SUM"), (String) document.get("PURCHASE_CURRENCY"), true));

        // Сумма продажи

        params.put("SALE_SUM_WITH_CURRENCY", Util.sumToVerbalByCurrency(service,
                (BigDecimal) document.get("SALE_SUM"), (String) document.get("SALE_CURRENCY"), true));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument document, Map<String, Object> params) {

        // Сумма продажи

        params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(service, (BigDecimal) params.get("SALE_SUM"),
                        (String) params.get("SALE_CURRENCY"), false));

        // Сумма на покупку

        params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(service, (BigDecimal) params.get("PURCHASE_SUM"),
                        (String) params.get("PURCHASE_CURRENCY"), false));
    }
}
