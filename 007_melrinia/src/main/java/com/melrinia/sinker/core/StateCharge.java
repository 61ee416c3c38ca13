/*
 * A plain data holder for a state charge: uin, charge and expiry dates, total and payable amounts,
 * recipient and recipient bank details, kbk and okato, payer details and payment requisites; it
 * has no behaviour.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class StateCharge {

    public String   uin;
    public Date     chargeDate;
    public String   description;
    public Date     validUntil;
    
    public BigDecimal amountTotal;
    public BigDecimal amountToPay;
    
    public String   recipientName;
    public String   recipientInn;
    public String   recipientKpp;
    public String   recipientOgrn;
    public String   recipientAccount;
    public String   recipientSubAccount;
    public String   recipientBankName;
    public String   recipientBankAccount;
    public String   recipientBankBic;
    
    /**
     * Several addresses kept in a Table as string key/value pairs.
     */
    public Table    recipientAddresses;
    
    /**
     * Contacts are held the same way as addresses, while recipientContact is a separate single
     * string.
     */
    public Table    recipientContacts;
    public String   recipientContact;
    
    public String   kbk;
    public String   okato;
    
    public String   payerStatus;
    public String   payerKpp;
    public String   payerInn;
    
    public String   paymentTypeCode;
    public String   paymentBasis;
    public String   paymentTaxPeriod;
    public String   paymentDocNumber;
    public String   paymentDocDate;

}
