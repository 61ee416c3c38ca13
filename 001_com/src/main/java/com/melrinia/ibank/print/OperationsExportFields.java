/*
 * Declares the string keys for the fields of an operations export, one constant per field.
 * Interface fields are implicitly public static final, so the constants written with and without
 * static behave the same, and implementing classes can use them unqualified. Every value is
 * distinct, so no two fields share a key.
 */
package com.melrinia.ibank.print;

/**
 * Список всех возможных полей выгрузки операций для всех системных валют.
 * 
 */
public interface OperationsExportFields {

    public final String      BEGIN_DATE              = "BD";

    public final String      END_DATE                = "ED";

    public final String      CURRENCY                = "CURRENCY";            // ISO 4217 Code

    public final String      ACCOUNT                 = "AC";

    public final String      OPER_DATE               = "OD";

    public final String      OPER_CODE               = "OC";

    public final String      OPER_TYPE               = "OPER_TYPE";

    public final String      OPER_AMOUNT             = "OPER_AMOUNT";

    public final String      INCOME_BANK_DATE        = "IBD";

    public final String      CREDIT_DATE             = "CD";

    public final String      NUM_DOC                 = "ND";

    public final String      DATE_DOC                = "DD";

    /**
     * Counterparty codes start with C, and the CLN_ group below reuses the same endings with U in
     * place of that C, as with CI and UI or CKPP and UKPP.
     */
    public final String      CORR_INN                = "CI";

    public final String      CORR_NAME               = "CN";

    public final String      CORR_ACC                = "CA";

    public final String      CORR_BANK_BIC           = "CBB";

    public final String      CORR_BANK_ACC           = "CBA";

    public final String      CORR_BANK_NAME          = "CBN";

    public final String      OPER_DEBIT              = "D";

    public final String      OPER_CREDIT             = "C";

    public final String      OPER_RUR                = "RP";

    public final String      NOTE_PAYMENT            = "NP";

    public final String      CORR_KPP                = "CKPP";
    
	/**
	 * The CHARGE_ codes also start with C; CHARGE_NUM_DOC and CHARGE_DATE_DOC are the NUM_DOC and
	 * DATE_DOC values with C in front (CND, CDD), which keeps them apart from the plain document
	 * fields.
	 */
	public static final String CHARGE_CREATOR = "CC";

	public static final String CHARGE_KBK = "CK";

	public static final String CHARGE_OKATO = "CO";

	public static final String CHARGE_BASIS = "CB";

	public static final String CHARGE_PERIOD = "CP";

	public static final String CHARGE_NUM_DOC = "CND";

	public static final String CHARGE_DATE_DOC = "CDD";

	public static final String CHARGE_TYPE = "CT";

	public final String OPER_ID = "OPERID";
	
	/**
	 * SIGN_TS, SIGN and KEY_ID use their own constant names as values, as do OPER_TYPE,
	 * OPER_AMOUNT and several keys further down.
	 */
	public final String      SIGN_TS                 = "SIGN_TS";
    
    public final String      SIGN                    = "SIGN";
    
    public final String      KEY_ID                  = "KEY_ID";
    
    public final String      REZ_FIELD               = "RF";

    // Реквизиты клиента, в ведении которого находится счет в выписке
    public final String      CLN_INN                 = "UI";

    public final String      CLN_KPP                 = "UKPP";

    public final String      CLN_NAME                = "UN";

    public final String      CLN_ACC                 = "UA";

    public final String      CLN_BANK_BIC            = "UBB";

    public final String      CLN_BANK_ACC            = "UBA";

    public final String      CLN_BANK_NAME           = "UBN";

    public static final String	QUEUE 			 = "QUEUE";
    
	public static final String	PAYMENT_TYPE 	 = "PT";
    
	public static final String	CODE 			 = "CODE";
	
	public static final String	BUDGET_CODE	 	 = "BC";
	
	public static final String	CONDITION_PAY_TYPE	 = "CONDITION_PAY_TYPE";
	
	public static final String	CONDITION_PAY	 	= "CONDITION_PAY";
	
	public static final String	APP_DOC_ID 			 = "ADI";
	
	public static final String	NUM_PARTIAL_PAY 	 = "NPP";
	
	/**
	 * The PAY_DOC_ codes share the PD prefix and differ only in the last letter: C, N, D.
	 */
	public static final String	PAY_DOC_CIPHER 	 = "PDC";
	
	public static final String	PAY_DOC_NUM 	 = "PDN";
	
	public static final String	PAY_DOC_DATE     = "PDD";
	
	public static final String	REMAINDER_SUM    = "RS";
	
	public static final String	RATE             = "RATE";
	
	public static final String	REFERENCE        = "REF";
	
	public static final String	REST             = "REST";
	
	public static final String	OWNER_KEY_INF    = "OWNER_KEY_INF";
	
	public static final String	OPER_HASH        = "HASH";
	
	public static final String	BIC        		 = "BIC";

	public static final String	OPER_CONTENT     = "OPER_CONTENT";
	
	public static final String	CODE_PURPOSE     = "CODE_PURPOSE";
	
}
