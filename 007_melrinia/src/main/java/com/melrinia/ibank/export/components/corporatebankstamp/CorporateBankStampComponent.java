/*
 * Holds the design-time settings of the bank stamp component: twelve string fields, each set in
 * the default constructor from PrintTextUtils.bankDataField with an upper-case key, plus one
 * JRDesignExpression per field in the inherited fieldExpressions map under that same key. The fill
 * component evaluates those expressions by key when the report is filled, and the XML writer
 * outputs the twelve strings as attributes. Setters fire property-change events under the
 * *_PROPERTY names, which equal the writer's attribute names. The copy constructor takes the field
 * strings as they are and passes each expression through the JasperReports object factory.
 */
package com.melrinia.ibank.export.components.corporatebankstamp;

import com.melrinia.ibank.export.components.AbstractComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Компонента - "Отметка банка"
 *
 * @see CorporateBankStampXmlWriter
 * @see CorporateBankStampFillComponent
 */
public class CorporateBankStampComponent extends AbstractComponent implements Serializable {

    /**
     * Names sent to property-change listeners by the setters; each string equals the attribute
     * name CorporateBankStampXmlWriter writes for that field, so keep the two in step if either
     * changes.
     */
    public static final String BANK_NAME_PROPERTY = "bankName";
    public static final String OWNER_KEY_INF_PROPERTY = "ownerKeyInf";
    public static final String STAMP_DATE_PROPERTY = "stampDate";
    public static final String BANK_BIC_PROPERTY = "bankBic";
    public static final String BANK_ACC_PROPERTY = "bankAcc";
    public static final String OPER_TYPE_PROPERTY = "operType";
    public static final String STAMPS_STATUS_PROPERTY = "stampStatus";
    public static final String STAMPS_CUSTOM_STATUS_PROPERTY = "stampCustomStatus";
    public static final String KEY_0_PROPERTY = "key0";
    public static final String KEY_1_PROPERTY = "key1";
    public static final String KEY_2_PROPERTY = "key2";
    public static final String CHECK_SIGNS_RES_PROPERTY = "checkSignsRes";

    /**
     * Expression texts, one per stamp line; here they are plain strings, and they become
     * JRDesignExpression objects only in collectExpressions.
     */
    private String bankName;
    private String ownerKeyInf;
    private String stampDate;
    private String bankBic;
    private String bankAcc;
    private String operType;
    private String stampStatus;
    private String stampCustomStatus;
    private String key0;
    private String key1;
    private String key2;
    private String checkSignsRes;

    public CorporateBankStampComponent() {
        super();

        // Each default uses the same upper-case key that collectExpressions uses for its map entry
        // and that the fill component reads back from its evaluated values.
        this.bankName = PrintTextUtils.bankDataField("BANK_NAME");
        this.ownerKeyInf = PrintTextUtils.bankDataField("OWNER_KEY_INF");
        this.stampDate = PrintTextUtils.bankDataField("STAMP_DATE");
        this.bankBic = PrintTextUtils.bankDataField("BANK_BIC");
        this.bankAcc = PrintTextUtils.bankDataField("BANK_ACC");
        this.operType = PrintTextUtils.bankDataField("OPER_TYPE");
        this.stampStatus = PrintTextUtils.bankDataField("STAMP_STATUS");
        this.stampCustomStatus = PrintTextUtils.bankDataField("STAMP_CUSTOM_STATUS");
        this.key0 = PrintTextUtils.bankDataField("KEY_0");
        this.key1 = PrintTextUtils.bankDataField("KEY_1");
        this.key2 = PrintTextUtils.bankDataField("KEY_2");
        this.checkSignsRes = PrintTextUtils.bankDataField("CHECK_SIGNS_RES");

        // Must run after all twelve fields are assigned, because collectExpressions wraps their
        // current values; called earlier, it would build expressions from null texts.
        collectExpressions();
    }

    /**
     * Copy constructor used with a JasperReports object factory: the field strings are taken over
     * directly and collectExpressions is not called; the expression map is filled from the source
     * component's map instead, so each expression passes through the factory.
     */
    public CorporateBankStampComponent(CorporateBankStampComponent component, JRBaseObjectFactory factory) {
        super();

        this.bankName = component.getBankName();
        this.ownerKeyInf = component.getOwnerKeyInf();
        this.stampDate = component.getStampDate();
        this.bankBic = component.getBankBic();
        this.bankAcc = component.getBankAcc();
        this.operType = component.getOperType();
        this.stampStatus = component.getStampStatus();
        this.stampCustomStatus = component.getStampCustomStatus();
        this.key0 = component.getKey0();
        this.key1 = component.getKey1();
        this.key2 = component.getKey2();
        this.checkSignsRes = component.getCheckSignsRes();

        //noinspection unchecked
        Set<Map.Entry<String, JRExpression>> fieldExps = component.getFieldExpressions().entrySet();
        for (Map.Entry<String, JRExpression> fieldExp : fieldExps) {
            Map.Entry entry = fieldExp;
            // The raw entry is used only to read key and value; the value is cast back to
            // JRExpression for factory.getExpression, and the key is kept so the fill component
            // can still find values as BANK_NAME, KEY_0 and so on.
            fieldExpressions.put(entry.getKey(), factory.getExpression((JRExpression) entry.getValue()));
        }
    }

    public String getBankName() {
        return bankName;
    }

    /**
     * Each setter stores the old value before assigning, so the change event carries both old and
     * new texts; setters change only the string field, not the entry already held in
     * fieldExpressions.
     */
    public void setBankName(String value) {
        String oldBankName = this.bankName;
        this.bankName = value;
        getEventSupport().firePropertyChange(BANK_NAME_PROPERTY, oldBankName, this.bankName);
    }

    public String getOwnerKeyInf() {
        return ownerKeyInf;
    }

    public void setOwnerKeyInf(String value) {
        String oldOwnerKeyInf = this.ownerKeyInf;
        this.ownerKeyInf = value;
        getEventSupport().firePropertyChange(OWNER_KEY_INF_PROPERTY, oldOwnerKeyInf, this.ownerKeyInf);
    }

    public String getStampDate() {
        return stampDate;
    }

    public void setStampDate(String value) {
        String oldStampDate = this.stampDate;
        this.stampDate = value;
        getEventSupport().firePropertyChange(STAMP_DATE_PROPERTY, oldStampDate, this.stampDate);
    }

    public String getBankBic() {
        return bankBic;
    }

    public void setBankBic(String value) {
        String oldBankBic = this.bankBic;
        this.bankBic = value;
        getEventSupport().firePropertyChange(BANK_BIC_PROPERTY, oldBankBic, this.bankBic);
    }

    public String getBankAcc() {
        return bankAcc;
    }

    public void setBankAcc(String value) {
        String oldBankAcc = this.bankAcc;
        this.bankAcc = value;
        getEventSupport().firePropertyChange(BANK_ACC_PROPERTY, oldBankAcc, this.bankAcc);
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String value) {
        String oldOperType = this.operType;
        this.operType = value;
        getEventSupport().firePropertyChange(OPER_TYPE_PROPERTY, oldOperType, this.operType);
    }

    public String getStampStatus() {
        return stampStatus;
    }

    public void setStampStatus(String value) {
        String oldStampStatus = this.stampStatus;
        this.stampStatus = value;
        getEventSupport().firePropertyChange(STAMPS_STATUS_PROPERTY, oldStampStatus, this.stampStatus);
    }

    public String getStampCustomStatus() {
        return stampCustomStatus;
    }

    public void setStampCustomStatus(String value) {
        String oldStampCustomStatus = this.stampCustomStatus;
        this.stampCustomStatus = value;
        getEventSupport().firePropertyChange(STAMPS_CUSTOM_STATUS_PROPERTY, oldStampCustomStatus, this.stampCustomStatus);
    }

    public String getKey0() {
        return key0;
    }

    public void setKey0(String keyOwner) {
        String oldKeyOwner = this.key0;
        this.key0 = keyOwner;
        getEventSupport().firePropertyChange(KEY_0_PROPERTY, oldKeyOwner, this.key0);
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        String oldKey1 = this.key1;
        this.key1 = key1;
        getEventSupport().firePropertyChange(KEY_1_PROPERTY, oldKey1, this.key1);
    }

    public String getKey2() {
        return key2;
    }

    public void setKey2(String key2) {
        String oldKey2 = this.key2;
        this.key2 = key2;
        getEventSupport().firePropertyChange(KEY_2_PROPERTY, oldKey2, this.key2);
    }

    public String getCheckSignsRes() {
        return this.checkSignsRes;
    }

    public void setCheckSignsRes(String checkSignsRes) {
        String oldCheckSignsRes = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        getEventSupport().firePropertyChange(CHECK_SIGNS_RES_PROPERTY, oldCheckSignsRes, this.checkSignsRes);
    }

    /**
     * Builds one JRDesignExpression per field from its current text and stores it under the
     * upper-case key the fill layout expects. Because put replaces an existing entry with the same
     * key, calling this again rebuilds the twelve entries instead of adding duplicates.
     */
    @Override
    public void collectExpressions() {
        // The fill component evaluates every entry of this map, so any key added here is also
        // evaluated.
        fieldExpressions.put("BANK_NAME", new JRDesignExpression(bankName));
        fieldExpressions.put("OWNER_KEY_INF", new JRDesignExpression(ownerKeyInf));
        fieldExpressions.put("STAMP_DATE", new JRDesignExpression(stampDate));
        fieldExpressions.put("BANK_BIC", new JRDesignExpression(bankBic));
        fieldExpressions.put("BANK_ACC", new JRDesignExpression(bankAcc));
        fieldExpressions.put("OPER_TYPE", new JRDesignExpression(operType));
        fieldExpressions.put("STAMP_STATUS", new JRDesignExpression(stampStatus));
        fieldExpressions.put("STAMP_CUSTOM_STATUS", new JRDesignExpression(stampCustomStatus));
        fieldExpressions.put("KEY_0", new JRDesignExpression(key0));
        fieldExpressions.put("KEY_1", new JRDesignExpression(key1));
        fieldExpressions.put("KEY_2", new JRDesignExpression(key2));
        fieldExpressions.put("CHECK_SIGNS_RES", new JRDesignExpression(checkSignsRes));
    }
}
