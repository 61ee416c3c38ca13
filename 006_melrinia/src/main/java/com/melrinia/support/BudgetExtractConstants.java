package com.melrinia.support;

/**
 * Field codes, extraction order and table column names for the budget item extract document.
 */
interface BudgetExtractConstants {

// путь документа
    String DOC_PATH = "doc/budget_item_extract";

// элементы реквизитной части документа
    String CODE_L       = "L";
    String CODE_AC      = "AC";
    String CODE_ACID    = "ACID";
    String CODE_CUR     = "CUR";
    String CODE_OD      = "OD";
    String CODE_VD      = "VD";
    String CODE_OC      = "OC";
    String CODE_ND      = "ND";
    String CODE_DD      = "DD";
    String CODE_CI      = "CI";
    String CODE_CN      = "CN";
    String CODE_CA      = "CA";
    String CODE_CBB     = "CBB";
    String CODE_CBA     = "CBA";
    String CODE_CBN     = "CBN";
    String CODE_D       = "D";
    String CODE_C       = "C";
    String CODE_RP      = "RP";
    String CODE_NP      = "NP";
    String CODE_OPERID  = "OPERID";
    String CODE_RF      = "RF";
    String CODE_UI      = "UI";
    String CODE_UN      = "UN";
    String CODE_UBB     = "UBB";
    String CODE_UBA     = "UBA";
    String CODE_UBN     = "UBN";
    String CODE_HASH    = "HASH";

// элементы дополнительной информации
    String CODE_BC      = "BC";
    String CODE_IE      = "IE";
    String CODE_IEP     = "IEP";

// нужные коды при формировании выписки
    String[] EXTRACT_CODES = {
        CODE_AC, CODE_ND, CODE_DD,  CODE_BC, CODE_CI,
        CODE_CN, CODE_CA, CODE_CBB, CODE_CBN,CODE_D,
        CODE_NP, CODE_UI, CODE_UN,  CODE_UBB,CODE_UBN
    };

// названия колонок в таблице
    String[] COLUMN_NAMES = {
        "CLN_ACCOUNT",      // Счет клиента
        "NUM_DOC",          // Номер документа
        "DATE_DOC",         // Дата документа
        "EXPENSE_ITEM",     // Расходная статья
        "RCPT_OKPO",        // ОКПО получателя
        "RCPT_NAME",        // Имя получателя
        "RCPT_ACCOUNT",     // Счет получателя
        "RCPT_BANK_MFO",    // МФО банка получателя
        "RCPT_BANK_NAME",   // Наименование банка получателя
        "AMOUNT",           // Сумма
        "PAYMENT_DETAILS",  // Назначение платежа
        "CLN_OKPO",         // ОКПО клиента
        "CLN_NAME",         // Название клиента
        "CLN_BANK_MFO",     // МФО банка клиента
        "CLN_BANK_NAME",    // Наименование банка клиента
    };
}
