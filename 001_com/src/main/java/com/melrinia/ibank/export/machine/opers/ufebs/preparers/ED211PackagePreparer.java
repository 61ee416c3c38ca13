/*
 * Builds the tags of an ED211 statement package. The root tag is made from the header map, with
 * credit, debit and balance totals converted to kopecks. Each operation map becomes a TransInfo
 * element with an optional EDRefID child. Whether the payer field C is filled sets the direction,
 * and the direction decides the account order and which field supplies the EDRefID author.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.preparers;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.UfebsUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.writers.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Класс, формирующий содержимое пакета ED211
 */
class ED211PackagePreparer implements IPackagePreparer {
    private static final String PACKAGE_NAME = "ED211";
    private static final String TRANS_INFO_TAG_NAME = "TransInfo";
    private static final String ED_REF_ID_TAG_NAME = "EDRefID";

    @Override
    public Tag createRootTag(Map<String, String> mainMap, long edNo) {
        Tag result = new Tag(PACKAGE_NAME);
        result.addAttribute("xmlns", UfebsUtils.UFEBS_NAMESPACE);
        result.addAttribute("EDNo", String.valueOf(edNo));
        // EDDate and EndTime come from the clock at call time, not from the header; AbstractDate
        // and LastMovetDate are taken from BD and LOD.
        result.addAttribute("EDDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // getEdAuthor keeps the last 7 characters of BIC and appends "000", e.g. "123456789" gives
        // "3456789000". A BIC shorter than 7 characters makes substring throw.
        result.addAttribute("EDAuthor", UfebsUtils.getEdAuthor(mainMap.get("BIC")));
        result.addAttribute("EDReceiver", mainMap.get("EDReceiver"));
        // Amounts are multiplied by 100 and floored, e.g. "12.345" gives 1234.5 and then "1234".
        // CV, DV, OB and IB must each hold a decimal number for the BigDecimal constructor.
        result.addAttribute("CreditSum", UfebsUtils.getAmountInKopecks(mainMap.get("CV")));
        result.addAttribute("DebetSum", UfebsUtils.getAmountInKopecks(mainMap.get("DV")));
        result.addAttribute("OutBal", UfebsUtils.getAmountInKopecks(mainMap.get("OB")));
        result.addAttribute("EnterBal", UfebsUtils.getAmountInKopecks(mainMap.get("IB")));
        result.addAttribute("BIC", mainMap.get("BIC"));
        result.addAttribute("Acc", mainMap.get("AC"));
        result.addAttribute("EndTime", new SimpleDateFormat("HH:mm:ss").format(new Date()));
        result.addAttribute("AbstractDate", MachineExportUtils.formatDate(mainMap.get("BD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        result.addAttribute("LastMovetDate", MachineExportUtils.formatDate(mainMap.get("LOD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        // "0" when the header has no F value, and "1" for any non-null value, including an empty
        // string.
        result.addAttribute("AbstractKind", mainMap.get("F") == null ? "0" : "1");

        return result;
    }

    @Override
    public Tag createMessageTag(Map<String, String> data) {
        Tag result = new Tag(TRANS_INFO_TAG_NAME);

        String nd = data.get("ND");
        result.addAttribute("AccDocNo", nd);
        result.addAttribute("BICCorr", data.get("CBB"));
        // With income fixed to false, OPER_TYPE "-1" gives "1" and any other value, null included,
        // gives "2".
        result.addAttribute("DC", UfebsUtils.getDebitCreditCode(data.get("OPER_TYPE"), false));
        // в PayeePersonalAcc пишем счет получателя
        boolean income = MachineExportUtils.isNotBlank(data.get("C"));
        // When C is filled, UA is the payee account and CA the payer account; otherwise the two
        // are swapped.
        result.addAttribute("PayeePersonalAcc", income ? data.get("UA") : data.get("CA"));
        // в PayerPersonalAcc пишем счет отправителя
        result.addAttribute("PayerPersonalAcc", income ? data.get("CA") : data.get("UA"));
        result.addAttribute("Sum", UfebsUtils.getAmountInKopecks(data.get("OPER_AMOUNT")));
        ExtractOperationCode operationCode = ExtractOperationCode.getOperationCode(data.get("OC"), "RUB");
        result.addAttribute("TransKind", operationCode.getTwoDigitCode());

        result.addAttribute("TurnoverKind", "1");

        // CashDocNo указывается для кассовых документов
        if(ExtractOperationCode.CASH_CHECK == operationCode || ExtractOperationCode.CASH_PAYMENT_DECLARATION == operationCode) {
            // CashDocNo repeats ND, but only for cash checks and cash payment declarations.
            result.addAttribute("CashDocNo", nd);
        }

        Tag edRefID = new Tag(ED_REF_ID_TAG_NAME);
        // EDRefID формируется по разным правилам в зависимости от того, есть ли реквизит Номер ЭД в операции
        if(UfebsUtils.isOperEdAddedInfoNeeded(data)) {
            edRefID.addAttribute("EDNo", data.get("EDNO"));
            edRefID.addAttribute("EDDate", MachineExportUtils.formatDate(data.get("EDDATE"), "dd.MM.yyyy", "yyyy-MM-dd"));
            edRefID.addAttribute("EDAuthor", data.get("EDAUTHOR"));
            //	EDRefID/EDReceiver	Код Получателя (EDReceiver) ЭД	В элементе не указывается
        } else {
            // getEdNo keeps the last 9 characters of OPERID and drops leading zeros, e.g.
            // "0001234567890" gives "234567890". It falls back to ND and then to "500000000" when
            // both are blank or all zeros.
            edRefID.addAttribute("EDNo", UfebsUtils.getEdNo(data.get("OPERID"), nd));
            // берется реквизит Дата операции
            edRefID.addAttribute("EDDate", MachineExportUtils.formatDate(data.get("OD"), "dd.MM.yyyy", "yyyy-MM-dd"));
            String edAuthor;
            // The author field depends on the code and the direction; a null field name means
            // EDAuthor is left out.
            if((edAuthor = getAuthorFieldName(income, operationCode)) != null) {
                edRefID.addAttribute("EDAuthor", data.get(edAuthor));
            }
        }


        // EDRefID is attached only when it holds at least one attribute.
        if(edRefID.containsAttributes()) {
            result.addChild(edRefID);
        }
        return result;
    }

    /**
     * Имя поля операции, из которого берется EDRefID/EDAuthor; null - атрибут не указывается
     */
    private String getAuthorFieldName(boolean income, ExtractOperationCode operationCode) {
        // PAYMENT reads EDReceiver in both directions. CASH_CHECK reads EDAuthor only when
        // outgoing, and CASH_PAYMENT_DECLARATION only when incoming. Every other code yields null.
        switch (operationCode) {
            case PAYMENT:
                return "EDReceiver";
            case CASH_CHECK:
                if(income) {
                    return null;
                }
                return "EDAuthor";
            case CASH_PAYMENT_DECLARATION:
                if(income) {
                    return "EDAuthor";
                }
                return null;
        }
        return null;
    }
}
