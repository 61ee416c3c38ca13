/*
 * Names the short keys under which a budget item extract document stores each operation field,
 * plus two index-aligned arrays that pair some of those keys with longer payment field names. Both
 * arrays hold 30 entries, so slot i of the key array corresponds to slot i of the name array.
 * Constants declared in an interface are implicitly public static final, and this interface is
 * package-private, so only code in this package sees them.
 */
package com.melrinia.sinker.budget;

/**
 * Интерфейс определяет имена полей, используемых в документах.
 *
 */
interface OperationsReportFields {

	/**
	 * The two final constants carry comments of their own. Every other constant is a short code,
	 * so a key such as "CBB" only means something together with this table.
	 */
	String
		REPORT_TYPE = "doc/budget_item_extract",
		H_BUDGET_ITEM_LIMIT = "L",
		ACCOUNT = "AC",
		ACCOUNT_ID = "ACID",
		CURRENCY = "CUR",
		OPER_DATE = "OD",
		VALUE_DATE = "VD",
		OPER_CODE = "OC",
		NUM_DOC = "ND",
		DATE_DOC = "DD",
		CORR_INN = "CI",
		CORR_NAME = "CN",
		CORR_ACC = "CA",
		CORR_BANK_BIC = "CBB",
		CORR_BANK_ACC = "CBA",
		CORR_BANK_NAME = "CBN",
		OPER_DEBET = "D",
		OPER_CREDIT = "C",
		OPER_RUR = "RP",
		NOTE_PAYMENT = "NP",
		CORR_KPP = "CKPP",
		CHARGE_CREATOR = "CC",
		CHARGE_KBK = "CK",
		CHARGE_OKATO = "CO",
		CHARGE_BASIS = "CB",
		CHARGE_PERIOD = "CP",
		CHARGE_NUM_DOC = "CND",
		CHARGE_DATE_DOC = "CDD",
		CHARGE_TYPE = "CT",
                OPER_ID = "OPERID",
                APP_DOC_ID = "ADI",
                APP_DOC_TYPE = "ADT",
                REZ_FIELD = "RF",
                CLN_INN = "UI",
                CLN_KPP = "UKPP",
                CLN_NAME = "UN",
                CLN_BANK_BIC = "UBB",
                CLN_BANK_ACC = "UBA",
                CLN_BANK_NAME = "UBN",
                OPER_HASH = "HASH",
                BUDGET_CODE = "BC",
                // Прирост суммы отток средств в рублях
                INCREASING_EXPENSE = "IE",
                
                // Прирост суммы отток средств в процентах
                INCREASING_EXPENSE_PERCENT = "IEP";

    /**
     * Order matters: each position pairs with the same position in PAYMENT_FIELDS, and BUDGET_CODE
     * sits sixth although it is declared near the end.
     */
    static final String[] PAYMENT_PATTERN = {ACCOUNT, OPER_DATE, OPER_CODE, NUM_DOC, DATE_DOC, BUDGET_CODE, CORR_INN, CORR_NAME, CORR_ACC, CORR_BANK_BIC, CORR_BANK_ACC, CORR_BANK_NAME, OPER_DEBET, NOTE_PAYMENT, CORR_KPP, CHARGE_CREATOR, CHARGE_KBK, CHARGE_OKATO, CHARGE_BASIS, CHARGE_PERIOD, CHARGE_NUM_DOC, CHARGE_DATE_DOC, CHARGE_TYPE, REZ_FIELD, CLN_INN, CLN_KPP, CLN_NAME, CLN_BANK_BIC, CLN_BANK_ACC, CLN_BANK_NAME};

    /**
     * Parallel to PAYMENT_PATTERN by index; for example slot 12 pairs OPER_DEBET "D" with
     * "AMOUNT". Slot 1 is null, so OPER_DATE has no name here.
     */
    static final String[] PAYMENT_FIELDS = {"PAYER_ACCOUNT", null, "TYPE_OPER", "NUM_DOC", "DATE_DOC", "EXPENSE_ITEM",
                                            "RCPT_INN", "RCPT_NAME", "RCPT_ACCOUNT", "RCPT_BANK_BIC", "RCPT_BANK_ACC",
                                            "RCPT_BANK_NAME", "AMOUNT", "PAYMENT_DETAILS",
                                            "RCPT_KPP", "CHARGE_CREATOR", "CHARGE_KBK", "CHARGE_OKATO", "CHARGE_BASIS", "CHARGE_PERIOD", "CHARGE_NUM_DOC",
                                            "CHARGE_DATE_DOC", "CHARGE_TYPE", "REZ_FIELD",
                                            "PAYER_INN", "KPP", "PAYER_NAME", "PAYER_BANK_BIC",
                                            "PAYER_BANK_ACC", "PAYER_BANK_NAME"};

}
