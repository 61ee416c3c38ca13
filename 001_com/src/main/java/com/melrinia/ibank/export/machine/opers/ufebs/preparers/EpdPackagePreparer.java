/*
 * Builds the tags of an EPD package. The PacketEPD root carries the count and total that the
 * exporter puts into the header beforehand. Each operation map becomes an ED101 element with
 * AccDoc, Payer and Payee children, plus Purpose and DepartmentalInfo children when their fields
 * allow. Prefixes C and U in the field keys feed the payer and payee sides respectively.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.preparers;

import com.melrinia.ibank.export.MachineExportUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.UfebsUtils;
import com.melrinia.ibank.export.machine.opers.ufebs.writers.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Класс, формирующий содержимое файлов ПД для хранения в пакетах EPD
 */
class EpdPackagePreparer implements IPackagePreparer {

    @Override
    public Tag createRootTag(Map<String, String> mainMap, long edNo) {
        Tag result = new Tag("PacketEPD");
        result.addAttribute("xmlns", UfebsUtils.UFEBS_NAMESPACE);
        result.addAttribute("EDNo", String.valueOf(edNo));
        result.addAttribute("EDDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        result.addAttribute("EDAuthor", UfebsUtils.getEdAuthor(mainMap.get("BIC")));
        // QUANTITY is passed through as text; SUM is converted to kopecks by multiplying by 100
        // and flooring.
        result.addAttribute("EDQuantity", mainMap.get("QUANTITY"));
        result.addAttribute("Sum", UfebsUtils.getAmountInKopecks(mainMap.get("SUM")));
        return result;
    }

    /** Формирование тега ED101 для операции */
    @Override
    public Tag createMessageTag(Map<String, String> data) {
        Tag result = new Tag("ED101");
        result.addAttribute("xmlns", UfebsUtils.UFEBS_NAMESPACE);
        // Uses the same OPERID, then ND, then "500000000" fallback as ED211, keeping at most the
        // last 9 characters without leading zeros.
        result.addAttribute("EDNo", UfebsUtils.getEdNo(data.get("OPERID"), data.get("ND")));
        result.addAttribute("EDDate", MachineExportUtils.formatDate(data.get("OD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        result.addAttribute("EDAuthor", data.get("EDReceiver"));
        result.addAttribute("EDReceiver", data.get("EDAuthor"));
        //TransKind	Вид операции
        result.addAttribute("TransKind", "01");
        String queue = data.get("QUEUE");
        // Priority is "0" only when QUEUE is null; an empty value passes through unchanged.
        result.addAttribute("Priority", queue == null ? "0" : queue);
        result.addAttribute("CodePurpose", data.get("CODE_PURPOSE"));
        result.addAttribute("ReceiptDate", MachineExportUtils.formatDate(data.get("IBD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        result.addAttribute("ChargeOffDate", MachineExportUtils.formatDate(data.get("CD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        result.addAttribute("PaymentID", data.get("CODE"));
        // PT is matched case-insensitively against the PaymentType labels, giving "2" to "5"; no
        // match, null included, gives "0".
        result.addAttribute("PaytKind", UfebsUtils.PaymentType.getPaymentType(data.get("PT")));
        result.addAttribute("Sum", UfebsUtils.getAmountInKopecks(data.get("OPER_AMOUNT")));

        Tag accDoc = new Tag("AccDoc");
        accDoc.addAttribute("AccDocDate", MachineExportUtils.formatDate(data.get("DD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        accDoc.addAttribute("AccDocNo", data.get("ND"));
        // AccDoc is kept only if it has an attribute.
        if (accDoc.containsAttributes()) {
            result.addChild(accDoc);
        }

        Tag payer = new Tag("Payer");
        payer.addAttribute("INN", data.get("CI"));
        payer.addAttribute("PersonalAcc", data.get("CA"));
        payer.addAttribute("KPP", data.get("CKPP"));
        Tag name = new Tag("Name");
        name.setContent(data.get("CN"));
        // Name is always added to Payer, even when CN is null; Payer itself is always attached.
        payer.addChild(name);

        Tag bankTag = new Tag("Bank");
        bankTag.addAttribute("BIC", data.get("CBB"));
        bankTag.addAttribute("CorrespAcc", data.get("CBA"));
        // Bank is attached only when BIC or CorrespAcc produced an attribute; the payee side below
        // uses the same rule.
        if (bankTag.containsAttributes()) {
            payer.addChild(bankTag);
        }
        result.addChild(payer);

        Tag payee = new Tag("Payee");
        payee.addAttribute("INN", data.get("UI"));
        payee.addAttribute("PersonalAcc", data.get("UA"));
        payee.addAttribute("KPP", data.get("UKPP"));
        name = new Tag("Name");
        name.setContent(data.get("UN"));
        payee.addChild(name);
        bankTag = new Tag("Bank");
        bankTag.addAttribute("BIC", data.get("UBB"));
        bankTag.addAttribute("CorrespAcc", data.get("UBA"));
        if (bankTag.containsAttributes()) {
            payee.addChild(bankTag);
        }
        result.addChild(payee);

        String purpose = data.get("NP");
        // Purpose is added only when NP is not blank.
        if (MachineExportUtils.isNotBlank(purpose)) {
            Tag tag = new Tag("Purpose");
            tag.setContent(purpose);
            result.addChild(tag);
        }

        Tag depInfo = new Tag("DepartmentalInfo");
        depInfo.addAttribute("DrawerStatus", data.get("CC"));
        depInfo.addAttribute("CBC", data.get("CK"));
        depInfo.addAttribute("OKATO", data.get("CO"));
        depInfo.addAttribute("PayReason", data.get("CB"));
        depInfo.addAttribute("TaxPeriod", data.get("CP"));
        depInfo.addAttribute("DocNo", data.get("CND"));
        // Unlike the other dates, CDD is copied as given, with no format conversion.
        depInfo.addAttribute("DocDate", data.get("CDD"));
        depInfo.addAttribute("TaxPayKind", data.get("CT"));
        // DepartmentalInfo is omitted when none of its eight fields produced an attribute.
        if (depInfo.containsAttributes()) {
            result.addChild(depInfo);
        }

        return result;
    }
}
