/*
 * Builds the XML tag tree for an ESID packet: createRootTag makes the PacketESID root from bank
 * settings, and createMessageTag turns one export operation map into an ED206 or ED222 child tag.
 * The choice rests only on the operation code read from OC, with the currency fixed to RUB. Both
 * message builders read fields from the same operation map, convert its dd.MM.yyyy dates to
 * yyyy-MM-dd, and add an EDRefID child. That reference points at the message itself or, for ED206
 * when extra info is needed, at reference values carried in the operation. The class keeps no
 * state between calls.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.preparers;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.UfebsUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.writers.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
class EsidPackagePreparer implements IPackagePreparer {

    @Override
    public Tag createRootTag(Map<String, String> bankInfo, long edNumber) {
        // EDDate is the current date at the moment of the call in the default time zone, not a
        // date from the bank data, so packets built on either side of midnight get different
        // dates.
        Tag root = new Tag("PacketESID");
        root.addAttribute("EDNo", String.valueOf(edNumber));
        root.addAttribute("xmlns", "urn:cbr-ru:ed:v2.0");
        root.addAttribute("EDDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // EDAuthor is derived from the BIC entry while EDReceiver is copied as is; a missing key
        // gives null from the map, and that null is handed to Tag unchanged.
        root.addAttribute("EDAuthor", UfebsUtils.getEdAuthor(bankInfo.get("BIC")));
        root.addAttribute("EDReceiver", bankInfo.get("EDReceiver"));
        return root;
    }

    /**
     * В данном типе пакета будет только 2 типа операций: ED206 и ED222
     *
     * @param operation Запись из файла экспорта, один день, одна операция
     * @return Информационное сообщение
     */
    @Override
    public Tag createMessageTag(Map<String, String> operation) {
        ExtractOperationCode code = ExtractOperationCode.getOperationCode(operation.get("OC"), "RUB");
        Tag msg;
        // Any result other than PAYMENT, null included, is built as ED222, since the comparison is
        // by reference and cannot throw.
        if (code == ExtractOperationCode.PAYMENT) {
            msg = prepareED206(operation);
        } else {
            msg = prepareED222(operation);
        }
        return msg;
    }

    private Tag prepareED206(Map<String, String> operation) {
        Tag operationTag = new Tag("ED206");
        String documentNumber = operation.get("ND");
        // The same edNo, built from OPERID and ND, is reused below as the fallback EDRefID number,
        // so in that case the reference names this message itself.
        String edNo = UfebsUtils.getEdNo(operation.get("OPERID"), documentNumber);
        operationTag.addAttribute("EDNo", edNo);

        String operDate = MachineExportUtils.formatDate(operation.get("OD"), "dd.MM.yyyy", "yyyy-MM-dd");
        operationTag.addAttribute("EDDate", operDate);
        operationTag.addAttribute("EDAuthor", operation.get("EDAuthor"));
        operationTag.addAttribute("Acc", operation.get("UA"));
        operationTag.addAttribute("BICCorr", operation.get("CBB"));
        operationTag.addAttribute("Sum", UfebsUtils.getAmountInKopecks(operation.get("OPER_AMOUNT")));
        // TransDate repeats the operation date OD, not the document date DD that feeds AccDocDate.
        operationTag.addAttribute("TransDate", operDate);
        operationTag.addAttribute("CorrAcc", operation.get("CA"));
        operationTag.addAttribute("DC", UfebsUtils.getDebitCreditCode(operation.get("OPER_TYPE"), false));
        operationTag.addAttribute("PaytKind", UfebsUtils.PaymentType.getPaymentType(operation.get("PT")));
        String edReceiver = operation.get("EDReceiver");
        operationTag.addAttribute("ActualReceiver", edReceiver);
        Tag accountDocument = new Tag("AccDoc");
        accountDocument.addAttribute("AccDocDate", MachineExportUtils.formatDate(operation.get("DD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        accountDocument.addAttribute("AccDocNo", documentNumber);
        // AccDoc is attached only when containsAttributes reports that Tag kept at least one
        // attribute, so an AccDoc without attributes is left out.
        if (accountDocument.containsAttributes()) {
            operationTag.addChild(accountDocument);
        }

        Tag edRefId = new Tag("EDRefID");
        // Map lookups are case-sensitive, so EDNO, EDDATE and EDAUTHOR are different keys from the
        // EDAuthor read above; when no added info is needed, the reference falls back to this
        // message's own number and date, with EDReceiver as author.
        if (UfebsUtils.isOperEdAddedInfoNeeded(operation)) {
            edRefId.addAttribute("EDNo", operation.get("EDNO"));
            edRefId.addAttribute("EDDate", MachineExportUtils.formatDate(operation.get("EDDATE"), "dd.MM.yyyy", "yyyy-MM-dd"));
            edRefId.addAttribute("EDAuthor", operation.get("EDAUTHOR"));
        } else {
            edRefId.addAttribute("EDNo", edNo);
            edRefId.addAttribute("EDDate", operDate);
            edRefId.addAttribute("EDAuthor", edReceiver);
        }

        if (edRefId.containsAttributes()) {
            operationTag.addChild(edRefId);
        }

        return operationTag;
    }

    private Tag prepareED222(Map<String, String> operation) {
        Tag operationTag = new Tag("ED222");
        String operationId = operation.get("OPERID");
        String documentNumber = operation.get("ND");
        String edNumber = UfebsUtils.getEdNo(operationId, documentNumber);
        operationTag.addAttribute("EDNo", edNumber);
        // Unlike ED206, ED222 carries the namespace attribute on its own element as well as on the
        // packet root.
        operationTag.addAttribute("xmlns", "urn:cbr-ru:ed:v2.0");

        String operDate = MachineExportUtils.formatDate(operation.get("OD"), "dd.MM.yyyy", "yyyy-MM-dd");
        operationTag.addAttribute("EDDate", operDate);
        String edAuthor = operation.get("EDAuthor");
        operationTag.addAttribute("EDAuthor", edAuthor);
        String edReceiver = operation.get("EDReceiver");
        operationTag.addAttribute("EDReceiver", edReceiver);
        operationTag.addAttribute("BIC", operation.get("UBB"));
        // CashDocNo reads ND again, so it always equals the documentNumber that fed edNumber.
        operationTag.addAttribute("CashDocNo", operation.get("ND"));
        operationTag.addAttribute("CashDocDate", MachineExportUtils.formatDate(operation.get("DD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        // CashAcc takes CA, the key ED206 uses for CorrAcc, while CorrAcc here takes AC.
        operationTag.addAttribute("CashAcc", operation.get("CA"));
        operationTag.addAttribute("CashDC", UfebsUtils.getDebitCreditCode(operation.get("OPER_TYPE"), true));
        operationTag.addAttribute("Sum", UfebsUtils.getAmountInKopecks(operation.get("OPER_AMOUNT")));
        operationTag.addAttribute("CorrAcc", operation.get("AC"));

        Tag edRefIdTag = new Tag("EDRefID");

        edRefIdTag.addAttribute("EDNo", edNumber);
        edRefIdTag.addAttribute("EDDate", operDate);
        // The reference always names this message; only its author varies: with a non-blank C it
        // is the EDAuthor value, otherwise EDReceiver.
        edRefIdTag.addAttribute("EDAuthor", MachineExportUtils.isNotBlank(operation.get("C")) ? edAuthor : edReceiver);

        if (edRefIdTag.containsAttributes()) {
            operationTag.addChild(edRefIdTag);
        }
        return operationTag;
    }
}
