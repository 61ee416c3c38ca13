/*
 * Holds one account operation with its correspondent, recipient, budget charge, signature and
 * payment document details, and flattens it into a doc/extract key-value record. Callers pass the
 * account number, an operation date, and formats for sums and rates. Most fields are written under
 * short keys, with null turned into an empty string so the key is still present. A few optional
 * dates and sums (VD, PDD, RS, DS, IBD, CD) are left out entirely when null. The four-argument
 * overload delegates to the full method with isDetailOper false.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.DateUtils;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.StringUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class AccountOperation {

	public String operationCode;

	public Date date;

	public Date valueDate;

	public Date documentDate;

	/**
	 * номер платежного поручения
	 */
	public String documentNumber;

	public int accountId;

	public BigDecimal debit;

	public BigDecimal credit;

	public String corrAcc;

	public String corrName;

	public String corrInn;
	
	public String corrBankBic;
	
	public String corrBankAcc;
	
	public String corrBankName;

	public String zzzzKeyId;

	public String zzzzSignTs;

	public String zzzzSign;

	public String zzzzOwneKeyInf;

	public String zzzzOperId;

	public String zzzzOperatorId;

	public String zzzzzConditionPayType;

	public String zzzzzConditionPay;

	public String zzzzzPaymentType;

	public String zzzzzAppDocId;

	public String zzzzzAppDocType;

	public String zzzzzzNumPartialPay;

	public String zzzzzzPayDocCipher;

	public Date zzzzzzPayDocDate;

	public BigDecimal zzzzzzRemainderSum;

	public String zzzzzzPayDocNum;

	public String zzzzzzzDocCurrency;

	public BigDecimal zzzzzzzDocSum;

	public String zzzzzzzOperationRef;

	public Date zzzzzzzzincomeBankDate;

	public Date zzzzzzzzcreditDate;

	public String zzzzzzzzzzdocumentId;

	public String zzzzzzzzzzzCode;

	public BigDecimal zzzzzzzzzzzzCreditDebtAmount;

	public BigDecimal zzzzzzzzzzzzRate;

	public String zzzzzzzzzzzzReasonPayment;

	public BigDecimal zzzzzzzzzzzzRest;

	/**
	 * Уникальный идентификатор операции 
	 */
	public String zzzzzzzzzzzzzOperationUid;
	
	public String zzzClnAcc;
	
	/**
	 * БИК банка получателя
	 */
	public String zBankBic;
	
	/**
	 * Название банка получателя
	 */
	public String zBankName;

	/**
	 * ИНН получателя
	 */
	public String zInn;

	/**
	 * Счет получателя
	 */
	public String zBankAcc;
	
	/**
	 * КПП получателя
	 */
	public String zKpp;

    /**
     * название получателя
     */
	public String zName;

    /**
     * назначение платежа  
     */
	public String paymentPurpose;

    public String rurOperAmount;

    public String rcptKpp;
    
    /**
     * Код бюджетной классификации
     */
    public String zzBudgetCode;
    
    public String chargeCreator;
    
    public String chargeKbk;
    
    public String chargeOkato;
    
    public String chargeBasis;
    
    public String chargePeriod;
    
    public String chargeType;

    /**
     * Резерв.
     */
    public String rezField;

    public String chargeNumDoc;

    public String chargeDateDoc;

	public String zzzQueue;
	
	/**
	 * Shorthand for the non-detail form, so OD carries date and time.
	 */
	public KeyValueContent toDefaultContent(String accountNumber, Date accountDate, DecimalFormat summFormat, DecimalFormat rateFormat) {
		return toDefaultContent(accountNumber, accountDate, summFormat, rateFormat, false);
	}

	/**
	 * Builds the record field by field. Every money value goes through summFormat and only RATE
	 * uses rateFormat, so the caller decides the decimal layout of all amounts.
	 */
	public KeyValueContent toDefaultContent(String accountNumber, Date accountDate, DecimalFormat summFormat, DecimalFormat rateFormat, boolean isDetailOper) {
		// One date-only format serves every date field. The date-time format is used only for OD
		// when isDetailOper is false.
		DateFormat df = DateUtils.getDateFormat();
		KeyValueContent record = new KeyValueContent("doc/extract");

		// AC is written exactly as passed, without nullToEmpty, unlike the other string fields.
		record.putField("AC", accountNumber);
		record.putField("OC", nullToEmpty(this.operationCode));
		// OD comes from the accountDate argument, not from this.date. Detail operations get a
		// date-only value, others date and time.
		record.putField("OD", isDetailOper ? df.format(accountDate) : DateUtils.getDateTimeFormat().format(accountDate));
		record.putField("DD", (this.documentDate != null ? df.format(this.documentDate) : ""));
		record.putField("ND", nullToEmpty(this.documentNumber));
		// Debit and credit go under separate keys D and C. Each is an empty string when its side
		// is null.
		record.putField("D", this.debit != null ? summFormat.format(this.debit) : "");
		record.putField("C", this.credit != null ? summFormat.format(this.credit) : "");
		record.putField("CA", nullToEmpty(this.corrAcc));
		record.putField("CN", nullToEmpty(this.corrName));
		record.putField("CI", nullToEmpty(this.corrInn));
		record.putField("CBB", nullToEmpty(this.corrBankBic));
		record.putField("CBA", nullToEmpty(this.corrBankAcc));
		record.putField("CBN", nullToEmpty(this.corrBankName));
		record.putField("NP", nullToEmpty(this.paymentPurpose));
		// rurOperAmount is kept as text and parsed with new BigDecimal only when
		// StringUtils.isNotEmpty accepts it. For example, "1500.5" is then printed through
		// summFormat, while text that is not a plain number makes the constructor throw
		// NumberFormatException.
		record.putField("RP", StringUtils.isNotEmpty(this.rurOperAmount) ? summFormat.format(new BigDecimal(this.rurOperAmount)) : "");
		record.putField("CKPP", nullToEmpty(this.rcptKpp));
		record.putField("CC", nullToEmpty(this.chargeCreator));
		record.putField("CK", nullToEmpty(this.chargeKbk));
		record.putField("CO", nullToEmpty(this.chargeOkato));
		record.putField("CB", nullToEmpty(this.chargeBasis));
		record.putField("CP", nullToEmpty(this.chargePeriod));
		record.putField("CND", nullToEmpty(this.chargeNumDoc));
		record.putField("CDD", nullToEmpty(this.chargeDateDoc));
		record.putField("CT", nullToEmpty(this.chargeType));
		record.putField("RF", nullToEmpty(this.rezField)); 
		record.putField("UN", nullToEmpty(this.zName));
		record.putField("UI", nullToEmpty(this.zInn));
		record.putField("UKPP", nullToEmpty(this.zKpp));
		record.putField("UBB", nullToEmpty(this.zBankBic));
		record.putField("UBA", nullToEmpty(this.zBankAcc));
		record.putField("UBN", nullToEmpty(this.zBankName));
		record.putField("UA", nullToEmpty(this.zzzClnAcc));
		// VD is omitted rather than emptied when valueDate is null, so readers of the record must
		// allow the key to be absent.
		if (this.valueDate != null) record.putField("VD", df.format(this.valueDate));
		record.putField("BC", nullToEmpty(this.zzBudgetCode));
		
		record.putField("QUEUE", nullToEmpty(this.zzzQueue));
		record.putField("KEY_ID", nullToEmpty(this.zzzzKeyId));
		record.putField("SIGN", nullToEmpty(this.zzzzSign));
		record.putField("SIGN_TS", nullToEmpty(this.zzzzSignTs));
		record.putField("OWNER_KEY_INF", nullToEmpty(this.zzzzOwneKeyInf));
		record.putField("OPERID", nullToEmpty(this.zzzzOperId));
		record.putField("OPERATOR_ID", nullToEmpty(this.zzzzOperatorId));
		record.putField("CONDITION_PAY_TYPE", nullToEmpty(this.zzzzzConditionPayType));
		record.putField("CONDITION_PAY", nullToEmpty(this.zzzzzConditionPay));
		record.putField("PT", nullToEmpty(this.zzzzzPaymentType));
		record.putField("ADI", nullToEmpty(this.zzzzzAppDocId));
		record.putField("ADT", nullToEmpty(this.zzzzzAppDocType));
		record.putField("NPP", nullToEmpty(this.zzzzzzNumPartialPay));
		record.putField("PDC", nullToEmpty(this.zzzzzzPayDocCipher));
		// PDD, RS and DS follow the same rule as VD: no key at all when the source value is null.
		if (this.zzzzzzPayDocDate != null) record.putField("PDD", nullToEmpty(df.format(this.zzzzzzPayDocDate)));
		if (this.zzzzzzRemainderSum != null) record.putField("RS", nullToEmpty(summFormat.format(this.zzzzzzRemainderSum)));
		record.putField("PDN", nullToEmpty(this.zzzzzzPayDocNum));
		record.putField("DC", nullToEmpty(this.zzzzzzzDocCurrency));
		if (this.zzzzzzzDocSum != null) record.putField("DS", nullToEmpty(summFormat.format(this.zzzzzzzDocSum)));
		record.putField("REF", nullToEmpty(this.zzzzzzzOperationRef));
		// IBD and CD are likewise written only when their dates are set.
		if (this.zzzzzzzzincomeBankDate != null) record.putField("IBD", df.format(this.zzzzzzzzincomeBankDate));
		if (this.zzzzzzzzcreditDate != null) record.putField("CD", df.format(this.zzzzzzzzcreditDate));
		record.putField("IDD", nullToEmpty(this.zzzzzzzzzzdocumentId));
		record.putField("CODE", nullToEmpty(this.zzzzzzzzzzzCode));
		// CDA, RATE and REST are always present. A null amount gives an empty string; RATE uses
		// rateFormat and the other two use summFormat.
		record.putField("CDA", nullToEmpty((this.zzzzzzzzzzzzCreditDebtAmount != null) ? summFormat.format(this.zzzzzzzzzzzzCreditDebtAmount) : ""));
		record.putField("RATE", nullToEmpty((this.zzzzzzzzzzzzRate != null) ? rateFormat.format(this.zzzzzzzzzzzzRate) : ""));
		record.putField("REASON_PAYMENT", nullToEmpty(this.zzzzzzzzzzzzReasonPayment));
		record.putField("REST", nullToEmpty((this.zzzzzzzzzzzzRest != null) ? summFormat.format(this.zzzzzzzzzzzzRest) : ""));
		record.putField("OPERATION_UID", nullToEmpty(this.zzzzzzzzzzzzzOperationUid));
		// HASH reads zzzzzzzzzoperHash, a field declared after this method.
		record.putField("HASH", nullToEmpty(this.zzzzzzzzzoperHash));

		return record;
	}
	
	public String zzzzzzzzzoperHash;
	
	/**
	 * Maps null to an empty string so every key written through it appears in the record.
	 */
	private String nullToEmpty(String value) {
		return (value == null) ? "" : value;
	}
}
