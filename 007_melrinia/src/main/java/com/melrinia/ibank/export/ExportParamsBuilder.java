/*
 * Turns a flat map of short-keyed service fields into the named parameter maps a signed-document
 * report needs: buildStampParams fills the stamp and signature block, and buildDocumentParams
 * fills the payer, recipient and type-specific fields. Both methods only read the incoming map and
 * the two injected objects and return a new HashMap, so calls are independent and can come in any
 * order. They share parseDate and chooseOrDefault to turn date strings into dates and to prefer a
 * non-blank value over a fallback.
 */
package com.melrinia.ibank.export;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Преобразует параметры из формата, в котором получаем их из сервиса,
* в формат, требуемый генератором по подписи
*/
public class ExportParamsBuilder {
    /**
     * Source of the fallback values for client and bank fields, and of the locale name used for
     * type resolution and CURRENCY.
     */
    private final DateFormatter settings;
    private final PrintOptions services;

    public ExportParamsBuilder(DateFormatter settings, PrintOptions services) {
        this.settings = settings;
        this.services = services;
    }

    public Map buildStampParams(Map data) {
        Map params = new HashMap();
        String executionDate = (String) data.get("OD");
        String canceledExecutionDate = (String) data.get("CD");
        // EXECUTED_DATE falls back to OD only when CD is null; a blank CD is kept as it is.
        canceledExecutionDate = canceledExecutionDate == null ? executionDate : canceledExecutionDate;

        params.put("STAMP_DATE", executionDate);
        params.put("EXECUTED_DATE", canceledExecutionDate);
        params.put("iBANK_SYSTEM_DATE", data.get("IBD"));
        params.put("PRINT_SYSTEM_DATE", services.isIbsdEnabled());
        params.put("REF", data.get("REF"));
        params.put("SIGN_TYPE", "sign");
        params.put("PRINT_STAMP", String.valueOf(services.isPrintEnabled()));

        String credit = (String) data.get("C");
        // A blank C marks a debit document: OPER_TYPE D with status EXECUTED, otherwise C with
        // status ARRIVED. Both lines use the same test, so they always agree.
        params.put("OPER_TYPE", ExportTextUtils.isBlank(credit) ? "D" : "C");
        params.put("STAMP_STATUS", ExportTextUtils.isBlank(credit) ? StampStatus.EXECUTED : StampStatus.ARRIVED);

        String ownerKeyInfo = (String) data.get("OWNER_KEY_INF");
        String keyId = (String) data.get("KEY_ID");
        String signTime = (String) data.get("SIGN_TS");
        String operationId = (String) data.get("OPERID");

        // The signature block is filled only when key owner info, key id and sign time are all
        // non-blank. Otherwise INFO is the string false and no signature key is written.
        // OWNER_KEY_INF also serves as SIGNER_NAME, and OPERID is added whenever it is non-null,
        // even if blank.
        if (ExportTextUtils.isNotBlank(ownerKeyInfo) && ExportTextUtils.isNotBlank(keyId) && ExportTextUtils.isNotBlank(signTime)) {
            params.put("INFO", String.valueOf(services.isInfoVisible()));
            params.put("OWNER_KEY_INF", ownerKeyInfo);
            params.put("SIGNER_NAME", ownerKeyInfo);
            params.put("KEY_ID", keyId);
            params.put("SIGN_TS", signTime);
            if (operationId != null) {
                params.put("OPERID", operationId);
            }
            params.put("CURRENT_TIME", DateUtils.formatDate(new Date()));
            params.put("CHECK_SIGNS_RES", "true");
        } else {
            params.put("INFO", "false");
        }

        // A null or unparsable OD gives a null date, which is still passed to the settings
        // formatters. Each bank field keeps the map value when it is non-blank and otherwise uses
        // a formatted form of that date.
        Date currentDate = parseDate(executionDate);
        params.put("BANK_NAME", chooseOrDefault((String) data.get("UBN"), settings.formatDate(currentDate)));
        params.put("BANK_BIC", chooseOrDefault((String) data.get("UBB"), settings.formatDateTime(currentDate)));
        params.put("BANK_ACC", chooseOrDefault((String) data.get("UBA"), settings.formatTime(currentDate)));
        return params;
    }

    /**
     * Which keys appear depends on the debit/credit direction and on the resolved document type,
     * so the returned key set is not fixed.
     */
    public Map buildDocumentParams(Map data) {
        Map params = new HashMap();
        /*Список разновидностей Платежных поручений и мемориальных ордеров, для которых
        параметры реквизитов плательщика и получателя переопределяются*/
        final List SPECIFIC_TYPES = Arrays.asList(DocumentType.ENCASHED_CONTRACT, DocumentType.MEMORIAL_ORDER,
                DocumentType.PAYMENT, DocumentType.PAYMENT_ORDER);

        String documentDate = (String) data.get("DD");
        params.put("DATE_DOC", parseDate(documentDate));
        params.put("NUM_DOC", data.get("ND"));

        //создаем переменные для инъекции в параметры отчета
        String unitName = (String) data.get("UN");
        // A non-blank UN switches name, INN and KPP to UN, UI and UKPP together. With UN blank,
        // all three come from the settings getters, even if UI or UKPP are present.
        boolean isUEnable = !ExportTextUtils.isBlank(unitName);
        String clientName = isUEnable ? unitName : settings.getDatePattern();
        String clientInn = isUEnable ? (String) data.get("UI") : settings.getTimePattern();
        String clientKpp = isUEnable ? (String) data.get("UKPP") : settings.getDateTimePattern();
        // The account prefers UA and falls back to AC when UA is blank.
        String clientAccount = chooseOrDefault((String) data.get("UA"), (String) data.get("AC"));

        // The fallback date uses DD when it is non-blank, else OD. For example, with DD blank, a
        // ten-character OD is parsed with the date-only pattern.
        Date currentDate = parseDate(chooseOrDefault(documentDate, (String) data.get("OD")));
        String clientBankName = chooseOrDefault((String) data.get("UBN"), settings.formatDate(currentDate));
        String clientBankBic = chooseOrDefault((String) data.get("UBB"), settings.formatDateTime(currentDate));
        String clientBankAccount = chooseOrDefault((String) data.get("UBA"), settings.formatTime(currentDate));

        String credit = (String) data.get("C");
        // For a debit document (C blank), the counterparty C* fields are the recipient and the
        // client is the payer; the payer block below swaps these roles for credit. The amount
        // comes from D for debit and from C for credit, and a null or non-numeric string makes the
        // BigDecimal constructor throw.
        boolean debitFirst = ExportTextUtils.isBlank(credit);

        //параметры с общим значением в нескольких видах документов
        params.put("AMOUNT", debitFirst ? new BigDecimal((String) data.get("D")) : new BigDecimal(credit));
        params.put("RCPT_INN", debitFirst ? (String) data.get("CI") : clientInn);
        params.put("RCPT_NAME", debitFirst ? (String) data.get("CN") : clientName);
        params.put("RCPT_ACCOUNT", debitFirst ? (String) data.get("CA") : clientAccount);
        params.put("RCPT_BANK_NAME", debitFirst ? (String) data.get("CBN") : clientBankName);
        params.put("RCPT_BANK_BIC", debitFirst ? (String) data.get("CBB") : clientBankBic);
        params.put("RCPT_BANK_ACC", debitFirst ? (String) data.get("CBA") : clientBankAccount);

        DocumentType documentType = DocumentType.resolve((String) data.get("OC"), settings.getLocaleName());

        // Recipient KPP is written for the four specific types plus cash payment declarations and
        // bank orders. The payer-side KPP key below is written only for the four specific types.
        if (SPECIFIC_TYPES.contains(documentType) || documentType == DocumentType.CASH_PAYMENT_DECLARATION || documentType == DocumentType.BANK_ORDER) {
            params.put("RCPT_KPP", debitFirst ? (String) data.get("CKPP") : clientKpp);
        }

                /*Ниже идут значения плательщика, подставляемые зеркально относительно получателя:
                   для дебетового документа плательщиком является клиент, для кредитового - контрагент*/
        params.put("PAYER_INN", debitFirst ? clientInn : (String) data.get("CI"));
        params.put("PAYER_NAME", debitFirst ? clientName : (String) data.get("CN"));
        params.put("PAYER_ACCOUNT", debitFirst ? clientAccount : (String) data.get("CA"));
        params.put("PAYER_BANK_NAME", debitFirst ? clientBankName : (String) data.get("CBN"));
        params.put("PAYER_BANK_BIC", debitFirst ? clientBankBic : (String) data.get("CBB"));
        params.put("PAYER_BANK_ACC", debitFirst ? clientBankAccount : (String) data.get("CBA"));

        if (SPECIFIC_TYPES.contains(documentType)) {
            params.put("KPP", debitFirst ? clientKpp : (String) data.get("CKPP"));
        }

        if (SPECIFIC_TYPES.contains(documentType)) {
            // Among the specific types, REZ_FIELD needs localized settings and is skipped for
            // encashed contracts. The charge block is skipped only for memorial orders.
            if (settings.isLocalized() && documentType != DocumentType.ENCASHED_CONTRACT) {
                params.put("REZ_FIELD", data.get("RF"));
            }

            if (documentType != DocumentType.MEMORIAL_ORDER) {
                params.put("CHARGE_CREATOR", data.get("CC"));
                params.put("CHARGE_BASIS", data.get("CB"));
                params.put("CHARGE_TYPE", data.get("CT"));
                params.put("CHARGE_NUM_DOC", data.get("CND"));
                params.put("CHARGE_DATE_DOC", data.get("CDD"));
                params.put("CHARGE_KBK", data.get("CK"));
                params.put("CHARGE_OKATO", data.get("CO"));
                params.put("CHARGE_PERIOD", data.get("CP"));
            }

            params.put("QUEUE", data.get("QUEUE"));
            params.put("PAYMENT_DETAILS", data.get("NP"));
        }

        List CODED_TYPES = Arrays.asList(DocumentType.PAYMENT, DocumentType.PAYMENT_ORDER, DocumentType.PAYMENT_REQUEST,
                DocumentType.ENCASHED_CONTRACT);

        if (CODED_TYPES.contains(documentType)) {
            params.put("CODE", data.get("CODE"));
        }

        if (documentType != DocumentType.ACCREDITIV) {
            params.put("PAYMENT_TYPE", data.get("PT"));
        }

        // CHARGE_OKATO is written for every type, so it is present even where the charge block was
        // skipped.
        params.put("CHARGE_OKATO", data.get("CO"));

        switch (documentType) {
            case CASH_PAYMENT_DECLARATION:
                params.put("PAYMENT_DETAILS", data.get("NP"));
                break;
            case PAYMENT_REQUEST: {
                params.put("CONDITION_PAY", data.get("CONDITION_PAY"));
                String conditionPayType = (String) data.get("CONDITION_PAY_TYPE");
                // CONDITION_PAY_TYPE maps 1 and 0 to the two acceptance labels; any other value,
                // including null, gives an empty string.
                params.put("CONDITION_PAY_TYPE", "1".equals(conditionPayType) ? "С акцептом" : "0".equals(conditionPayType) ? "Без акцепта" : "");
                params.put("TYPE_OPER", documentType.formatCode());
                params.put("PAYMENT_REQUEST_DETAILS", data.get("NP"));
                params.put("QUEUE", data.get("QUEUE"));
            }
            break;
            case ACCREDITIV: {
                params.put("IS_ACC", true);
                params.put("TOVAR_NAME", data.get("NP"));
                params.put("ACC_40901", ExportTextUtils.nullToEmpty(debitFirst ? (String) data.get("CA") : clientAccount));
            }
            break;
            case PAYMENT_ORDER:
                params.put("NUM_PARTIAL_PAY", data.get("NPP"));
                params.put("PAY_DOC_CIPHER", data.get("PDC"));
                params.put("PAY_DOC_NUM", data.get("PDN"));
                params.put("PAY_DOC_DATE", parseDate((String) data.get("PDD")));
                params.put("REMAINDER_SUM", data.get("RS"));
                break;
            case BANK_ORDER:
                // There is no break here. Bank orders fall through and also get PAYMENT_DETAILS
                // and the memorial-order keys, and cash checks fall through to the memorial-order
                // keys; adding a break would drop those keys.
                params.put("QUEUE", data.get("QUEUE"));
            case CASH_CHECK:
                params.put("PAYMENT_DETAILS", data.get("NP"));
            case MEMORIAL_ORDER:
                /* тип валюты */
                params.put("CURRENCY", settings.getLocaleName());

                String rurSumm = (String) data.get("RP");
                // RUR_OPER_AMOUNT is added only for a non-blank RP, so the key may be absent.
                if (ExportTextUtils.isNotBlank(rurSumm)) {
                    params.put("RUR_OPER_AMOUNT", new BigDecimal(rurSumm));
                }
                params.put("OPER_CODE", data.get("OC"));
                break;
        }

        return params;
    }

    /**
     * The pattern is chosen by length: exactly ten characters uses day.month.year, and any other
     * length also expects hours and minutes, so a shorter date-only value fails. A null input or a
     * ParseException yields null rather than an exception.
     */
    private Date parseDate(String jasperDate) {
        try {
            SimpleDateFormat properDateFormat = jasperDate != null ? new SimpleDateFormat(jasperDate.length() == 10 ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm") : null;
            return jasperDate != null ? properDateFormat.parse(jasperDate) : null;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The default is returned whenever the chosen value is blank, so the result can still be blank
     * or null if the default is.
     */
    private String chooseOrDefault(String chosenValue, String defaultValue) {
        if (ExportTextUtils.isBlank(chosenValue)) {
            return defaultValue;
        }
        return chosenValue;
    }
}
