/*
 * Maps one 1C operation document, and the 1C statement header, to BNF field names. Most values are
 * copied as they are, dates are converted, and derived fields come from OpersHelper built on the
 * same source.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Преобразует поля из формата 1С в поля БНФ
 * (класс предназначен для конвертации с помощью класса Format1COpersReader)
 */
class OpersFieldsConverter implements IFieldsConverter {

    @Override
    public ImportDocument toBNF(ImportDocument src) {
        OpersHelper helper = new OpersHelper(src);
        ImportDocument result = new ImportDocument();
        result.put("DOC_NUM", src.get("Номер"));
        result.put("DOC_DATE", FieldConverterUtils.date1CtoIbank(src.get("Дата")));
        result.put("OPER_DATE", helper.getOperDate());
        result.put("OPER_AMOUNT", src.get("Сумма"));
        result.put("OPER_TYPE", helper.getOperType());
        // The payer side fills the CORR_ fields and the recipient side fills the CLN_ fields, both
        // with the same seven attributes.
        OpersHelper.Member member = helper.getPayerMember();
        result.put("CORR_INN", member.getInn());
        result.put("CORR_NAME", member.getName());
        result.put("CORR_KPP", member.getKpp());
        result.put("CORR_ACC", member.getAccount());
        result.put("CORR_BANK_BIC", member.getBankBic());
        result.put("CORR_BANK_ACC", member.getBankAccount());
        result.put("CORR_BANK_NAME", member.getBankName());
        member = helper.getRcptMember();
        result.put("CLN_INN", member.getInn());
        result.put("CLN_NAME", member.getName());
        result.put("CLN_KPP", member.getKpp());
        result.put("CLN_ACC", member.getAccount());
        result.put("CLN_BANK_BIC", member.getBankBic());
        result.put("CLN_BANK_ACC", member.getBankAccount());
        result.put("CLN_BANK_NAME", member.getBankName());
        // The payment type is copied after FieldConverterUtils.capitalized is applied.
        result.put("PAYMENT_TYPE", FieldConverterUtils.capitalized(src.get("ВидПлатежа")));
        result.put("OPER_CODE", helper.getOperCode());
        result.put("CODE", src.get("Код"));
        result.put("QUEUE", src.get("Очередность"));
        result.put("OPER_DETAILS", helper.getOperDetails());
        return result;
    }

    /**
     * Builds the header part of the output for Oper1CConverter: the period dates are converted,
     * while the account, balances and totals are copied as text. A null value is not written by
     * Oper1CConverter.
     */
    ImportDocument headerToBNF(ImportDocument src) {
        ImportDocument result = new ImportDocument();
        result.put("BEGIN_DATE", FieldConverterUtils.date1CtoIbank(src.get("ДатаНачала")));
        result.put("END_DATE", FieldConverterUtils.date1CtoIbank(src.get("ДатаКонца")));
        result.put("ACCOUNT", src.get("РасчСчет"));
        result.put("IN_REST", src.get("НачальныйОстаток"));
        result.put("OUT_REST", src.get("КонечныйОстаток"));
        result.put("CREDIT", src.get("ВсегоПоступило"));
        result.put("DEBET", src.get("ВсегоСписано"));
        return result;
    }
}
