/*
 * Builds two sentences and a verbal amount for a printed currency sale form and puts them into
 * userData. prepareContent reads the bank name, sale sum, sale currency and commission account
 * from the export document. prepareRecallContent reads the sale sum and currency from userData
 * instead and renders only the verbal amount, passing true where prepareContent passes false.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Формирование данных для печати документа продажи валюты
 */
public class RncbCurrencySaleContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // Имя банка покупки из клиентских данных документа
        String bankName = exportDocument.getValueByName("CLN_BNK_NAME");

        // ************ Строка с разрешением на продажу ************
        StringBuilder sb = new StringBuilder();
        // CLN_BNK_NAME is appended as is, so a null name prints as the text "null".
        sb.append("Просим ").append(bankName).append(" продать валюту");
        String saleSum = exportDocument.getValueByName("SALE_SUM");
        // The amount clause is added only when SALE_SUM is present. With a sum it reads "продать
        // валюту <sum> (<currency>) за рубли…", and without one it reads "продать валюту за
        // рубли…".
        if (saleSum != null)
            sb.append(" ").append(saleSum).append(" (").append(
                    exportDocument.<String>getValueByName("SALE_CURRENCY")).append(")");
        sb.append(" за рубли на следующих условиях:");
        userData.put("ASKING_FOR_SALE_INFO", sb.toString());

        // ************ Строка с комиссией ************
        sb = new StringBuilder("в российских рублях N ");
        String commissionAccount = exportDocument.getValueByName("COMMISSION_ACCOUNT");
        // A missing commission account becomes an underlined blank, as in the purchase form.
        if (commissionAccount != null)
            sb.append("<u>").append(commissionAccount).append("</u>");
        else
            sb.append("<u>____________________</u>");
        // CLN_BNK_NAME is read again here; it is the same value held in bankName.
        sb.append(" в ").append(exportDocument.getValueByName("CLN_BNK_NAME"))
                .append(" либо удержать из суммы рублей, вырученных от продажи иностранной валюты.");
        userData.put("COMMISSION_INFO", sb.toString());

        // ************ Сумма продажи прописью ************
        userData.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(exportService,
                (BigDecimal) exportDocument.get("SALE_SUM"), (String) exportDocument.get("SALE_CURRENCY"),
                false));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        userData.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get("SALE_SUM"), (String) userData.get("SALE_CURRENCY"),
                        true));
    }
}
