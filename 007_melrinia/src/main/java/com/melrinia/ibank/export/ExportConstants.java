/*
 * Shared string constants for report export: data folder names, the JasperReports component
 * namespace and schema locations, component element names, Russian stamp and signature captions, a
 * settings key and a list of document type paths. No behaviour lives here. Most values are
 * compile-time constants, but CHECK_KEY_ID_1 to CHECK_KEY_ID_3 and DOCUMENT_TYPE_PATHS are
 * computed when the interface is initialized.
 */
package com.melrinia.ibank.export;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

public interface ExportConstants {
    String USER_DATA_FOLDER = "user-data";
    String BANK_DATA_FOLDER = "bank-data";
    /**
     * The explicit public modifier changes nothing, since every interface field is implicitly
     * public static final.
     */
    public String RECALL_DATA_FOLDER = "recall-data";

    /** Пространство имен компонентов */
    String JASPER_NAMESPACE = "http://www.vendor.example/jasperreports";
    /** URL схемы компонентов */
    String COMPONENTS_SCHEMA_URL = JASPER_NAMESPACE + "/components.xsd";
    /** Путь к ресурсу схемы компонентов */
    String COMPONENTS_SCHEMA_PATH = "com/melrinia/ibank/export/components/components.xsd";


    /**
     * Компонент "Текст с подчеркиванием"
     */
    String MELRINIA_UNDERLINE_TEXT = "melriniaUnderlineText";

    /**
     * Stamp component identifiers; letter case varies between values, as in corporateIBankStamp
     * against docs138iBankStamp, so copy them exactly when matching.
     */
    String CORPORATE_BANK_STAMP = "corporateBankStamp";
    String CORPORATE_CURRENCY_BANK_STAMP = "corporateCurrencyBankStamp";
    String CORPORATE_IBANK_STAMP = "corporateIBankStamp";
    String ACCEPT_BANK_STAMP = "acceptBankStamp";
    String DOCS138_IBANK_STAMP = "docs138iBankStamp";

    String AGREEMENT_TEXT = "agreementText";

    String PHYSICAL_IBANK_STAMP = "physicalIBankStamp";
    String PHYSICAL_BANK_STAMP = "physicalBankStamp";
    String PHYSICAL_CURRENCY_BANK_STAMP = "physicalCurrencyBankStamp";

    String PHYSICAL_SCHEDULED_NOTE = "physicalScheduledNote";

    /**
     * Компонент "Переключатель"
     */
    String MELRINIA_CHECKBOX = "melriniaCheckbox";

    String MAGIC_RECTANGLE = "magicRectangle";

    /**
     * Captions come in singular and plural pairs, here and in the EP_* constants below, so text
     * for one signature and for several stays consistent.
     */
    String SIGNATURE_GENUINE_TEXT = "Электронная подпись подлинная";

    String SIGNATURES_GENUINE_TEXT = "Электронные подписи подлинные";

    String EP_LENGTH_TEXT_1 = "ЭП ПОДЛИННА";
    String EP_LENGTH_TEXT_2 = "ЭП ПОДЛИННЫ";
    String EP_NOT_PROVED_TEXT = "ЭП НЕ ПРОВЕРЕНА";

    String EP_GENUINE_TEXT = "ЭП подлинна";
    String EP_GENUINE_PLURAL_TEXT = "ЭП подлинны";
    String EP_GENUINE_BREACH_TEXT = "Нарушение подлинности ЭП";


    String DELIVERED_IBANK2_TEXT = "Доставлено по системе \"iBank 2\"";

    String ACCEPTED_TEXT = "Акцептован";
    String ON_ACCEPT_TEXT = "На акцепте";

    /**
     * Персональный штамп:
     * Идентификатор ключа проверки ЭП
     */
    String CHECK_KEY_ID_PREFIX = "ID ключа проверки ЭП: ";

    /**
     * MessageFormat для строки с персональным штампом:
     * Идентификатор ключа проверки ЭП
     */
    String CHECK_KEY_ID_PATTERN = "ID ключа проверки ЭП {0}: ";

    /**
     * MessageFormat.format puts the number into {0}, so CHECK_KEY_ID_1 becomes "ID ключа проверки
     * ЭП 1: "; numbers this small are formatted without grouping separators.
     */
    String CHECK_KEY_ID_1 = MessageFormat.format(CHECK_KEY_ID_PATTERN, 1);
    String CHECK_KEY_ID_2 = MessageFormat.format(CHECK_KEY_ID_PATTERN, 2);
    String CHECK_KEY_ID_3 = MessageFormat.format(CHECK_KEY_ID_PATTERN, 3);

    /**
     * Документ заверен электронной подписью
     */
    String DOC_VERIFIED_ESIGN_TEXT = "Документ заверен электронной подписью";
    /**
     * Документ заверен ЭП
     */
    String DOC_VERIFIED_EP_TEXT = "Документ заверен ЭП";

    /**
     * Ключ для настройки печати поля подписи 3го лица
     */
    String THIRD_SIGN_PRINT_KEY = "documents.third_sign.print";

    /**
     * Arrays.asList returns a fixed-size list backed by the array, so add or remove throws
     * UnsupportedOperationException, while set still replaces elements because final only fixes
     * the reference.
     */
    List DOCUMENT_TYPE_PATHS = Arrays.asList(new String[] { "doc/payment", "doc/payment_request", "doc/accreditiv",
            "doc/encashed_contract" });

    /**
     * Компонент "Вставка изображения"
     */
    String STATIC_IMAGE = "staticImage";
}
