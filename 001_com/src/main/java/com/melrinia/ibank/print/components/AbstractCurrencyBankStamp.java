/*
 * Holds the expression texts of a ten-field currency bank stamp and publishes them as report
 * expressions. The default constructor sets each field to the text
 * ComponentsUtils.makeBankDataExpression builds from an upper-case key. collectExpressions wraps
 * each text in a JRDesignExpression and stores it under that same key, which is the key the fill
 * component later evaluates it by. Every setter fires a property-change event with the old and new
 * text. That event is named by a camel-case *_PROPERTY constant, not by the upper-case key.
 */
package com.melrinia.ibank.print.components;

import java.io.Serializable;

import net.sf.jasperreports.engine.design.JRDesignExpression;

public abstract class AbstractCurrencyBankStamp extends AbstractComponent implements Serializable {

    /**
     * These names label property-change events only. They are different from the upper-case keys
     * used in the constructor and in collectExpressions.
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
     * Each field holds expression source text, not the value printed on the stamp. The text is
     * evaluated only at fill time.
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
     * Every field gets a default expression, so a component placed without further editing still
     * yields all ten entries in collectExpressions.
     */
    public AbstractCurrencyBankStamp(){
        bankName = ComponentsUtils.makeBankDataExpression("BANK_NAME");
        ownerKeyInf = ComponentsUtils.makeBankDataExpression("OWNER_KEY_INF");
        bankBic = ComponentsUtils.makeBankDataExpression("BANK_BIC");
        bankAcc = ComponentsUtils.makeBankDataExpression("BANK_ACC");
        stampDate = ComponentsUtils.makeBankDataExpression("STAMP_DATE");
        stampStatus = ComponentsUtils.makeBankDataExpression("STAMP_STATUS");
        stampCustomStatus = ComponentsUtils.makeBankDataExpression("STAMP_CUSTOM_STATUS");
        signType = ComponentsUtils.makeBankDataExpression("SIGN_TYPE");
        key2 = ComponentsUtils.makeBankDataExpression("KEY_2");
        checkSignsRes = ComponentsUtils.makeBankDataExpression("CHECK_SIGNS_RES");
    }

    /**
     * Copies the ten String references from the source stamp. It fires no property-change events,
     * because it assigns the fields directly and never calls the setters.
     */
    public AbstractCurrencyBankStamp(AbstractCurrencyBankStamp stamp) {
        this.bankName = stamp.getBankName();
        this.ownerKeyInf = stamp.getOwnerKeyInf();
        this.bankBic = stamp.getBankBic();
        this.bankAcc = stamp.getBankAcc();
        this.stampDate = stamp.getStampDate();
        this.signType = stamp.getSignType();
        this.stampStatus = stamp.getStampStatus();
        this.stampCustomStatus = stamp.getStampCustomStatus();
        this.key2 = stamp.getKey2();
        this.checkSignsRes = stamp.getCheckSignsRes();
    }

    public String getBankName() {
        return bankName;
    }

    /**
     * Every setter follows the same order: save the old text, assign the new one, then fire the
     * event so listeners receive both values. A setter does not touch fieldExpressions; the new
     * text takes effect only when collectExpressions runs again.
     */
    public void setBankName(String bankName) {
        String oldValue = this.bankName;
        this.bankName = bankName;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.BANK_NAME_PROPERTY,
                oldValue,
                this.bankName);
    }

    public String getOwnerKeyInf() {
        return ownerKeyInf;
    }

    public void setOwnerKeyInf(String ownerKeyInf) {
        String oldValue = this.ownerKeyInf;
        this.ownerKeyInf = ownerKeyInf;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.OWNER_KEY_INF_PROPERTY,
                oldValue,
                this.ownerKeyInf);
    }

    public String getBankBic() {
        return bankBic;
    }

    public void setBankBic(String bankBic) {
        String oldValue = this.bankBic;
        this.bankBic = bankBic;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.BANK_BIC_PROPERTY,
                oldValue,
                this.bankBic);
    }

    public String getBankAcc() {
        return bankAcc;
    }

    public void setBankAcc(String bankAcc) {
        String oldValue = this.bankAcc;
        this.bankAcc = bankAcc;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.BANK_ACC_PROPERTY,
                oldValue,
                this.bankAcc);
    }

    public String getStampDate() {
        return stampDate;
    }

    /**
     * For example, setStampDate("x") fires "stampDate" with the old default text and "x". After
     * the next collectExpressions, the "STAMP_DATE" entry wraps "x".
     */
    public void setStampDate(String stampDate) {
        String oldValue = this.stampDate;
        this.stampDate = stampDate;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.STAMP_DATE_PROPERTY,
                oldValue,
                this.stampDate);
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        String oldValue = this.signType;
        this.signType = signType;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.SIGN_TYPE_PROPERTY,
                oldValue,
                this.signType);
    }

    public String getStampStatus() {
        return stampStatus;
    }

    /**
     * The constant is named STAMPS_STATUS_PROPERTY, but the event it names is "stampStatus".
     */
    public void setStampStatus(String stampStatus) {
        String oldValue = this.stampStatus;
        this.stampStatus = stampStatus;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.STAMPS_STATUS_PROPERTY,
                oldValue,
                this.stampStatus);
    }

    public String getStampCustomStatus() {
        return stampCustomStatus;
    }

    /**
     * The event here is "stampCustomStatus", and the expression key is "STAMP_CUSTOM_STATUS".
     */
    public void setStampCustomStatus(String stampCustomStatus) {
        String oldValue = this.stampCustomStatus;
        this.stampCustomStatus = stampCustomStatus;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.STAMPS_CUSTOM_STATUS_PROPERTY,
                oldValue,
                this.stampCustomStatus);
    }

    public String getKey2() {
        return key2;
    }

    /**
     * These setters use the same property names and key strings ("key2"/"KEY_2" and
     * "checkSignsRes"/"CHECK_SIGNS_RES") as the IBank stamp. The constants themselves are declared
     * separately in each class.
     */
    public void setKey2(String key2) {
        String oldValue = this.key2;
        this.key2 = key2;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.KEY_2_PROPERTY,
                oldValue,
                this.key2);
    }

    public String getCheckSignsRes() {
        return checkSignsRes;
    }

    public void setCheckSignsRes(String checkSignsRes) {
        String oldValue = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        getEventSupport().firePropertyChange(
                AbstractCurrencyBankStamp.CHECK_SIGNS_RES_PROPERTY,
                oldValue,
                this.checkSignsRes);
    }

    /**
     * Each key here must match the key used in the default constructor character for character.
     * The fill component's evaluate stores each result under the same key, and code that looks
     * values up by key depends on that spelling. A new JRDesignExpression is created on every
     * call, so each call picks up the current field texts.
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
