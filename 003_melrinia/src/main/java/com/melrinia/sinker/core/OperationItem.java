/*
 * Describes one statement line and maps it to and from DefaultContent under short keys: OC code,
 * DD document date, ND number, D debit, C credit, the counterparty fields and NP purpose. toString
 * uses the same keys but leaves out the account and operation date.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OperationItem {
    /**
     * This formatter is shared by every instance and is used both to format and to parse dates.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    public String operationCode;
    public Date documentDate;
    public String documentNumber;
    public BigDecimal debit;
    public BigDecimal credit;
    public String corrAcc;
    public String corrName;
    public String corrInn;
    public String corrBankBic;
    public String corrBankName;
    public String paymentPurpose;
    public String rurOperAmount;

    public OperationItem() {}

    /**
     * Fills the fields by delegating to fromDefaultContent.
     */
    public OperationItem(DefaultContent content) {
        fromDefaultContent(content);
    }

    /**
     * The account and operation date come from the caller and are written as AC and OD. They are
     * not fields of this class, so fromDefaultContent never reads them back. date must be
     * non-null. DD is left out when documentDate is null, and a null debit or credit becomes an
     * empty string.
     */
    public DefaultContent toDefaultContent(String account, Date date, DecimalFormat smf) {
        DefaultContent content = new DefaultContent("doc/extract");
        content.add("AC", account);
        content.add("OC", operationCode);
        content.add("OD", sdf.format(date));
        if (documentDate != null) content.add("DD", sdf.format(documentDate));
        content.add("ND", documentNumber);
        content.add("D", (debit != null) ? smf.format(debit) : "");
        content.add("C", (credit != null) ? smf.format(credit) : "");
        content.add("CA", corrAcc);
        content.add("CN", corrName);
        content.add("CI", corrInn);
        content.add("CBB", corrBankBic);
        content.add("CBN", corrBankName);
        content.add("NP", paymentPurpose);
        content.add("RP", rurOperAmount);
        return content;
    }

    /**
     * Every field is overwritten, and missing keys give null.
     */
    public void fromDefaultContent(DefaultContent content) {
        operationCode = content.getValue("OC");
        String tmp = content.getValue("DD");
        // SimpleDateFormat is lenient by default, so a day of 32 rolls into the next month instead
        // of failing. Text that cannot be parsed at all leaves documentDate null and throws
        // nothing.
        if (tmp != null) {
            try {
                documentDate = sdf.parse(tmp);
            } catch (ParseException e) {
                documentDate = null;
            }
        } else documentDate = null;
        documentNumber = content.getValue("ND");
        tmp = content.getValue("D");
        // Missing or empty text gives null. Any other text must be plain BigDecimal syntax, such
        // as 1234.50, or the constructor throws NumberFormatException. Values written by
        // toDefaultContent only read back if smf produced such plain text.
        if (tmp == null || tmp.length() == 0) debit = null;
        else debit = new BigDecimal(tmp);
        tmp = content.getValue("C");
        if (tmp == null || tmp.length() == 0) credit = null;
        else credit = new BigDecimal(tmp);
        corrAcc = content.getValue("CA");
        corrName = content.getValue("CN");
        corrInn = content.getValue("CI");
        corrBankBic = content.getValue("CBB");
        corrBankName = content.getValue("CBN");
        paymentPurpose = content.getValue("NP");
        rurOperAmount = content.getValue("RP");
    }

    /**
     * Debit and credit are written with BigDecimal.toString here, not with a DecimalFormat.
     */
    public String toString() {
        DefaultContent content = new DefaultContent("doc/extract");
        content.add("OC", operationCode);
        if (documentDate != null) content.add("DD", sdf.format(documentDate));
        content.add("ND", documentNumber);
        content.add("D", (debit != null) ? debit.toString() : "");
        content.add("C", (credit != null) ? credit.toString() : "");
        content.add("CA", corrAcc);
        content.add("CN", corrName);
        content.add("CI", corrInn);
        content.add("CBB", corrBankBic);
        content.add("CBN", corrBankName);
        content.add("NP", paymentPurpose);
        content.add("RP", rurOperAmount);
        return content.toString();
    }
}
