/*
 * Maps a UFEBS ED101 payment document, keyed by dotted paths such as "ED101.Payer.INN", onto a new
 * document keyed by flat BNF field names. Most values are copied unchanged. The two dates and the
 * amount go through FieldConverterUtils. The IS_CHARGE flag is derived from whether departmental
 * info is present. The source document is only read and never modified.
 */
package com.melrinia.imp.core.converter.ufebs;

import com.melrinia.imp.core.converter.format1c.IFieldsConverter;
import com.melrinia.imp.core.document.ImportDocument;

/**
 * Фактический преобразователь полей формата УФЭБС в поля БНФ.
 */
class UfebsFieldsConverter implements IFieldsConverter, FormatUfebsKey {

    @Override
    public ImportDocument toBNF(ImportDocument document) {
        // Created with a null docType, because only field values are carried over. Each target key
        // below is always put, so a missing source path shows up as a null value rather than an
        // absent key.
        ImportDocument converted = new ImportDocument();

        // The same date conversion is used for ED_DATE at the end. A null or malformed date is
        // handled however FieldConverterUtils handles it.
        converted.put("DATE_DOC", FieldConverterUtils.dateToIbank(document.get("ED101.AccDoc.AccDocDate")));
        converted.put("NUM_DOC", document.get("ED101.AccDoc.AccDocNo"));

        converted.put("PAYMENT_TYPE_CODE", document.get("ED101.PaytKind"));

        converted.put("PAYER_INN", document.get("ED101.Payer.INN"));
        converted.put("PAYER_NAME", document.get("ED101.Payer.Name"));
        converted.put("PAYER_ACCOUNT", document.get("ED101.Payer.PersonalAcc"));
        converted.put("PAYER_BANK_BIC", document.get("ED101.Payer.Bank.BIC"));
        converted.put("PAYER_BANK_ACC", document.get("ED101.Payer.Bank.CorrespAcc"));
        converted.put("KPP", document.get("ED101.Payer.KPP"));

        converted.put("RCPT_INN", document.get("ED101.Payee.INN"));
        converted.put("RCPT_NAME", document.get("ED101.Payee.Name"));
        converted.put("RCPT_ACCOUNT", document.get("ED101.Payee.PersonalAcc"));
        converted.put("RCPT_BANK_BIC", document.get("ED101.Payee.Bank.BIC"));
        converted.put("RCPT_BANK_ACC", document.get("ED101.Payee.Bank.CorrespAcc"));
        converted.put("RCPT_KPP", document.get("ED101.Payee.KPP"));

        converted.put("TYPE_OPER", document.get("ED101.TransKind"));
        converted.put("QUEUE", document.get("ED101.Priority"));
        converted.put("CODE_PURPOSE", document.get("ED101.CodePurpose"));

        converted.put("PAYMENT_DETAILS", document.get("ED101.Purpose"));

        // DrawerStatus is kept in a variable because it feeds both CHARGE_CREATOR and the
        // IS_CHARGE flag.
        String chargeCreator = document.get("ED101.DepartmentalInfo.DrawerStatus");
        converted.put("CHARGE_CREATOR", chargeCreator);
        // Only a missing key gives "0". An empty DrawerStatus string still counts as present, so
        // "" gives "1".
        converted.put("IS_CHARGE", (chargeCreator == null ? "0" : "1"));

        converted.put("CHARGE_KBK", document.get("ED101.DepartmentalInfo.CBC"));
        converted.put("CHARGE_OKATO", document.get("ED101.DepartmentalInfo.OKATO"));
        converted.put("CHARGE_BASIS", document.get("ED101.DepartmentalInfo.PaytReason"));
        converted.put("CHARGE_PERIOD", document.get("ED101.DepartmentalInfo.TaxPeriod"));
        converted.put("CHARGE_NUM_DOC", document.get("ED101.DepartmentalInfo.DocNo"));
        converted.put("CHARGE_DATE_DOC", document.get("ED101.DepartmentalInfo.DocDate"));

        converted.put("CHARGE_TYPE", document.get("ED101.DepartmentalInfo.TaxPaytKind"));

        converted.put("CODE", document.get("ED101.PaymentID"));

        // The raw ED101.Sum value is passed to FieldConverterUtils for conversion, not copied as
        // is.
        converted.put("AMOUNT", FieldConverterUtils.conversionAmountToRuble(document.get("ED101.Sum")));

        converted.put("ED_NUM", document.get("ED101.EDNo"));
        converted.put("ED_DATE", FieldConverterUtils.dateToIbank(document.get("ED101.EDDate")));
        converted.put("ED_AUTHOR", document.get("ED101.EDAuthor"));

        return converted;
    }
}
