/*
 * Holds ten report expressions, kept as source text, for the fields of a bank stamp. The default
 * constructor points each one at the matching key of the bank-data field map, and the copy
 * constructor takes over another stamp's texts. Each setter fires a property change named by its
 * *_PROPERTY constant. collectExpressions puts the current texts into the inherited
 * fieldExpressions map under upper-case keys, so a setter's change reaches that map only when
 * collectExpressions runs again.
 */
package com.melrinia.ibank.export.components;

import com.melrinia.ibank.export.PrintTextUtils;

import java.io.Serializable;

import net.sf.jasperreports.engine.design.JRDesignExpression;

public abstract class AbstractCurrencyBankStamp extends AbstractComponent implements Serializable {

    /**
     * Names sent with change events; they are camel-case and differ from the upper-case keys used
     * in collectExpressions, for example "stampStatus" against STAMP_STATUS.
     */
    public static final String BANK_NAME_PROPERTY = "bankName";
    public static final String OWNER_KEY_INF_PROPERTY = "ownerKeyInf";
    public static final String BANK_BIC_PROPERTY = "bankBic";
    public static final String BANK_ACC_PROPERTY = "bankAcc";

    public static final String STAMP_DATE_PROPERTY = "stampDate";

    public static final String STAMPS_STATUS_PROPERTY = "stampStatus";
    public static final String STAMPS_CUSTOM_STATUS_PROPERTY = "stampCustomStatus";
    public static final String SIGN_TYPE_PROPERTY = "signType";

    public static final String KEY_2_PROPERTY = "key2";
    public static final String CHECK_SIGNS_RES_PROPERTY = "checkSignsRes";

    /**
     * Each field holds expression source text, not the value to print; the printed value comes
     * from evaluating the expression built from it.
     */
    private String bankName;
    private String ownerKeyInf;
    private String bankBic;
    private String bankAcc;

    private String stampDate;

    private String signType;
    private String stampStatus;
    private String stampCustomStatus;

    private String key2;
    private String checkSignsRes;

    /**
     * For example, bankName starts as $F{bank-data}.get("BANK_NAME"). Each default uses the same
     * key that collectExpressions later stores it under.
     */
    public AbstractCurrencyBankStamp() {
        this.bankName = PrintTextUtils.bankDataField("BANK_NAME");
        this.ownerKeyInf = PrintTextUtils.bankDataField("OWNER_KEY_INF");
        this.bankBic = PrintTextUtils.bankDataField("BANK_BIC");
        this.bankAcc = PrintTextUtils.bankDataField("BANK_ACC");
        this.stampDate = PrintTextUtils.bankDataField("STAMP_DATE");
        this.stampStatus = PrintTextUtils.bankDataField("STAMP_STATUS");
        this.stampCustomStatus = PrintTextUtils.bankDataField("STAMP_CUSTOM_STATUS");
        this.signType = PrintTextUtils.bankDataField("SIGN_TYPE");
        this.key2 = PrintTextUtils.bankDataField("KEY_2");
        this.checkSignsRes = PrintTextUtils.bankDataField("CHECK_SIGNS_RES");
    }

    /**
     * Copies all ten expression texts from bankStamp through its getters; this constructor does
     * not fill fieldExpressions itself.
     */
    public AbstractCurrencyBankStamp(AbstractCurrencyBankStamp bankStamp) {
        this.bankName = bankStamp.getBankName();
        this.ownerKeyInf = bankStamp.getOwnerKeyInf();
        this.bankBic = bankStamp.getBankBic();
        this.bankAcc = bankStamp.getBankAcc();

        this.stampDate = bankStamp.getStampDate();
        this.signType = bankStamp.getSignType();

        this.stampStatus = bankStamp.getStampStatus();
        this.stampCustomStatus = bankStamp.getStampCustomStatus();

        this.key2 = bankStamp.getKey2();
        this.checkSignsRes = bankStamp.getCheckSignsRes();
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        // Each setter passes the previous text and the new text with the event, using the event
        // support that getEventSupport returns.
        String oldValue = this.bankName;
        this.bankName = bankName;
        getEventSupport().firePropertyChange(BANK_NAME_PROPERTY, oldValue, this.bankName);
    }

    public String getOwnerKeyInf() {
        return ownerKeyInf;
    }

    public void setOwnerKeyInf(String ownerKeyInf) {
        String oldValue = this.ownerKeyInf;
        this.ownerKeyInf = ownerKeyInf;
        getEventSupport().firePropertyChange(OWNER_KEY_INF_PROPERTY, oldValue, this.ownerKeyInf);
    }


    public String getBankBic() {
        return bankBic;
    }

    public void setBankBic(String bankBic) {
        String oldValue = this.bankBic;
        this.bankBic = bankBic;
        getEventSupport().firePropertyChange(BANK_BIC_PROPERTY, oldValue, this.bankBic);
    }

    public String getBankAcc() {
        return bankAcc;
    }

    public void setBankAcc(String bankAcc) {
        String oldValue = this.bankAcc;
        this.bankAcc = bankAcc;
        getEventSupport().firePropertyChange(BANK_ACC_PROPERTY, oldValue, this.bankAcc);
    }

    public String getStampDate() {
        return stampDate;
    }

    public void setStampDate(String stampDate) {
        String oldValue = this.stampDate;
        this.stampDate = stampDate;
        getEventSupport().firePropertyChange(STAMP_DATE_PROPERTY, oldValue, this.stampDate);
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        String oldValue = this.signType;
        this.signType = signType;
        getEventSupport().firePropertyChange(SIGN_TYPE_PROPERTY, oldValue, this.signType);
    }

    public String getStampStatus() {
        return stampStatus;
    }

    public void setStampStatus(String stampStatus) {
        String oldValue = this.stampStatus;
        this.stampStatus = stampStatus;
        getEventSupport().firePropertyChange(STAMPS_STATUS_PROPERTY, oldValue, this.stampStatus);
    }

    public String getStampCustomStatus() {
        return stampCustomStatus;
    }

    public void setStampCustomStatus(String stampCustomStatus) {
        String oldValue = this.stampCustomStatus;
        this.stampCustomStatus = stampCustomStatus;
        getEventSupport().firePropertyChange(STAMPS_CUSTOM_STATUS_PROPERTY, oldValue, this.stampCustomStatus);
    }


    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        String oldValue = this.key2;
        this.key2 = key2;
        getEventSupport().firePropertyChange(KEY_2_PROPERTY, oldValue, this.key2);
    }

    public String getCheckSignsRes() {
        return checkSignsRes;
    }

    public void setCheckSignsRes(String checkSignsRes) {
        String oldValue = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        getEventSupport().firePropertyChange(CHECK_SIGNS_RES_PROPERTY, oldValue, this.checkSignsRes);
    }

    /**
     * Wraps each field's current text in a new JRDesignExpression under the key its default
     * constructor used, such as bankBic under BANK_BIC. Edits made through setters after this call
     * are not reflected until it runs again.
     */
    @Override
    public void collectExpressions() {
        fieldExpressions.put("BANK_NAME", new JRDesignExpression(bankName));
        fieldExpressions.put("OWNER_KEY_INF", new JRDesignExpression(ownerKeyInf));
        fieldExpressions.put("BANK_BIC", new JRDesignExpression(bankBic));
        fieldExpressions.put("BANK_ACC", new JRDesignExpression(bankAcc));

        fieldExpressions.put("STAMP_DATE", new JRDesignExpression(stampDate));

        fieldExpressions.put("STAMP_STATUS", new JRDesignExpression(stampStatus));
        fieldExpressions.put("STAMP_CUSTOM_STATUS", new JRDesignExpression(stampCustomStatus));
        fieldExpressions.put("SIGN_TYPE", new JRDesignExpression(signType));

        fieldExpressions.put("KEY_2", new JRDesignExpression(key2));
        fieldExpressions.put("CHECK_SIGNS_RES", new JRDesignExpression(checkSignsRes));
    }
}
