/*
 * Maps the fields of one 1C payment request into a new BNF-keyed ImportDocument. Unlike the
 * payment order mapping, both party names come straight from the "…1" keys with no fallback. The
 * purpose text goes under PAYMENT_REQUEST_DETAILS. The acceptance term of "0" is blanked.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

class PaymentRequestFieldsConverter implements IFieldsConverter {

    @Override
    public ImportDocument toBNF(ImportDocument fields) {

        ImportDocument bnfFields = new ImportDocument();  // Документ (формат БНФ)

        bnfFields.put("NUM_DOC", fields.get("Номер"));
        bnfFields.put("DATE_DOC", fields.get("Дата"));
        bnfFields.put("AMOUNT", fields.get("Сумма"));

        bnfFields.put("PAYER_ACCOUNT", fields.get("ПлательщикСчет"));
        bnfFields.put("PAYER_INN", fields.get("ПлательщикИНН"));
        bnfFields.put("PAYER_BANK_BIC", fields.get("ПлательщикБИК"));
        bnfFields.put("PAYER_NAME", fields.get("Плательщик1"));

        bnfFields.put("RCPT_ACCOUNT", fields.get("ПолучательСчет"));
        bnfFields.put("RCPT_INN", fields.get("ПолучательИНН"));

        // With no fallback here, an empty "Получатель1" leaves RCPT_NAME empty.
        bnfFields.put("RCPT_NAME", fields.get("Получатель1"));
        bnfFields.put("RCPT_BANK_BIC", fields.get("ПолучательБИК"));

        bnfFields.put("PAYMENT_TYPE", FieldConverterUtils.capitalized(fields.get("ВидПлатежа")));
        bnfFields.put("TYPE_OPER", fields.get("ВидОплаты"));
        bnfFields.put("QUEUE", fields.get("Очередность"));

        String paymentRequestDetails = fields.get("НазначениеПлатежа");  // Назначение платежа
        // When "НазначениеПлатежа" is empty, the value is built by join with a count of 6, as in
        // the payment order mapping.
        bnfFields.put("PAYMENT_REQUEST_DETAILS",
                FieldConverterUtils.isEmpty(paymentRequestDetails)
                        ? FieldConverterUtils.join("НазначениеПлатежа", fields, 6) : paymentRequestDetails
        );

        bnfFields.put("CODE", fields.get("Код"));

        String termAccept = fields.get("СрокАкцепта");  // При значении 0 поле остается пустым
        // Calling equals on the literal lets a missing value pass through unchanged instead of
        // throwing; for example "0" becomes "" and "5" stays "5".
        bnfFields.put("TERM_ACCEPT", "0".equals(termAccept) ? "" : termAccept);

        bnfFields.put("CONDITION_PAY_TYPE", fields.get("УсловиеОплаты1"));
        bnfFields.put("DOCUMENTS_DATE", fields.get("ДатаОтсылкиДок"));
        bnfFields.put("CLIENT_COMMENTS", fields.get("КомментарийКлиента"));

        return bnfFields;

    }

}
