/*
 * Turns a flat map of document values, keyed by short codes, into the parameter maps that a
 * printed bank document is filled from. prepareBankData builds the stamp, signature and
 * bank-detail parameters. prepareUserData builds the amount, payer and recipient parameters, plus
 * the fields specific to each document type, which is chosen from the operation code and the
 * account currency. Both methods fall back to the user's profile in IUserAccountInfo when the
 * document leaves a field blank, and both parse dates through convertToDate. The methods share no
 * state beyond the two injected services, so they can be called in any order.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.IExportService;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Хелпер для работы с данными документа
 *
 */
public class CommonOpersDocumentContentHelper {
    /**
     * Passed together with the key id to getKeyInfo when the signing key is looked up.
     */
    private static final int BANK_EMPLOYER = 2;

    private final IUserAccountInfo userAccountInfo;
    private final IExportService exportService;

    public CommonOpersDocumentContentHelper(IUserAccountInfo userAccountInfo, IExportService exportService) {
        this.userAccountInfo = userAccountInfo;
        this.exportService = exportService;
    }

    /**
     * Dates are stored here as the raw strings from the map, while prepareUserData stores DATE_DOC
     * as a parsed Date.
     */
    public Map<String, Object> prepareBankData (Map<String, String> docVals) {
        Map<String, Object> params = new HashMap<>();
        String operDate = docVals.get("OD");
        String contractDate = docVals.get("CD");
        // When the map has no "CD", the executed date equals the stamp date taken from "OD".
        if (contractDate == null) {
            contractDate = operDate;
        }
        // даты документа
        params.put("STAMP_DATE", operDate);
        params.put("EXECUTED_DATE", contractDate);
        // системные даты
        params.put("iBANK_SYSTEM_DATE", docVals.get("IBD"));
        params.put("PAYMENT_BANK_ACCEPTANCE_DATA", docVals.get("IBD"));
        // Print settings are loaded once per call and drive PRINT_SYSTEM_DATE, PRINT_STAMP and the
        // INFO flag below.
        IPrintSettings printSettings = exportService.loadPrintSettings();
        params.put("PRINT_SYSTEM_DATE", printSettings.isPrintSystemDate());
        // другие параметры документа
        params.put("REF", docVals.get("REF"));
        // данные подтверждения ЭП
        params.put("SIGN_TYPE", "sign");
        params.put("PRINT_STAMP", String.valueOf(printSettings.isBankStamp()));
        // Печать штампа банка для плательщика и/или получателя
        boolean isRcpt = !Util.isBlank(docVals.get("C"));
        params.put("OPER_TYPE", isRcpt ? "C" : "D");
        params.put("STAMP_STATUS", StampStatus.EXECUTED);
        params.put("IS_PAYER_BANK_STAMP", String.valueOf(!isRcpt));
        String signer = docVals.get("OWNER_KEY_INF");
        String keyId = docVals.get("KEY_ID");
        String signs = docVals.get("SIGN_TS");
        // The signature block is filled only when signer, key id and timestamp are all non-blank;
        // if any one is missing, INFO is "false" and no signer keys are added.
        if (Util.isNotBlank(signer) && Util.isNotBlank(keyId) && Util.isNotBlank(signs)) {
            params.put("INFO", String.valueOf(printSettings.isServiceInfo()));
            params.put("OWNER_KEY_INF", signer);
            params.put("SIGNER_NAME", signer);
            params.put("KEY_ID", keyId);
            // A non-numeric KEY_ID makes Long.parseLong throw NumberFormatException out of this
            // method.
            KeyInfo keyInfo = exportService.getKeyInfo(Long.parseLong(keyId), BANK_EMPLOYER);
            // Validity dates are added only when a key is found; otherwise the map simply lacks
            // VALIDITY_FROM_1 and VALIDITY_TO_1.
            if (keyInfo != null) {
                params.put("VALIDITY_FROM_1", TimeFormater.format(keyInfo.getBeginDate()));
                params.put("VALIDITY_TO_1", TimeFormater.format(keyInfo.getEndDate()));
            }
            params.put("SIGN_TS", signs);
            String signId = docVals.get("OPERID");
            if (signId != null) {
                params.put("OPERID", signId);
            }
            // This is the moment the map is built, not a time taken from the document.
            params.put("CURRENT_TIME", TimeFormater.format(new Date()));
            params.put("CHECK_SIGNS_RES", "true");
        } else {
            params.put("INFO", "false");
        }
        // банковские реквизиты документа
        Date docDate = convertToDate(operDate);
        // The document's own "UBN", "UBB" and "UBA" take precedence; the profile value for the
        // document date is used only when they are blank.
        params.put("BANK_NAME",
                defaultIfBlank(docVals.get("UBN"), userAccountInfo.getBankName(docDate)));
        params.put("BANK_BIC",
                defaultIfBlank(docVals.get("UBB"), userAccountInfo.getBankBic(docDate)));
        params.put("BANK_ACC",
                defaultIfBlank(docVals.get("UBA"), userAccountInfo.getCorrAccount(docDate)));
        return params;
    }

    /**
     * Payer and recipient are assigned by direction: on a debit the sender is the payer and the
     * "C…" counterparty keys give the recipient, while on a credit the roles swap.
     */
    public Map<String, Object> prepareUserData (Map<String, String> docVals) {
        Map<String, Object> params = new HashMap<>();
        // These four codes get the full field set: recipient and payer KPP, queue, payment details
        // and, except for the memorial order, the budget fields.
        List<ExtractOperationCode> fullPaymentFieldCodes = Arrays.asList(new ExtractOperationCode[] {
                ExtractOperationCode.ENCASHED_CONTRACT,
                ExtractOperationCode.MEMORIAL_ORDER,
                ExtractOperationCode.PAYMENT,
                ExtractOperationCode.PAYMENT_ORDER
        });
        // дата и номер документа
        String operDate = docVals.get("DD");
        params.put("DATE_DOC", convertToDate(operDate));
        params.put("NUM_DOC", docVals.get("ND"));
        // определение данных клиента. Если в ключе блока отправителя (u) нет данных, то они берутся из профиля пользователя.
        String sendBlock = docVals.get("UN");
        // The sender's name, INN and KPP come either all from "UN"/"UI"/"UKPP" or all from the
        // profile, never a mix, and the choice depends only on whether "UN" is blank.
        boolean isSenderSubscribed = !Util.isBlank(sendBlock);
        if (!isSenderSubscribed) {
            sendBlock = userAccountInfo.getClientName();
        }
        String sendInn = isSenderSubscribed ? docVals.get("UI") : userAccountInfo.getClientInn();
        String sendKpp = isSenderSubscribed ? docVals.get("UKPP") : userAccountInfo.getClientKpp();
        String acc = docVals.get("UA");
        if (Util.isBlank(acc)) {
            acc = docVals.get("AC");
        }
        // Bank lookups use "DD", or "OD" when "DD" is blank, so they can get a date even when
        // DATE_DOC above is null.
        operDate = defaultIfBlank(operDate, docVals.get("OD"));
        Date docDate = convertToDate(operDate);
        String bankName = defaultIfBlank(docVals.get("UBN"), userAccountInfo.getBankName(docDate));
        String bankBic = defaultIfBlank(docVals.get("UBB"), userAccountInfo.getBankBic(docDate));
        String bankAcc = defaultIfBlank(docVals.get("UBA"), userAccountInfo.getCorrAccount(docDate));
        // данные получателя-плательщика
        String currAmount = docVals.get("C");
        // A blank "C" means debit and the amount is read from "D". For example, C="" and
        // D="150.00" gives AMOUNT 150.00, with the sender as payer. A missing or non-numeric
        // amount makes new BigDecimal throw.
        boolean isDebit = Util.isBlank(currAmount);
        params.put("AMOUNT",
                isDebit ? new BigDecimal(docVals.get("D")) : new BigDecimal(currAmount));
        params.put("RCPT_INN",
                isDebit ? docVals.get("CI") : sendInn);
        params.put("RCPT_NAME",
                isDebit ? docVals.get("CN") : sendBlock);
        params.put("RCPT_ACCOUNT",
                isDebit ? docVals.get("CA") : acc);
        params.put("RCPT_BANK_NAME",
                isDebit ? docVals.get("CBN") : bankName);
        params.put("RCPT_BANK_BIC",
                isDebit ? docVals.get("CBB") : bankBic);
        params.put("RCPT_BANK_ACC",
                isDebit ? docVals.get("CBA") : bankAcc);
        // Код операции (определяет тип документа)
        String operCode = docVals.get("OC");
        // The same operation code can map to different types depending on the currency of the
        // user's account.
        ExtractOperationCode oc = ExtractOperationCode.getOperationCode(operCode, userAccountInfo.getCurrency());
        // КПП получателя
        if (fullPaymentFieldCodes.contains(oc) || oc == ExtractOperationCode.CASH_PAYMENT_DECLARATION || oc == ExtractOperationCode.BANK_ORDER) {
            params.put("RCPT_KPP",
                    isDebit ? docVals.get("CKPP") : sendKpp);
        }
        // данные плательщика
        params.put("PAYER_INN",
                isDebit ? sendInn : docVals.get("CI"));
        params.put("PAYER_NAME",
                isDebit ? sendBlock : docVals.get("CN"));
        params.put("PAYER_ACCOUNT",
                isDebit ? acc : docVals.get("CA"));
        params.put("PAYER_BANK_NAME",
                isDebit ? bankName : docVals.get("CBN"));
        params.put("PAYER_BANK_BIC",
                isDebit ? bankBic : docVals.get("CBB"));
        params.put("PAYER_BANK_ACC",
                isDebit ? bankAcc : docVals.get("CBA"));
        // КПП плательщика
        if (fullPaymentFieldCodes.contains(oc)) {
            params.put("KPP",
                    isDebit ? sendKpp : docVals.get("CKPP"));
        }
        // This list gates both REZ_FIELD here and CODE further down.
        List<ExtractOperationCode> ocWithRezField = Arrays.asList(new ExtractOperationCode[] {
                ExtractOperationCode.PAYMENT,
                ExtractOperationCode.PAYMENT_ORDER,
                ExtractOperationCode.PAYMENT_REQUEST,
                ExtractOperationCode.ENCASHED_CONTRACT
        });
        if (ocWithRezField.contains(oc)) {
            params.put("REZ_FIELD", docVals.get("RF"));
        }
        // Бюджетные реквизиты платежа
        if (fullPaymentFieldCodes.contains(oc)) {
            // A memorial order gets the queue and payment details but none of the CHARGE_ budget
            // fields.
            if (oc != ExtractOperationCode.MEMORIAL_ORDER) {
                params.put("CHARGE_CREATOR", docVals.get("CC"));
                params.put("CHARGE_BASIS", docVals.get("CB"));
                params.put("CHARGE_TYPE", docVals.get("CT"));
                params.put("CHARGE_NUM_DOC", docVals.get("CND"));
                params.put("CHARGE_DATE_DOC", docVals.get("CDD"));
                params.put("CHARGE_KBK", docVals.get("CK"));
                params.put("CHARGE_OKATO", docVals.get("CO"));
                params.put("CHARGE_PERIOD", docVals.get("CP"));
            }
            // очередность и назначение платежа
            params.put("QUEUE", docVals.get("QUEUE"));
            params.put("PAYMENT_DETAILS", docVals.get("NP"));
        }
        // код валютной операции
        if (ocWithRezField.contains(oc)) {
            params.put("CODE", docVals.get("CODE"));
        }

        // Every type except ACCREDITIV gets PAYMENT_TYPE.
        if (oc != ExtractOperationCode.ACCREDITIV) {
            params.put("PAYMENT_TYPE", docVals.get("PT"));
        }
        // CHARGE_OKATO is set for every type, so for the types filled above it is written again
        // with the same value.
        params.put("CHARGE_OKATO", docVals.get("CO"));

        // заполняем поля, которые нужны определённым типам документа
        switch (oc) {
            case CASH_PAYMENT_DECLARATION: // поля для декларации на выплату зарплаты
                params.put("PAYMENT_DETAILS", docVals.get("NP"));
                break;
            case PAYMENT_REQUEST: // поля для требования-поручения

                params.put("CONDITION_PAY", docVals.get("CONDITION_PAY"));
                // How the code is rendered depends on the document date, as worked out in
                // formatConditionPayType.
                params.put("CONDITION_PAY_TYPE",
                        formatConditionPayType(docVals.get("CONDITION_PAY_TYPE"), docDate));
                params.put("PAYMENT_REQUEST_DETAILS", docVals.get("NP"));
                params.put("QUEUE", docVals.get("QUEUE"));
                break;
            case ACCREDITIV: // поля для аккредитива
                params.put("IS_ACC", true);
                params.put("TOVAR_NAME", docVals.get("NP"));
                // On a debit this is the counterparty account from "CA"; on a credit it is the
                // sender's own account.
                params.put("ACC_40901", Util.defaultString(isDebit ? docVals.get("CA") : acc));
                break;
            case PAYMENT_ORDER: // поля для платежного ордера
                params.put("NUM_PARTIAL_PAY", docVals.get("NPP"));
                params.put("PAY_DOC_CIPHER", docVals.get("PDC"));
                params.put("PAY_DOC_NUM", docVals.get("PDN"));
                params.put("PAY_DOC_DATE", convertToDate(docVals.get("PDD")));
                params.put("REMAINDER_SUM", docVals.get("RS"));
                params.put("OPER_CONTENT", docVals.get("OPER_CONTENT"));
                break;

            // Fall-through is deliberate: BANK_ORDER adds QUEUE, then CASH_CHECK's
            // PAYMENT_DETAILS, then the shared fields; CASH_CHECK gets details plus shared fields;
            // MEMORIAL_ORDER gets only the shared fields. Adding a break would drop those shared
            // fields.
            case BANK_ORDER: // поля для Платежное поручение в адрес банка
                params.put("QUEUE", docVals.get("QUEUE"));
            case CASH_CHECK: // поля для чек на снятие наличных
                params.put("PAYMENT_DETAILS", docVals.get("NP"));
            case MEMORIAL_ORDER: // общие поля для банковского ордера, чека и мемориального ордера
                params.put("CURRENCY", userAccountInfo.getCurrency());
                String rurAmount = docVals.get("RP");
                // RUR_OPER_AMOUNT is added only when "RP" is non-blank, so a blank value never
                // reaches new BigDecimal.
                if (Util.isNotBlank(rurAmount)) {
                    params.put("RUR_OPER_AMOUNT", new BigDecimal(rurAmount));
                }
                params.put("OPER_CODE", docVals.get("OC"));
                break;
        }
        List<ExtractOperationCode> codesWithPurpose = Arrays.asList(new ExtractOperationCode[] {
                ExtractOperationCode.PAYMENT,
                ExtractOperationCode.PAYMENT_ORDER
        });
        // поле Код цели
        String codePurpose;
        // The assignment runs only when the code matches, because && short-circuits. Only the
        // first character is kept; for example "ABC" becomes "A".
        if (codesWithPurpose.contains(oc) && Util.isNotBlank(codePurpose = docVals.get("CODE_PURPOSE"))) {
            params.put("CODE_PURPOSE", codePurpose.substring(0, 1));
        }
        return params;
    }

    /**
     * Maps the code to a label according to which of three periods, split by two cutoff dates, the
     * document date falls in. Before the first cutoff, "0" and "1" give the without-acceptance and
     * with-acceptance labels. Between the cutoffs, both give the with-acceptance label. From the
     * second cutoff on, "1" and "2" are returned unchanged. Any other code, or an empty one, gives
     * "".
     */
    private String formatConditionPayType(String in, Date date) {
        if (Util.isEmpty(in)) {
            return "";
        }
        // The cutoff dates are parsed again on every call.
        Date date291211 = convertToDate("29.12.2011");
        if (date.before(date291211)) {
            switch (in) {
                case "0": return "Без акцепта";
                case "1": return "C акцептом";
                default: return "";
            }
        } else if (date.compareTo(date291211) >= 0 && date.before(convertToDate("01.04.2013"))) {
            switch (in) {
                case "0":
                case "1": return "C акцептом";
                default: return "";
            }
        } else {
            switch (in) {
                case "1":
                case "2": return in;
                default: return "";
            }
        }
    }

    private Date convertToDate(String operDate){
        try {
            if (operDate != null) {
                // The pattern is chosen by length: exactly 10 characters parses as a date only,
                // and any other length needs hours and minutes. A new formatter per call avoids
                // sharing SimpleDateFormat, which is not thread-safe.
                return new SimpleDateFormat(operDate.length() == 10 ? "dd.MM.yyyy" : "dd.MM.yyyy HH:mm").parse(operDate);
            }
        } catch (ParseException ignore) { }
        // Null input and unparseable text both end here, so callers must accept a null Date.
        return null;
    }

    /**
     * The default is returned as is and may itself be null or blank.
     */
    private String defaultIfBlank(String string, String defaultValue) {
        if (Util.isBlank(string)) {
            return defaultValue;
        }
        return string;
    }
}
