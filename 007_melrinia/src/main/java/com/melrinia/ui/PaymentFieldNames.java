package com.melrinia.ui;

//TODO вообще-то это должно быть внешнее описание полей
public interface PaymentFieldNames {
//Система, от которой пришел платеж
	public static final String BD = "BD";

//Номер платеяж от системы
	public static final String ED = "ED";

//Адрес системы
	public static final String IB = "IB";

//Имя системы
	public static final String IBN = "IBN";

//Адрес исходного банка
	public static final String OB = "OB";

//Валюта
	public static final String CURRENCY = "CURRENCY";

//Имя исходного банка
	public static final String OBN = "OBN";

//Счет исходного банка
	public static final String CV = "CV";

//Счет исходного банка
	public static final String CVN = "CVN";

//Референс банка
	public static final String DV = "DV";

//Референс банка(?)
	public static final String DVN = "DVN";

//дата выписки(?)
	public static final String LOD = "LOD";

//Номер лицевого счета (Документ из данного реквизита)
	public static final String AC = "AC";

//Дата документа
	public static final String OD = "OD";

//Номер счета дебета
	public static final String OC = "OC";
	//тип операции
	public static final String OPER_TYPE = "OPER_TYPE";
	//сумма операции
	public static final String OPER_AMOUNT = "OPER_AMOUNT";

	//Дата проводки
	public static final String VD = "VD";

//Банк получателя
	public static final String IBD = "IBD";

//Дата получения документа
	public static final String CD = "CD";

//дата валютирования
	public static final String IDD = "IDD";

//Номер документа
	public static final String ND = "ND";

//Короткое содержание платежа
	public static final String DD = "DD";

	/**
	 * Field key with no description here. Its meaning comes from the code that reads the payment
	 * fields.
	 */
	public static final String CI = "CI";

//Имя получателя
	public static final String CN = "CN";

//Номер счета получателя
	public static final String CA = "CA";

//БИК Банка получателя
	public static final String CBB = "CBB";

//Номер счета банка получателя
	public static final String CBA = "CBA";

//Имя банка получателя
	public static final String CBN = "CBN";

//Дебет в счетах плательщика и получателя
	public static final String D = "D";

//Кредит в счетах плательщика и получателя
	public static final String C = "C";

//Символ единого казначейства
	public static final String RP = "RP";

//Символ единого казначейства(?)
	public static final String NP = "NP";

//Кпп плательщика
	public static final String CKPP = "CKPP";

//Организационно-правовая форма плательщика
	public static final String CC = "CC";

//Код валюты
	public static final String CK = "CK";

//Код операции
	public static final String CO = "CO";

//Доп. код
	public static final String CB = "CB";

//Таможенный пост
	public static final String CP = "CP";

//Таможенная декларация(?)
	public static final String CND = "CND";
	
//Таможенная декларация(?)
	public static final String CDD = "CDD";

//Тип приоритета платежа
	public static final String CT = "CT";

//Уникальный идишник платежа
	public static final String OPERID = "OPERID";
	/**
	 * Signature-related keys. The code here gives no description for them.
	 */
	public static final String SIGN_TS = "SIGN_TS";
	public static final String SIGN = "SIGN";
	public static final String OPERATOR_ID = "OPERATOR_ID";
	public static final String KEY_ID = "KEY_ID";

//Операция была создана как ответ на об. платеж c таким идишником
	public static final String RF = "RF";

// Уникальный идишник плательщика
	public static final String UI = "UI";

//Индекс плательщика
	public static final String UKPP = "UKPP";

//Имя плательщика
	public static final String UN = "UN";

//Адрес плательщика
	public static final String UA = "UA";

//Бик банка плательщика
	public static final String UBB = "UBB";
	
//Счет банка плательщика
	public static final String UBA = "UBA";

//Имя банка плательщика
	public static final String UBN = "UBN";

//Очередность платежа
	public static final String QUEUE = "QUEUE";

//Вид платежа
	public static final String PT = "PT";

//Код платежа (?)
	public static final String CODE = "CODE";

//кбк
	public static final String BC = "BC";

	//Типь условного платежа
	public static final String CONDITION_PAY_TYPE = "CONDITION_PAY_TYPE";
//Условие платежа
	public static final String CONDITION_PAY = "CONDITION_PAY";


//Тип счета получателя
	public static final String ADT = "ADT";

//тип идентификатора получателя
	public static final String ADI = "ADI";

//Номер распоряжения на перечисление бюдж. средств
	public static final String NPP = "NPP";
//код поля платежа на счет УФК
        public static final String PDC = "PDC";
//Назначение платежа на счет УФК (?)
        public static final String PDN = "PDN";
//Назначение платежа на счет УФК (?)
        public static final String PDD = "PDD";

	/**
	 * Keys whose meaning the code here does not describe.
	 */
	public static final String RS = "RS";
	public static final String REASON_PAYMENT = "REASON_PAYMENT";
	public static final String RATE = "RATE";


//Статус
	public static final String DS = "DS";

	/**
	 * Key with no description here.
	 */
	public static final String DC = "DC";
//reference
	public static final String REF = "REF";

	/**
	 * Key with no description here.
	 */
	public static final String CDA = "CDA";

	/**
	 * Keys with no description here.
	 */
	public static final String REST = "REST";
	public static final String OWNER_KEY_INF = "OWNER_KEY_INF";
	public static final String HASH = "HASH";

	//поле с описанием документа
	public static final String F = "F";
	//БИК
	public static final String BIC = "BIC";
}
