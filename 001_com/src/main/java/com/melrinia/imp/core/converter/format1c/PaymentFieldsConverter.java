/*
 * Maps the fields of one 1C payment order into a new BNF-keyed ImportDocument, leaving the input
 * untouched. Most values are copied under a renamed key. Only the two party names, the payment
 * type and the purpose text are derived. The payer and recipient names fall back in opposite
 * directions: the payer prefers "Плательщик1", while the recipient prefers "Получатель" and always
 * passes it through FieldConverterUtils.getName with the INN.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

class PaymentFieldsConverter implements IFieldsConverter {

    /**
     * Every BNF key is put even when its 1C key is absent, so the result always has the same key
     * set and holds whatever fields.get returned.
     */
    @Override
    public ImportDocument toBNF(ImportDocument fields) {

        ImportDocument bnfFields = new ImportDocument();  // Документ (формат платежного поручения БНФ)

        bnfFields.put("NUM_DOC", fields.get("Номер"));
        bnfFields.put("DATE_DOC", fields.get("Дата"));
        bnfFields.put("AMOUNT", fields.get("Сумма"));

        String payerInn = fields.get("ПлательщикИНН");
        bnfFields.put("PAYER_INN", payerInn);
        // A non-empty "Плательщик1" is used as is; otherwise the name comes from "Плательщик"
        // combined with the payer INN read just above.
        String payerName = fields.get("Плательщик1");
        bnfFields.put("PAYER_NAME", FieldConverterUtils.isEmpty(payerName)
                ? FieldConverterUtils.getName(fields.get("Плательщик"), payerInn) : payerName);

        bnfFields.put("PAYER_ACCOUNT", fields.get("ПлательщикСчет"));
        bnfFields.put("PAYER_BANK_BIC", fields.get("ПлательщикБИК"));

        bnfFields.put("RCPT_ACCOUNT", fields.get("ПолучательСчет"));
        String rcptInn = fields.get("ПолучательИНН");
        bnfFields.put("RCPT_INN", rcptInn);
        // An empty "Получатель" is rebuilt by join from that key with a count of 4, and the INN is
        // not used on that path.
        String rcptName = fields.get("Получатель");
        bnfFields.put("RCPT_NAME", FieldConverterUtils.isEmpty(rcptName)
                ? FieldConverterUtils.join("Получатель", fields, 4) : FieldConverterUtils.getName(rcptName, rcptInn));

        bnfFields.put("RCPT_BANK_BIC", fields.get("ПолучательБИК"));
        bnfFields.put("RCPT_BANK_NAME", fields.get("ПолучательБанк1"));
        bnfFields.put("RCPT_BANK_ACC", fields.get("ПолучательКорсчет"));

        // Only this value is re-cased, through FieldConverterUtils.capitalized; "ВидОплаты" on the
        // next line is copied raw.
        bnfFields.put("PAYMENT_TYPE", FieldConverterUtils.capitalized(fields.get("ВидПлатежа")));
        bnfFields.put("TYPE_OPER", fields.get("ВидОплаты"));
        bnfFields.put("QUEUE", fields.get("Очередность"));

        bnfFields.put("EXPENSE_ITEM", fields.get("КодСтатьиБюджета"));
        bnfFields.put("CHARGE_CREATOR", fields.get("СтатусСоставителя"));

        // The payer KPP goes under the plain "KPP" key and not a PAYER_ prefixed one, while the
        // recipient KPP uses "RCPT_KPP".
        bnfFields.put("KPP", fields.get("ПлательщикКПП"));
        bnfFields.put("RCPT_KPP", fields.get("ПолучательКПП"));
        bnfFields.put("CHARGE_KBK", fields.get("ПоказательКБК"));
        bnfFields.put("CHARGE_OKATO", fields.get("ОКАТО"));
        bnfFields.put("CHARGE_BASIS", fields.get("ПоказательОснования"));
        bnfFields.put("CHARGE_PERIOD", fields.get("ПоказательПериода"));
        bnfFields.put("CHARGE_NUM_DOC", fields.get("ПоказательНомера"));
        bnfFields.put("CHARGE_DATE_DOC", fields.get("ПоказательДаты"));
        bnfFields.put("CHARGE_TYPE", fields.get("ПоказательТипа"));

        bnfFields.put("TERM", fields.get("СрокПлатежа"));
        bnfFields.put("CODE", fields.get("Код"));

        // The purpose text falls back to a join of the "НазначениеПлатежа" key with a count of 6
        // when it is empty.
        String paymentDetails = fields.get("НазначениеПлатежа");
        bnfFields.put("PAYMENT_DETAILS",
                FieldConverterUtils.isEmpty(paymentDetails)
                        ? FieldConverterUtils.join("НазначениеПлатежа", fields, 6) : paymentDetails
        );

        bnfFields.put("CLIENT_COMMENTS", fields.get("КомментарийКлиента"));
        bnfFields.put("CODE_PURPOSE", fields.get("КодНазПлатежа"));

        return bnfFields;

    }

}
