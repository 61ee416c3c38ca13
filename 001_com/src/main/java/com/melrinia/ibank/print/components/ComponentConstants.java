package com.melrinia.ibank.print.components;

import java.text.MessageFormat;

/**
 * Константные значения для компонентов шаблонов
 *
 */
public interface ComponentConstants {

    //Стандартные значения namespace для компонентов
    String MELRINIA_NAMESPACE = "http://www.melrinia.com/jasperreports";
    //location xml файла для указания namespace компонентов MELRINIA в Jrxml файле
    String XSD_LOCATION = MELRINIA_NAMESPACE + "/components.xsd";
    //путь к файлу components.xsd в ресурсах проекта
    String XSD_RESOURCE = "com/melrinia/ibank/print/components/components.xsd";

    /**
     * Names of the MELRINIA components that templates refer to; changing a value changes the name
     * each template must use.
     */
    String UNDERLINE_TEXT_COMPONENT_NAME = "melriniaUnderlineText";
    String CORPORATE_BANK_STAMP_COMPONENT_NAME = "corporateBankStamp";
    String CORPORATE_CURRENCY_BANK_STAMP_COMPONENT_NAME = "corporateCurrencyBankStamp";
    String CORPORATE_IBANK_STAMP_COMPONENT_NAME = "corporateIBankStamp";
    String ACCEPT_BANK_STAMP_COMPONENT_NAME = "acceptBankStamp";
    String CURRENCY_MONITORING_BANK_STAMP_COMPONENT_NAME = "currencyMonitoringBankStamp";
    String AGREEMENT_TEXT_COMPONENT_NAME = "agreementText";
    String PHYSICAL_IBANK_STAMP_COMPONENT_NAME = "physicalIBankStamp";
    String PHYSICAL_BANK_STAMP_COMPONENT_NAME = "physicalBankStamp";
    String PHYSICAL_CURRENCY_BANK_STAMP_COMPONENT_NAME = "physicalCurrencyBankStamp";
    String PHYSICAL_SCHEDULED_NOTE_COMPONENT_NAME = "physicalScheduledNote";
    String MELRINIA_CHECKBOX_COMPONENT_NAME = "melriniaCheckbox";
    String MAGIC_RECTANGLE_COMPONENT_NAME = "magicRectangle";
    String QR_CODE_COMPONENT_NAME = "qrCode";

    // для печати ключей проверки ЭП
    String ECP_AUTHENTIC = "Электронная подпись подлинная";
    /**
     * The plural wording is for documents with more than one signature; the singular form is
     * above.
     */
    String ECPS_AUTHENTIC = "Электронные подписи подлинные";
    String EP_AUTHENTIC = "ЭП ПОДЛИННА";
    String EPS_AUTHENTIC = "ЭП ПОДЛИННЫ";
    String EP_NOT_CHECKED = "ЭП НЕ ПРОВЕРЕНА";
    String EP_AUTHENTICATION_FAILED = "Нарушение подлинности ЭП";
    String APPROVED_BY_CFC = "Акцептован";
    String FOR_APPROVAL_BY_CFC = "На акцепте";
    String EP_ID_138I = "ID ключа проверки ЭП: ";
    /**
     * This is a MessageFormat pattern where {0} is the key's number. It is also used directly, so
     * it keeps its placeholder.
     */
    String EP_ID_NUMBER = "ID ключа проверки ЭП {0}: ";
    /**
     * This is formatted once when the interface is initialised, giving "ID ключа проверки ЭП 1: ".
     */
    String EP_ID_NUMBER_1 = MessageFormat.format(EP_ID_NUMBER, 1);
    String EP_ID_NUMBER_2 = MessageFormat.format(EP_ID_NUMBER, 2);
    String DOC_CERTIFIED_BY_ECP = "Документ заверен электронной подписью";
    String DOC_CERTIFIED_EP = "Документ заверен ЭП";

    /**
     * Key for a static image, kept apart from the signature texts above.
     */
    String STATIC_IMAGE = "staticImage";

}
