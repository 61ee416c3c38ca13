/*
 * Holds the literal keys of the 1C exchange text format that the readers in this package match
 * against. SN_ constants mark section boundaries (account section, document start and end, file
 * end), HN_ constants name header fields, and FN_ constants name fields inside a document.
 * Format1CReader implements the interface, so it and its subclasses use these names unqualified,
 * and every member is implicitly public static final.
 */
package com.melrinia.imp.core.converter.format1c;

/**
 * Ключевые символы формата 1С.
 * Пример:
 * ...
 * СекцияДокумент=Платежное поручение
 * ...
 * КонецДокумента
 * ...
 * КонецФайла
 */
interface Format1CKey {
    /**
     * Section markers: СекцияДокумент is matched as a line prefix or as a line's key, while the
     * end markers are compared with the whole trimmed line, ignoring case.
     */
    String SN_ACCOUNT = "СекцияРасчСчет";
    String SN_ACCOUNT_END = "КонецРасчСчет";
    String SN_DOCUMENT = "СекцияДокумент";
    String SN_DOCUMENT_END = "КонецДокумента";
    String SN_FILE_END = "КонецФайла";

    /**
     * Format1CReader ends header parsing at the first line that merely contains this word, so any
     * section marker, such as СекцияРасчСчет, ends it too.
     */
    String HN_SECTION = "Секция";
    String HN_BEGIN_DATE = "ДатаНачала";
    String HN_END_DATE = "ДатаКонца";
    String HN_SETTLEMENT_ACCOUNT = "РасчСчет";
    String HN_IN_REST = "НачальныйОстаток";
    String HN_OUT_REST = "КонечныйОстаток";
    String HN_DEBET = "ВсегоСписано";
    String HN_CREDIT = "ВсегоПоступило";

    /**
     * Document field names, used as keys of the key=value lines stored into ImportDocument.
     */
    String FN_NUM_DOC = "Номер";
    String FN_DATE_DOC = "Дата";
    String FN_AMOUNT = "Сумма";

    String FN_PAYER_NAME = "Плательщик";
    String FN_PAYER_NAME_1 = "Плательщик1";
    String FN_PAYER_INN = "ПлательщикИНН";
    String FN_PAYER_KPP = "ПлательщикКПП";
    String FN_PAYER_ACCOUNT = "ПлательщикСчет";
    String FN_PAYER_BANK_BIC = "ПлательщикБИК";
    String FN_PAYER_BANK_NAME = "ПлательщикБанк1";

    String FN_RCPT_ACCOUNT = "ПолучательСчет";
    String FN_RCPT_NAME = "Получатель";
    String FN_RCPT_NAME_1 = "Получатель1";
    String FN_RCPT_INN = "ПолучательИНН";
    String FN_RCPT_BANK_BIC = "ПолучательБИК";
    String FN_RCPT_BANK_NAME = "ПолучательБанк1";

    String FN_PAYMENT_TYPE = "ВидПлатежа";
    String FN_TYPE_OPER = "ВидОплаты";
    String FN_QUEUE = "Очередность";
    String FN_EXPENSE_ITEM = "КодСтатьиБюджета";
    String FN_CHARGE_CREATOR = "СтатусСоставителя";
    /**
     * Holds the same text as FN_PAYER_KPP, so both constants address one field.
     */
    String FN_KPP = "ПлательщикКПП";
    String FN_RCPT_KPP = "ПолучательКПП";

    String FN_CHARGE_KBK = "ПоказательКБК";
    String FN_CHARGE_OKATO = "ОКАТО";
    String FN_CHARGE_BASIS = "ПоказательОснования";
    String FN_CHARGE_PERIOD = "ПоказательПериода";
    String FN_CHARGE_NUM_DOC = "ПоказательНомера";
    String FN_CHARGE_DATE_DOC = "ПоказательДаты";
    String FN_CHARGE_TYPE = "ПоказательТипа";

    String FN_TERM = "СрокПлатежа";
    String FN_CODE = "Код";
    String FN_PAYMENT_DETAILS = "НазначениеПлатежа";
    String FN_PAYMENT_DETAILS_1 = "НазначениеПлатежа1";
    String FN_CLIENT_COMMENT = "КомментарийКлиента";

    String FN_TERM_ACCEPT = "СрокАкцепта";
    String FN_CONDITION_PAY_TYPE = "УсловиеОплаты1";
    String FN_CONDITION_PAY = "УсловиеОплаты";
    String FN_DOCUMENTS_DATE = "ДатаОтсылкиДок";

    String FN_DATE_DEBET = "ДатаСписано";
    String FN_DATE_CREDIT = "ДатаПоступило";
    String FN_PAYER_COR_ACCOUNT = "ПлательщикКорсчет";
    String FN_RCPT_COR_ACCOUNT = "ПолучательКорсчет";
    String FN_CODE_PURPOSE = "КодНазПлатежа";
}
