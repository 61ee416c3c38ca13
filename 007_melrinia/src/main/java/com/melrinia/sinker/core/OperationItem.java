/*
 * Represents one line of an account statement as public fields. toDefaultContent writes it to a
 * "doc/extract" key-value form under short keys, together with the account and operation date the
 * caller supplies. fromDefaultContent reads the same keys back, parsing the date and amounts.
 * toString renders that form without the caller-supplied fields.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.KeyValueContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OperationItem {

    /**
     * One dd.MM.yyyy formatter is shared by every instance and every call; it writes OD and DD and
     * parses DD.
     */
    private static final SimpleDateFormat documentDateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public String operationCode;
    public Date   documentDate;
    public String documentNumber;
    public BigDecimal debit;
    public BigDecimal credit;
    public String corrAcc;
    public String corrName;
    public String corrInn;
    public String corrBankBic;
    public String corrBankAcc;
    public String corrBankName;
    public String paymentPurpose;
    public String rurOperAmount;
    public String paymentType;
    public String appDocId;
    public String appDocType;

    public OperationItem(){}

    public OperationItem(KeyValueContent dc){
        fromDefaultContent(dc);
    }

    /**
     * AC and OD come from the arguments, not from this item, so fromDefaultContent does not
     * restore them. Amounts are formatted through df. A null amount is written as "", which
     * reading back turns into null again.
     */
    public KeyValueContent toDefaultContent(String account, Date operationDate, DecimalFormat df){
        KeyValueContent dc = new KeyValueContent("doc/extract");
        dc.putField("AC", account);
        dc.putField("OC", operationCode);
        dc.putField("OD", documentDateFormat.format(operationDate));
        // DD is left out entirely when no document date is set.
        if (documentDate!=null) dc.putField("DD", documentDateFormat.format(documentDate));
        dc.putField("ND", documentNumber);
        dc.putField("D",     debit!=null? df.format(debit):"");
        dc.putField("C",     credit!=null?df.format(credit):"");
        dc.putField("CA",    corrAcc);
        dc.putField("CN",    corrName);
        dc.putField("CI",    corrInn);
        dc.putField("CBB",   corrBankBic);
        dc.putField("CBA",   corrBankAcc);
        dc.putField("CBN",   corrBankName);
        dc.putField("NP",    paymentPurpose);
        dc.putField("RP",    rurOperAmount);
        dc.putField("PT",    paymentType);
        dc.putField("ADI",   appDocId);
        dc.putField("ADT",   appDocType);
        return dc;
    }

    public void fromDefaultContent(KeyValueContent dc){
        operationCode   = dc.getString("OC");
        String xdd = dc.getString("DD");
        // An absent or unparseable DD gives a null date instead of an error.
        if (xdd!=null)
            {try {documentDate    = documentDateFormat.parse(xdd);} catch (ParseException e) {documentDate=null;}}
        else        documentDate=null;

        documentNumber  = dc.getString("ND");
        String xdebit =  dc.getString("D");
        // Null or empty text means no amount. Any other text must be a valid BigDecimal such as
        // "1500.50", or the constructor throws NumberFormatException.
        debit           = (xdebit==null || xdebit.length()==0)?null:new BigDecimal(xdebit);
        String xcredit  = dc.getString("C");
        credit          = (xcredit==null || xcredit.length()==0)?null:new BigDecimal(xcredit);
        corrAcc         = dc.getString("CA");
        corrName        = dc.getString("CN");
        corrInn         = dc.getString("CI");
        corrBankBic     = dc.getString("CBB");
        corrBankAcc     = dc.getString("CBA");
        corrBankName    = dc.getString("CBN");
        paymentPurpose  = dc.getString("NP");
        rurOperAmount   = dc.getString("RP");
        paymentType     = dc.getString("PT");
        appDocId        = dc.getString("ADI");
        appDocType      = dc.getString("ADT");
    }


    /**
     * Uses the same keys as toDefaultContent minus AC and OD, with amounts in BigDecimal.toString
     * form instead of a caller's DecimalFormat.
     */
    public String toString(){
        KeyValueContent dc = new KeyValueContent("doc/extract");
        dc.putField("OC", operationCode);
        if (documentDate!=null) dc.putField("DD", documentDateFormat.format(documentDate));
        dc.putField("ND", documentNumber);
        dc.putField("D",     debit!=null? debit.toString():"");
        dc.putField("C",     credit!=null?credit.toString():"");
        dc.putField("CA",    corrAcc);
        dc.putField("CN",    corrName);
        dc.putField("CI",    corrInn);
        dc.putField("CBB",   corrBankBic);
        dc.putField("CBA",   corrBankAcc);
        dc.putField("CBN",   corrBankName);
        dc.putField("NP",    paymentPurpose);
        dc.putField("RP",    rurOperAmount);
        dc.putField("PT",    paymentType);
        dc.putField("ADI",   appDocId);
        dc.putField("ADT",   appDocType);
        return dc.toString();
    }

}
