/*
 * Builds the text fragments for a printed currency purchase form and stores them in the userData
 * map under fixed keys. prepareContent reads fields from the export document and uses
 * TRANSFER_KIND to decide whether the purchased currency goes to an account inside the bank or
 * outside. From that it composes the currency-account, rouble-account, commission and
 * purchase-currency strings, reusing one shortened bank name. prepareRecallContent instead reads
 * the purchase sum and currency already present in userData and adds only their verbal form.
 * appendAccountNumber is the shared helper that writes "N " and then either the underlined account
 * or a blank line.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.entity.MMBankCurrencyPurchaseRefs;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Формирование данных для печати документа покупки валюты
 */
public class RncbCurrencyPurchaseContentPreparer implements IUserDataContentPreparer {
    /**
     * TRANSFER_KIND and SALE_KIND must be present and equal to an enum constant name, because
     * valueOf throws on null or an unknown name. CLN_BNK_NAME must be non-null, since contains is
     * called on it. The shortened name cuts at the last comma, so "Alpha, Beta, Gamma" becomes
     * "Alpha, Beta", and a name without commas is kept whole.
     */
    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        // Признак покупки валюты на наш банк
        boolean buyByOurBank = MMBankCurrencyPurchaseRefs.TransferKind.valueOf(
                exportDocument.<String>getValueByName("TRANSFER_KIND")) == MMBankCurrencyPurchaseRefs.TransferKind.INSIDE;
        // Имя банка продажи из клиентских данных документа
        String bankName = exportDocument.getValueByName("CLN_BNK_NAME");
        // Имя банка без части после последней запятой, если она там есть
        String shortBankName = (bankName.contains(",") ?
                bankName.substring(0, bankName.lastIndexOf(",")) : bankName);

        // ************ Номер счета для покупки валюты ************
        StringBuilder sb = new StringBuilder();
        // The outside form reads "N <account> в банке <bic type> <bic>", then an optional country
        // code, then the optional name, address and info parts. A missing OUTSIDE_BNK_BIC_TYPE
        // falls back to the BIC constant.
        if (!buyByOurBank) {
            // Покупаем на сторонний счет
            sb.append("N ").append(Util.defaultString(exportDocument.getValueByName("OUTSIDE_PURCHASE_ACCOUNT")))
                    .append(" в банке ").append(
                            MMBankCurrencyPurchaseRefs.BicType.valueOf(exportDocument.<String>getValueByName("OUTSIDE_BNK_BIC_TYPE") == null ? "BIC"
                                    : exportDocument.getValueByName("OUTSIDE_BNK_BIC_TYPE"))).append(" ");
            sb.append(Util.defaultString(exportDocument.getValueByName("OUTSIDE_BNK_BIC")));
            // The country code clause is added only when the field is present, so a missing code
            // leaves no dangling ", Country Code".
            if (exportDocument.<String>getValueByName("OUTSIDE_BNK_COUNTRY_CODE") != null)
                sb.append(", Country Code ").append(exportDocument.getValueByName("OUTSIDE_BNK_COUNTRY_CODE"));
            // Each optional item gets its "; " separator only when present. With the name set, the
            // address null and the info set, the tail is "; <name>; <info>".
            String[] items = {"OUTSIDE_BNK_NAME", "OUTSIDE_BNK_ADDR", "OUTSIDE_PURCHASE_INFO"};
            for (String item : items) {
                String itemValue = exportDocument.getValueByName(item);
                if (itemValue != null)
                    itemValue = new StringBuilder().append("; ").append(itemValue).toString();
                sb.append(itemValue != null ? itemValue : "");
            }

        } else {
            // Покупаем на счет, открытый в нашем банке
            String insideAccount = exportDocument.getValueByName("INSIDE_PURCHASE_ACCOUNT");
            // With a null inside account the text starts directly with " в <bank>", with no "N".
            if (insideAccount != null)
                insideAccount = new StringBuilder().append("N ").append(insideAccount).toString();
            sb.append(insideAccount != null ? insideAccount : "").append(" в ").append(shortBankName);
        }
        userData.put("CURRENCY_ACC_INFO", sb.toString());

        // The rouble sale account uses the same shortened bank name as the inside branch.
        userData.put("ORGANIZATION_ACC_INFO", exportDocument.getValueByName("SALE_ACCOUNT") + " в " + shortBankName);

        // ************ тип (вид) счета списания в руб. ************
        boolean isWriting = MMBankCurrencyPurchaseRefs.SaleKind.valueOf(exportDocument.<String>getValueByName("SALE_KIND")) == MMBankCurrencyPurchaseRefs.SaleKind.WRITING;

        // The raw flag is exported for the template, and the same flag picks the TYPE_ACCOUNT
        // label.
        userData.put("IS_WRITING", isWriting);
        userData.put("TYPE_ACCOUNT", isWriting ? "Счет в рублях N" : "Лицевой счет в российских рублях N");

        // ************ Номер счета для списания комиссии ************
        sb = new StringBuilder();
        sb.append(" в российских рублях/со счета в иностранной валюте ");
        // appendAccountNumber turns a missing COMMISSION_ACCOUNT into an underlined blank to be
        // filled in by hand.
        appendAccountNumber(sb, exportDocument.getValueByName("COMMISSION_ACCOUNT"));
        userData.put("COMMISSION_INFO", sb.toString());

        // ************ Данные для списания комиссии при перечислении или выдаче ************
        StringBuilder textSB = new StringBuilder();
        sb = new StringBuilder();

        // For outside purchases, TRANSFER_COMMISSION_KIND decides which of the rouble and currency
        // accounts are filled. Any kind not listed leaves both null, and both print as blanks. If
        // parseValue yields null, the switch throws NullPointerException.
        if (!buyByOurBank) {
            // Покупка валюты не на наш счет. Указываем счета списания комиссии
            textSB.append("перевод просим удержать из суммы российских рублей, перечисленных на покупку валюты со счета");
            MMBankCurrencyPurchaseRefs.CommissionKind kind = MMBankCurrencyPurchaseRefs.CommissionKind.parseValue(exportDocument.<String>getValueByName("TRANSFER_COMMISSION_KIND"));
            String rubAccountNumber = null;
            String currAccountNumber = null;
            switch (kind) {
                case RUB_ACC:
                    rubAccountNumber = exportDocument.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
                    break;
                // There is no break here on purpose: RUB_AND_CURR_ACC takes the rouble account
                // from SALE_ACCOUNT and falls into CURR_ACC to also set the currency account.
                case RUB_AND_CURR_ACC:
                    rubAccountNumber = exportDocument.getValueByName("SALE_ACCOUNT");
                case CURR_ACC:
                    currAccountNumber = exportDocument.getValueByName("TRANSFER_COMMISSION_ACCOUNT");
                    break;
            }

            // Both accounts are always written. With RUB_ACC the rouble slot shows the underlined
            // account and the currency slot shows the EMPTY_UNDERLINE blank.
            appendAccountNumber(sb, rubAccountNumber).append(" в российских рублях/со счета в иностранной валюте ");
            appendAccountNumber(sb, currAccountNumber);
        } else {
            // Покупка валюты на наш собственный счет. Указываем, чтоб взять со счета продажи
            textSB.append("перевод просим списать с указанного счета в российских рублях/со счета в иностранной валюте");
            // The inside case always prints a fixed blank underline instead of an account number.
            sb.append("N <u>____________________</u>");
        }

        // Both commission keys are set on either branch, so the template always finds them.
        userData.put("TEXT_TRANS_COMMISSION_INFO", textSB.toString());
        userData.put("TRANS_COMMISSION_INFO", sb.toString());

        // ************ Данные о валюте покупки ************
        userData.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(exportService,
                (String) exportDocument.get("PURCHASE_CURRENCY")));
        // The verbal purchase sum uses PURCHASE_SUM and PURCHASE_CURRENCY, trimmed to an empty
        // string when absent.
        userData.put("VERBAL_PURCHASE_CURRENCY", Util.trimToEmpty(Util.currency2Verbal(exportService,
                (BigDecimal) exportDocument.get("PURCHASE_SUM"),
                (String) exportDocument.get("PURCHASE_CURRENCY"))));
    }

    /**
     * Reads PURCHASE_SUM and PURCHASE_CURRENCY from userData rather than from the document, so
     * those keys must already be there; prepareContent here does not write them.
     */
    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> userData) {
        userData.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        (BigDecimal) userData.get("PURCHASE_SUM"), (String) userData.get("PURCHASE_CURRENCY"),
                        true));
    }

    /**
     * Добавление в переданный StringBuilder номера счета, предваряя его символом N, а если номер счета
     * не указан, то линию из нижних подчеркиваний
     * @param sb строитель строки
     * @param acc номер счета
     * @return переданный строитель
     */
    private StringBuilder appendAccountNumber(StringBuilder sb, String acc) {
        // "N " is written in both cases, so the result always reads as a numbered account, filled
        // or blank.
        sb.append("N ");
        if (acc == null)
            return sb.append(MMBankCurrencyPurchaseRefs.EMPTY_UNDERLINE);
        else
            return sb.append("<u>").append(acc).append("</u>");
    }
}
