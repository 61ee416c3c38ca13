/*
 * Builds the data for an invoice print form. It rewrites "^n" powers in goods units as HTML
 * superscripts, puts the recipient, bank and signer fields into the content map, and assembles the
 * pipe-separated payment text for a QR code. The amount appears twice, once as whole kopecks in
 * Sum and once as a two-decimal figure inside Purpose. Whether the purpose mentions VAT depends on
 * whether any goods row has an NDS_RATE.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfOrganization;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс, отвечающий за подготовку данных для заполнения печатной формы "Счет на оплату"
 */
public class WebliteInvoiceContentPreparer implements IUserDataContentPreparer {
    /**
     * Константы для QR-кода
     */
    private static final String QR_CODE_SERVICE_DATA = "ST00012|";

    /**
     * Placeholders {7} and {8} hold the optional "|PayeeINN=…" and "|KPP=…" segments, or empty
     * strings when those values are blank.
     */
    private static final String QR_CODE_TEMPLATE = "Name={0}|PersonalAcc={1}|BankName={2}|BIC={3}|CorrespAcc={4}|"
        + "Sum={5}|Purpose={6}{7}{8}";

    private static final String QR_CODE_TEMPLATE_PURPOSE = "Оплата по счету №{0} от {1} на сумму {2} руб. {3}";

    private static final String QR_CODE_TEMPLATE_INN = "|PayeeINN={0}";

    private static final String QR_CODE_TEMPLATE_KPP = "|KPP={0}";

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> content) {
        // Подготавливаем единицы измерения товаров к HTML-формату
        prepareGoodsUnits(content);

        // The bank name and correspondent account come from reference data, but the BIC and
        // account come from the document's own fields.
        InfBank bank = service.getBankInfoFromRef(document);
        InfOrganization rcpt = service.getOrganization(document.getOwnerId());

        boolean withVat = false;
        final Object goods = content.get("GOODS");
        // VAT is considered present as soon as any single goods row has a non-null NDS_RATE.
        if (goods != null && ((List<Map<String, String>>) goods).stream().anyMatch(good -> good.get("NDS_RATE") != null)) {
            withVat = true;
        }

        String name = rcpt.getName();
        String account = document.getValueByName("RCPT_ACCOUNT");
        String bankName = bank.getName();
        String bic = document.getValueByName("RCPT_BANK_BIC");
        String corrAccount = bank.getBillCorr();

        String documentNumber = document.getValueByName("NUM_DOC");
        String documentDate = document.getValueByName("DATE_DOC");
        BigDecimal totalAmountBigDecimal = document.getValueByName("TOTAL_AMOUNT_WITH_NDS") == null
            ? BigDecimal.ZERO
            : new BigDecimal(document.getValueByName("TOTAL_AMOUNT_WITH_NDS"));
        // Sum is given in kopecks: "1234.56" becomes "123456". toBigInteger drops anything past
        // the cents, so "10.005" becomes "1000".
        String totalAmount = totalAmountBigDecimal
            .multiply(new BigDecimal(100))
            .toBigInteger().toString();
        String totalNdsAmount = document.getValueByName("TOTAL_NDS_AMOUNT") == null
            ? "0.00"
            : document.getValueByName("TOTAL_NDS_AMOUNT");
        String purposeAdditional = withVat
            ? "в т.ч НДС - " + totalNdsAmount + " руб."
            : "НДС не облагается";
        // Here the same total is shown with exactly two decimals and a dot separator, so 1234.5
        // prints as "1234.50".
        String purpose = MessageFormat.format(QR_CODE_TEMPLATE_PURPOSE, documentNumber, documentDate, getDecimalFormat().format(totalAmountBigDecimal), purposeAdditional);

        String inn = (String) rcpt.getAttribute("INN");
        String kpp = (String) rcpt.getAttribute("KPP");
        String qrCodeText = createQrCodeText(name, account, bankName, bic, corrAccount, totalAmount, purpose, inn, kpp);

        String fullName = service.getBossFullName();
        content.put("RCPT_NAME", name);
        content.put("RCPT_ADDRESS", rcpt.getAttribute("ADDRESS"));
        content.put("RCPT_BANK_NAME", bankName);
        content.put("RCPT_INN", inn);
        content.put("RCPT_KPP", kpp);
        content.put("CORR_ACCOUNT", corrAccount);
        // The service-provided full name takes priority; the organization's FIO attribute is used
        // only when that name is null.
        content.put("CLIENT_NAME", fullName != null ? fullName : rcpt.getAttribute("FIO"));
        content.put("QR_CODE_TEXT", qrCodeText);
    }

    /**
     * Метод для формирования HTML-представления единиц измерения товаров
     */
    private void prepareGoodsUnits(Map<String, Object> content) {
        final Object goods = content.get("GOODS");
        // Content with a missing or non-list GOODS entry is left unchanged.
        if (!(goods instanceof List)) {
            return;
        }

        List<Map<String, String>> goodsList = (List<Map<String, String>>) goods;
        goodsList.forEach(good -> {
            // Map.replace changes only rows that already have a UNIT key, so the HTML conversion
            // adds no new entries.
            good.replace("UNIT", toHtmlPower(good.get("UNIT")));
        });
    }

    /**
     * Получение формата десятичного числа
     */
    private DecimalFormat getDecimalFormat() {
        // A fresh formatter is built on every call, with no grouping and a fixed two fraction
        // digits, so no formatter state is shared between calls.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(dfs);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat;
    }

    /**
     * Формирование текста для QR-кода
     */
    private String createQrCodeText(String name, String account, String bankName,
                                    String bic, String corrAccount, String totalAmount,
                                    String purpose, String inn, String kpp) {
        // Формируем основные данные
        StringBuilder result = new StringBuilder(QR_CODE_SERVICE_DATA);
        // The result looks like
        // "ST00012|Name=…|PersonalAcc=…|BankName=…|BIC=…|CorrespAcc=…|Sum=…|Purpose=…", followed
        // by the INN and KPP segments only when present.
        String qrCodeData = MessageFormat.format(QR_CODE_TEMPLATE, name,
            account, bankName,
            bic, corrAccount,
            totalAmount, purpose,
            Util.isNotBlank(inn) ? MessageFormat.format(QR_CODE_TEMPLATE_INN, inn) : "",
            Util.isNotBlank(kpp) ? MessageFormat.format(QR_CODE_TEMPLATE_KPP, kpp) : "");
        result.append(qrCodeData);

        return result.toString();
    }
    /**
     * Преобразование единиц измерения товаров к HTML-формату
     */
    private String toHtmlPower(String numbers) {
        // Text without any "^" is returned unchanged.
        if (Util.isBlank(numbers) || !numbers.contains("^")) {
            return numbers;
        }
        final String HTML_POWER_TPL = "<sup><small>{0}</small></sup>";
        final Pattern POWER_PATTERN = Pattern.compile("\\^\\s*\\d+");

        Matcher m;
        // Each pass replaces only the first "^digits" match and then rescans, so "м^2" becomes
        // "м<sup><small>2</small></sup>". The loop ends once no caret followed by digits remains;
        // a caret with no digits after it stays as it is.
        while ((m = POWER_PATTERN.matcher(numbers)).find()) {
            int s = m.start();
            // The exponent is the whole match except the caret, so any spaces after it are kept:
            // "м^ 3" puts " 3" inside the tags.
            String absNum = numbers.substring(s + 1, m.end());

            numbers = m.replaceFirst(MessageFormat.format(HTML_POWER_TPL, absNum)); // степень в верхний индекс
        }

        return numbers;
    }
}
