/*
 * Holds twelve report expressions, as source text, for the data shown in a bank stamp, and exposes
 * them as a keyed map of JRExpression. The default constructor builds each text with
 * ComponentsUtils.makeBankDataExpression from an upper-case key. collectExpressions then wraps
 * each text in a JRDesignExpression under that same key in the inherited fieldExpressions map. The
 * copy constructor copies the texts and passes each source expression through the object factory.
 * Setters fire property-change events but leave the map untouched, so the map shows the texts only
 * as of the last collectExpressions call.
 */
package com.melrinia.ibank.print.components.corporatebankstamp;

import com.melrinia.ibank.print.components.AbstractComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CorporateBankStampComponent extends AbstractComponent implements Serializable {
    /**
     * Property names used in change events; the setters pass equal string literals rather than
     * these constants, so a rename must change both.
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
     * Each field holds expression text; the evaluated value is not stored here.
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
        // Each key passed here is the same upper-case key used for this field in
        // collectExpressions.
        this.bankName = ComponentsUtils.makeBankDataExpression("BANK_NAME");
        this.ownerKeyInf = ComponentsUtils.makeBankDataExpression("OWNER_KEY_INF");
        this.stampDate = ComponentsUtils.makeBankDataExpression("STAMP_DATE");
        this.bankBic = ComponentsUtils.makeBankDataExpression("BANK_BIC");
        this.bankAcc = ComponentsUtils.makeBankDataExpression("BANK_ACC");
        this.operType = ComponentsUtils.makeBankDataExpression("OPER_TYPE");
        this.stampStatus = ComponentsUtils.makeBankDataExpression("STAMP_STATUS");
        this.stampCustomStatus = ComponentsUtils.makeBankDataExpression("STAMP_CUSTOM_STATUS");
        this.key0 = ComponentsUtils.makeBankDataExpression("KEY_0");
        this.key1 = ComponentsUtils.makeBankDataExpression("KEY_1");
        this.key2 = ComponentsUtils.makeBankDataExpression("KEY_2");
        this.checkSignsRes = ComponentsUtils.makeBankDataExpression("CHECK_SIGNS_RES");
        // Runs only after all twelve fields are set, because it reads each one to build the map.
        this.collectExpressions();
    }

    /**
     * Copies the twelve texts but does not call collectExpressions. The map's keys come from the
     * source map, and each value is whatever objectFactory.getExpression returns for the source
     * expression.
     */
    public CorporateBankStampComponent(CorporateBankStampComponent source, JRBaseObjectFactory objectFactory) {
        this.bankName = source.getBankName();
        this.ownerKeyInf = source.getOwnerKeyInf();
        this.stampDate = source.getStampDate();
        this.bankBic = source.getBankBic();
        this.bankAcc = source.getBankAcc();
        this.operType = source.getOperType();
        this.stampStatus = source.getStampStatus();
        this.stampCustomStatus = source.getStampCustomStatus();
        this.key0 = source.getKey0();
        this.key1 = source.getKey1();
        this.key2 = source.getKey2();
        this.checkSignsRes = source.getCheckSignsRes();
        Iterator iterator = source.getFieldExpressions().entrySet().iterator();

        while (iterator.hasNext()) {
            Entry entry = (Entry) iterator.next();
            JRExpression jrExpression = (JRExpression) entry.getValue();
            ((Map) this.fieldExpressions).put(entry.getKey(), objectFactory.getExpression(jrExpression));
        }

    }

    public String getBankName() {
        return this.bankName;
    }

    /**
     * Fires a change event with the old and new text. The fieldExpressions entry for BANK_NAME
     * keeps the previous expression until collectExpressions runs again; the other setters below
     * follow the same pattern.
     */
    public void setBankName(String bankName) {
        String oldValue = this.bankName;
        this.bankName = bankName;
        this.getEventSupport().firePropertyChange("bankName", oldValue, this.bankName);
    }

    public String getOwnerKeyInf() {
        return this.ownerKeyInf;
    }

    public void setOwnerKeyInf(String ownerKeyInf) {
        String oldValue = this.ownerKeyInf;
        this.ownerKeyInf = ownerKeyInf;
        this.getEventSupport().firePropertyChange("ownerKeyInf", oldValue, this.ownerKeyInf);
    }

    public String getStampDate() {
        return this.stampDate;
    }

    public void setStampDate(String stampDate) {
        String oldValue = this.stampDate;
        this.stampDate = stampDate;
        this.getEventSupport().firePropertyChange("stampDate", oldValue, this.stampDate);
    }

    public String getBankBic() {
        return this.bankBic;
    }

    public void setBankBic(String bankBic) {
        String oldValue = this.bankBic;
        this.bankBic = bankBic;
        this.getEventSupport().firePropertyChange("bankBic", oldValue, this.bankBic);
    }

    public String getBankAcc() {
        return this.bankAcc;
    }

    public void setBankAcc(String bankAcc) {
        String oldValue = this.bankAcc;
        this.bankAcc = bankAcc;
        this.getEventSupport().firePropertyChange("bankAcc", oldValue, this.bankAcc);
    }

    public String getOperType() {
        return this.operType;
    }

    public void setOperType(String operType) {
        String oldValue = this.operType;
        this.operType = operType;
        this.getEventSupport().firePropertyChange("operType", oldValue, this.operType);
    }

    public String getStampStatus() {
        return this.stampStatus;
    }

    public void setStampStatus(String stampStatus) {
        String oldValue = this.stampStatus;
        this.stampStatus = stampStatus;
        this.getEventSupport().firePropertyChange("stampStatus", oldValue, this.stampStatus);
    }

    public String getStampCustomStatus() {
        return this.stampCustomStatus;
    }

    public void setStampCustomStatus(String stampCustomStatus) {
        String oldValue = this.stampCustomStatus;
        this.stampCustomStatus = stampCustomStatus;
        this.getEventSupport().firePropertyChange("stampCustomStatus", oldValue, this.stampCustomStatus);
    }

    public String getKey0() {
        return this.key0;
    }

    public void setKey0(String key0) {
        String oldValue = this.key0;
        this.key0 = key0;
        this.getEventSupport().firePropertyChange("key0", oldValue, this.key0);
    }

    public String getKey1() {
        return this.key1;
    }

    public void setKey1(String key1) {
        String oldValue = this.key1;
        this.key1 = key1;
        this.getEventSupport().firePropertyChange("key1", oldValue, this.key1);
    }

    public String getKey2() {
        return this.key2;
    }

    public void setKey2(String key2) {
        String oldValue = this.key2;
        this.key2 = key2;
        this.getEventSupport().firePropertyChange("key2", oldValue, this.key2);
    }

    public String getCheckSignsRes() {
        return this.checkSignsRes;
    }

    /**
     * Like the other setters, it changes only the field and fires the event.
     */
    public void setCheckSignsRes(String checkSignsRes) {
        String oldValue = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        this.getEventSupport().firePropertyChange("checkSignsRes", oldValue, this.checkSignsRes);
    }

    @Override
    public void collectExpressions() {
        this.fieldExpressions.put("BANK_NAME", new JRDesignExpression(this.bankName));
        this.fieldExpressions.put("OWNER_KEY_INF", new JRDesignExpression(this.ownerKeyInf));
        this.fieldExpressions.put("STAMP_DATE", new JRDesignExpression(this.stampDate));
        this.fieldExpressions.put("BANK_BIC", new JRDesignExpression(this.bankBic));
        this.fieldExpressions.put("BANK_ACC", new JRDesignExpression(this.bankAcc));
        this.fieldExpressions.put("OPER_TYPE", new JRDesignExpression(this.operType));
        this.fieldExpressions.put("STAMP_STATUS", new JRDesignExpression(this.stampStatus));
        this.fieldExpressions.put("STAMP_CUSTOM_STATUS", new JRDesignExpression(this.stampCustomStatus));
        this.fieldExpressions.put("KEY_0", new JRDesignExpression(this.key0));
        this.fieldExpressions.put("KEY_1", new JRDesignExpression(this.key1));
        this.fieldExpressions.put("KEY_2", new JRDesignExpression(this.key2));
        this.fieldExpressions.put("CHECK_SIGNS_RES", new JRDesignExpression(this.checkSignsRes));
    }
}
