/*
 * Turns a map of export fields into XmlElement trees for electronic payment messages. It builds
 * one packet header per packet and, for each summary, either a payment document (ED206) or a cash
 * document (ED222), chosen by the operation code. Every value is read from the map by a short key
 * and cast to String, so a non-String value fails with ClassCastException. Dates in the map arrive
 * as dd.MM.yyyy and are rewritten to yyyy-MM-dd through DateUtils2.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.melrinia.ibank.export.DateUtils2;
import com.melrinia.ibank.export.DocumentType;
import com.melrinia.ibank.export.ExportTextUtils;

class EdPacketBuilder implements DocumentFactory {

    /**
     * EDNo is the caller's packet number and EDDate is today's date, not a map value. EDAuthor is
     * the BIC passed through XmlFormatUtil.expandCode.
     */
    public XmlElement createPacketHeader(Map summary, long packetNumber) {
        var header = new XmlElement("PacketESID");
        header.setValue("EDNo", String.valueOf(packetNumber));
        header.setValue("xmlns", "urn:cbr-ru:ed:v2.0");
        header.setValue("EDDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        header.setValue("EDAuthor", XmlFormatUtil.expandCode((String) summary.get("BIC")));
        header.setValue("EDReceiver", (String) summary.get("EDReceiver"));
        return header;
    }

    public XmlElement createDocument(Map summary) {
        // Only the PAYMENT type yields ED206, and every other resolved type yields ED222. The
        // currency argument is always RUR.
        DocumentType type = DocumentType.resolve(
                (String) summary.get("OC"),
                "RUR");
        return type == DocumentType.PAYMENT
                ? createPaymentDocument(summary)
                : createCashDocument(summary);
    }

    private XmlElement createPaymentDocument(Map summary) {
        XmlElement document = new XmlElement("ED206");
        String rawDocumentNumber = (String) summary.get("ND");
        // The normalized number becomes EDNo and the EDRefID number, while the raw ND value stays
        // in AccDocNo.
        String normalizedDocumentNumber = XmlFormatUtil.normalizeBik((String) summary.get("OPERID"), rawDocumentNumber);
        document.setValue("EDNo", normalizedDocumentNumber);

        String documentDate = DateUtils2.reformatDate((String) summary.get("OD"), "dd.MM.yyyy", "yyyy-MM-dd");
        document.setValue("EDDate", documentDate);

        document.setValue("EDAuthor", (String) summary.get("EDAuthor"));
        document.setValue("Acc", (String) summary.get("UA"));
        document.setValue("BICCorr", (String) summary.get("CBB"));
        document.setValue("Sum", XmlFormatUtil.toKopecks((String) summary.get("OPER_AMOUNT")));
        // TransDate reuses the operation date instead of a separate field.
        document.setValue("TransDate", documentDate);
        document.setValue("CorrAcc", (String) summary.get("CA"));
        // false selects the non-cash form of the status code; the cash document passes true.
        document.setValue("DC", XmlFormatUtil.toStatusCode((String) summary.get("OPER_TYPE"), false));
        document.setValue("PaytKind", DeliveryType.codeByLabel((String) summary.get("PT")));

        String receiver = (String) summary.get("EDReceiver");
        document.setValue("ActualReceiver", receiver);

        var accDoc = new XmlElement("AccDoc");
        accDoc.setValue("AccDocDate", DateUtils2.reformatDate((String) summary.get("DD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        accDoc.setValue("AccDocNo", rawDocumentNumber);
        // Children are added only when hasValues reports at least one value, so an empty AccDoc or
        // EDRefID is left out.
        if (accDoc.hasValues()) {
            document.addChild(accDoc);
        }

        var reference = new XmlElement("EDRefID");
        reference.setValue("EDNo", normalizedDocumentNumber);
        reference.setValue("EDDate", documentDate);
        // Here the reference author is the receiver, whereas the cash document chooses it by field
        // C.
        reference.setValue("EDAuthor", receiver);
        if (reference.hasValues()) {
            document.addChild(reference);
        }

        return document;
    }

    private XmlElement createCashDocument(Map summary) {
        XmlElement document = new XmlElement("ED222");
        String documentNumber = XmlFormatUtil.normalizeBik((String) summary.get("OPERID"), (String) summary.get("ND"));
        document.setValue("EDNo", documentNumber);
        // The cash document carries the namespace on itself, unlike ED206.
        document.setValue("xmlns", "urn:cbr-ru:ed:v2.0");

        String documentDate = DateUtils2.reformatDate((String) summary.get("OD"), "dd.MM.yyyy", "yyyy-MM-dd");
        document.setValue("EDDate", documentDate);

        String edAuthor = (String) summary.get("EDAuthor");
        document.setValue("EDAuthor", edAuthor);
        String edReceiver = (String) summary.get("EDReceiver");
        document.setValue("EDReceiver", edReceiver);
        document.setValue("BIC", (String) summary.get("UBB"));
        document.setValue("CashDocNo", (String) summary.get("ND"));
        document.setValue("CashDocDate",
                DateUtils2.reformatDate((String) summary.get("DD"), "dd.MM.yyyy", "yyyy-MM-dd"));
        document.setValue("CashAcc", (String) summary.get("CA"));
        document.setValue("CashDC", XmlFormatUtil.toStatusCode((String) summary.get("OPER_TYPE"), true));
        document.setValue("Sum", XmlFormatUtil.toKopecks((String) summary.get("OPER_AMOUNT")));
        // The correspondent account comes from AC here, while CA fills CashAcc.
        document.setValue("CorrAcc", (String) summary.get("AC"));

        var reference = new XmlElement("EDRefID");
        reference.setValue("EDNo", documentNumber);
        reference.setValue("EDDate", documentDate);
        // A non-blank C field makes the document's own author the reference author; otherwise the
        // receiver is used.
        reference.setValue("EDAuthor", ExportTextUtils.isNotBlank((String) summary.get("C")) ? edAuthor : edReceiver);
        if (reference.hasValues()) {
            document.addChild(reference);
        }

        return document;
    }
}
