package com.melrinia.ibank.export.machine.opers;

/**
 * Перечисление тегов формата экспорта операций
 */
public interface OperationsExportFields {

    /**
     * ИНТЕРФЕЙС ЗАГОЛОВКА
     */
    /** Внутренний, указывается, использовался ли расширенный фильтр */
    public final static String USED_EXTENDED_FILTER = "USED_EXTENDED_FILTER";

    /** Дата начала периода с начала операций */
    public final static String BEGIN_DATE = "BD";

    /** конец */
    public final static String END_DATE = "ED";

    /** Входящий остаток */
    public final static String IN_BALANCE = "IB";

    /** Входящий остаток (нерезидент) */
    public final static String IN_BALANCE_N = "IBN";

    /** Исходящий остаток */
    public final static String OUT_BALANCE = "OB";

    /** Исходящий остаток (валюта) */
    public final static String CURRENCY = "CURRENCY";

    /** Исходящий остаток (нерезидент) */
    public final static String OUT_BALANCE_N = "OBN";

    /** Общий кредитовый оборот */
    public final static String CREDIT_VALUE = "CV";

    /** Общий кредитовый оборот (нерезидент) */
    public final static String CREDIT_VALUE_N = "CVN";

    /** Общий дебетовый оборот */
    public final static String DEBIT_VALUE = "DV";

    /** Общий дебетовый оборот (нерезидент) */
    public final static String DEBIT_VALUE_N = "DVN";

    /** Дата последней операции до начала периода */
    public final static String LAST_OPERATION = "LOD";

    /**
     * Внутренний, номер счета
     */
    public final static String ACCOUNT = "AC";

    /** Дата операции */
    public final static String OPER_DATE = "OD";

    /** Код операции */
    public final static String OPER_CODE = "OC";

    /** Признак операции - Дебет/Кредит */
    public final static String OPER_TYPE = "OPER_TYPE";

    /** Сумма операции */
    public final static String OPER_AMOUNT = "OPER_AMOUNT";

    /** Дата валютирования */
    public final static String VALUE_DATE = "VD";

    /** Дата поступления в банк */
    public final static String INCOME_BANK_DATE = "IBD";

    /** Дата проводки */
    public final static String CREDIT_DATE = "CD";

    /** Идентификатор документа */
    public final static String ID_DOC = "IDD";

    /** Номер документа */
    public final static String NUM_DOC = "ND";

    /** Дата документа */
    public final static String DATE_DOC = "DD";

    /** ИНН контрагента */
    public final static String CORR_INN = "CI";

    /** Наименование контрагента */
    public final static String CORR_NAME = "CN";

    /** Счет контрагента */
    public final static String CORR_ACC = "CA";

    /** БИК банка контрагента */
    public final static String CORR_BANK_BIC = "CBB";

    /** Счет банка контрагента */
    public final static String CORR_BANK_ACC = "CBA";

    /** Наименование банка контрагента */
    public final static String CORR_BANK_NAME = "CBN";

    /** Сумма дебитового оборота */
    public final static String OPER_DEBIT = "D";

    /** Сумма кредитового оборота */
    public final static String OPER_CREDIT = "C";

    /** Сумма оборота (руб) */
    public final static String OPER_RUR = "RP";

    /** Сумма оборота в валюте */
    public final static String NOTE_PAYMENT = "NP";

    /** КПП контрагента */
    public final static String CORR_KPP = "CKPP";

    /** Свойства операции */
    /** Оператор-создатель платежного поручения */
    public final static String CHARGE_CREATOR = "CC";

    /** КБК */
    public final static String CHARGE_KBK = "CK";

    /** ОКАТО */
    public final static String CHARGE_OKATO = "CO";

    /** Основание */
    public final static String CHARGE_BASIS = "CB";

    /** Период */
    public final static String CHARGE_PERIOD = "CP";

    /** Номер документа */
    public final static String CHARGE_NUM_DOC = "CND";

    /** Дата документа */
    public final static String CHARGE_DATE_DOC = "CDD";

    /** Тип платежа */
    public final static String CHARGE_TYPE = "CT";

    /** ИД операции */
    public final static String OPER_ID = "OPERID";

    /** Бинарная подпись */
    public final static String SIGN_TS = "SIGN_TS";

    /** Подпись операции */
    public final static String SIGN = "SIGN";

    /** Оператор */
    public final static String OPERATOR_ID = "OPERATOR_ID";

    /** ID пары ключей */
    public final static String KEY_ID = "KEY_ID";

    /**
     * ПОЛЯ МЕЖБАНКОВСКОГО ДОКУМЕНТА
     */
    /** Внутреннее резевное поле */
    public final static String REZ_FIELD = "RF";

    /** Хеш операции */
    public final static String OPER_HASH = "HASH";

    /** ИНН клиента */
    public final static String CLN_INN = "UI";

    /** КПП клиента */
    public final static String CLN_KPP = "UKPP";

    /** Наименование клиента */
    public final static String CLN_NAME = "UN";

    /** Счет клиента */
    public final static String CLN_ACC = "UA";

    /** БИК-банка-клиента */
    public final static String CLN_BANK_BIC = "UBB";

    /** Счет-банка-клиента */
    public final static String CLN_BANK_ACC = "UBA";

    /** Наименование банка-клиента */
    public final static String CLN_BANK_NAME = "UBN";

    /** Тип очереди операции */
    public final static String QUEUE = "QUEUE";

    /** Вид платежа */
    public final static String PAYMENT_TYPE = "PT";

    /** Код вида операции */
    public final static String CODE = "CODE";

    /** Код бюджетного кадастра получателя */
    public final static String BUDGET_CODE = "BC";

    /** Условия выплаты вклада */
    public final static String CONDITION_PAY_TYPE = "CONDITION_PAY_TYPE";

    /** Регулярность и дата выплаты процентов */
    public final static String CONDITION_PAY = "CONDITION_PAY";

    /** вид первичного документа */
    public final static String APP_DOC_TYPE = "ADT";

    /** Идентификатор первичного документа */
    public final static String APP_DOC_ID = "ADI";

    /** Номер частичного платежа по реквизитам документа основания */
    public final static String NUM_PARTIAL_PAY = "NPP";

    /** шифр документа, на основании которого был сделан платеж */
    public final static String PAY_DOC_CIPHER = "PDC";

    /** номер документа, на основании которого был сделан платеж */
    public final static String PAY_DOC_NUM = "PDN";

    /** дата документа, на основании которого был сделан платеж */
    public final static String PAY_DOC_DATE = "PDD";

    /** Признак "остаток суммы" */
    public final static String REMAINDER_SUM = "RS";

    /** Основание платежа */
    public final static String REASON_PAYMENT = "REASON_PAYMENT";

    /** Ставка НДС/комиссии */
    public final static String RATE = "RATE";

    /** Сумма документа */
    public final static String DOC_SUM = "DS";

    /** Валюта */
    public final static String DOC_CURRENCY = "DC";

    /** Внутренний идентификатор операции */
    public final static String REFERENCE = "REF";

    /** Сумма, причитающаяся кредитору по операции погашения основного долга */
    public final static String CREDIT_DEBT_AMOUNT = "CDA";

    /** Остаток в валюте */
    public final static String REST = "REST";

    /**
     * Владелец ключей
     */
    public final static String OWNER_KEY_INF = "OWNER_KEY_INF";

    /** Признак неполной операции */
    public final static String INCOMPLETE = "F";

    /** БИКЫ - в формате БИК1.БИК2.БИК3 */
    public final static String BIC = "BIC";

    /** Номер эл. доумента о неустойке */
    public final static String EDNO = "EDNO";

    /** Дата эл. документа о неустойке */
    public final static String EDDATE = "EDDATE";

    /** Наименование автора эл. документа о неустойке */
    public final static String EDAUTHOR = "EDAUTHOR";

    /** Назначение платежа */
    public final static String OPER_CONTENT = "OPER_CONTENT";

    /**
     * The tag text here matches the constant name, unlike the short codes above. Constants in this
     * interface are compile-time strings, so code using them copies the value in, and changing a
     * tag only takes effect where that code is rebuilt.
     */
    public static final String CODE_PURPOSE = "CODE_PURPOSE";
}
