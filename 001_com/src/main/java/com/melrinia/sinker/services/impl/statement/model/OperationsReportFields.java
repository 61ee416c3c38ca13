/*
 * Collects the short string keys used to read statement data: the HN_ names are keys for header
 * values and the FN_ names are keys for each operation's content. Interface fields are implicitly
 * public static final, so these are compile-time constants that other code references directly.
 * StatementResponseHeader reads the HN_ keys, and StatementOperationChargeFields reads the
 * FN_CHARGE_ keys.
 */
package com.melrinia.sinker.services.impl.statement.model;

/**
 * Имена полей выписки операций
 */
public interface OperationsReportFields {


    // поля заголовка выписки
    String HN_ACCOUNT = "AC";
    /**
     * HN_ACCOUNT and FN_ACCOUNT share the value "AC", since header and operation values are read
     * from separate collections; changing one constant's value does not change the other.
     */
    String HN_BEGIN_DATE = "BD";
    String HN_END_DATE = "ED";
    String HN_IN_BALANCE = "IB";
    String HN_OUT_BALANCE = "OB";
    String HN_CREDIT_VALUE = "CV";
    String HN_DEBET_VALUE = "DV";
    String HN_IN_BALANCE_N = "IBN";
    String HN_OUT_BALANCE_N = "OBN";
    String HN_CREDIT_VALUE_N = "CVN";
    String HN_DEBET_VALUE_N = "DVN";
    String HN_BIC = "BIC";
    String HN_CURRENCY = "CURRENCY";
    String HN_FREE_BALANCE = "FREE_BALANCE";
    String HN_FREE_BALANCE_DATE = "FREE_BALANCE_DATE";
    String HN_LAST_OPERATION_DATE = "LOD";

    String HN_CBR_RATE = "CBR_RATE";
    String HN_NOMINAL = "NOMINAL";
    String HN_TIMESTAMP = "TS";
    /**
     * HN_KEY_ID, HN_SIGN, HN_SIGN_TS and HN_OWNER_KEY_INF have the same values as their FN_
     * counterparts below. StatementResponseHeader builds its signature info only when a value is
     * found under HN_KEY_ID.
     */
    String HN_KEY_ID = "KEY_ID";
    String HN_SIGN = "SIGN";
    String HN_SIGN_TS = "SIGN_TS";
    String HN_OWNER_KEY_INF = "OWNER_KEY_INF";
    String HN_ACC_CATEGORY = "CAT";
    /**
     * StatementResponseHeader reads the value stored under this key and marks the statement
     * preliminary only when that value is exactly "1".
     */
    String HN_INCOMPLETE = "F";

    // поля операций выписки
    String FN_ACCOUNT = "AC";
    String FN_CURRENCY = "CUR";
    String FN_OPER_DATE = "OD";
    String FN_OPER_TYPE = "OPER_TYPE";
    String FN_OPER_AMOUNT = "OPER_AMOUNT";
    String FN_PAYMENT_DATE = "PD";
    String FN_VALUE_DATE = "VD";
    String FN_INCOME_BANK_DATE = "IBD";
    String FN_CREDIT_DATE = "CD";
    String FN_OPER_CODE = "OC";
    String FN_ID_DOC = "IDD";
    String FN_NUM_DOC = "ND";
    String FN_DATE_DOC = "DD";

    String FN_CORR_INN = "CI";
    String FN_CORR_NAME = "CN";
    String FN_CORR_ACC = "CA";
    String FN_CORR_BANK_BIC = "CBB";
    String FN_CORR_BANK_ACC = "CBA";
    String FN_CORR_BANK_NAME = "CBN";

    String FN_OPER_DEBET = "D";
    String FN_OPER_CREDIT = "C";
    String FN_OPER_RUR = "RP";

    String FN_NOTE_PAYMENT = "NP";
    String FN_CORR_KPP = "CKPP";

    /**
     * The eight FN_CHARGE_ keys below are the ones StatementOperationChargeFields copies out of an
     * operation's content.
     */
    String FN_CHARGE_CREATOR = "CC"; // начисление
    String FN_CHARGE_KBK = "CK";
    String FN_CHARGE_OKATO = "CO";
    String FN_CHARGE_BASIS = "CB"; // основание
    String FN_CHARGE_PERIOD = "CP"; // период
    String FN_CHARGE_NUM_DOC = "CND"; // номер документа
    String FN_CHARGE_DATE_DOC = "CDD"; // дата документа
    String FN_CHARGE_TYPE = "CT"; // признак

    String FN_OPER_ID = "OPERID";
    String FN_REZ_FIELD = "RF";

    /**
     * The FN_CLN_ keys mirror the FN_CORR_ keys above but use different values; for example,
     * FN_CLN_INN is "UI" where FN_CORR_INN is "CI".
     */
    String FN_CLN_INN = "UI";
    String FN_CLN_KPP = "UKPP";
    String FN_CLN_NAME = "UN";
    String FN_CLN_ACC = "UA";
    String FN_CLN_BANK_BIC = "UBB";
    String FN_CLN_BANK_ACC = "UBA";
    String FN_CLN_BANK_NAME = "UBN";

    String FN_OPER_HASH = "HASH";

    String FN_BUDGET_CODE = "BC";

    String FN_QUEUE = "QUEUE";
    String FN_KEY_ID = "KEY_ID"; // идентификатор ключа подписи
    String FN_SIGN_TS = "SIGN_TS"; // время подписи
    String FN_SIGN = "SIGN"; // собственно подпись
    String FN_OPERATOR_ID = "OPERATOR_ID";
    String FN_OWNER_KEY_INF = "OWNER_KEY_INF"; // владелец ключа подписи

    String FN_CONDITION_PAY_TYPE = "CONDITION_PAY_TYPE"; // Вид оплаты
    String FN_CONDITION_PAY = "CONDITION_PAY"; // Условие оплаты

    String FN_PAYMENT_TYPE = "PT";
    String FN_APP_DOC_ID = "ADI";
    String FN_APP_DOC_TYPE = "ADT";
    String FN_NUM_PARTIAL_PAY = "NPP";
    String FN_PAY_DOC_CIPHER = "PDC";
    String FN_PAY_DOC_NUM = "PDN";
    String FN_PAY_DOC_DATE = "PDD";
    String FN_REMAINDER_SUM = "RS";
    String FN_REASON_PAYMENT = "REASON_PAYMENT";
    String FN_RATE = "RATE";
    String FN_DOC_SUM = "DS";
    String FN_DOC_CURRENCY = "DC";
    String FN_REFERENCE = "REF";
    String FN_CREDIT_DEBT_AMOUNT = "CDA";
    String FN_CODE = "CODE";
    String FN_REST = "REST";
    String FN_OPERATION_UID = "OPERATION_UID";
    String FN_OPER_CONTENT = "OPER_CONTENT";
    String FN_CODE_PURPOSE = "CODE_PURPOSE";

}
