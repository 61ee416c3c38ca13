/*
 * Holds the fourteen string properties of a bank stamp report component and turns them into report
 * expressions. The no-argument constructor fills each property from PrintTextUtils.bankDataField
 * with a field key. The copy constructor takes another stamp's current values. Each setter stores
 * the new value and then fires a property change through getEventSupport with the old and new
 * values. collectExpressions writes one JRDesignExpression per property into fieldExpressions,
 * under the same keys the default constructor used, and reads the values held at the moment it is
 * called.
 */
package com.melrinia.ibank.export.components;

import com.melrinia.ibank.export.PrintTextUtils;

import java.io.Serializable;

import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Abstract base that adds the stamp's text properties on top of AbstractComponent; every field
 * declared here is a String, which is itself serializable.
 */
public abstract class AbstractIBankStamp extends AbstractComponent implements Serializable
{

    /**
     * Property names carried by the change events; they are camel-case bean names and differ from
     * the upper-case field keys used in the constructor and collectExpressions, for example
     * OPER_ID_PROPERTY is operId while the field key is OPERID.
     */
    public static final String INFO_PROPERTY = "info";
    public static final String OPER_TYPE_PROPERTY = "operType";
    public static final String SIGN_TS_PROPERTY = "signTs";
    public static final String KEY_ID_PROPERTY = "keyId";
    public static final String OPER_ID_PROPERTY = "operId";
    public static final String IBANK_SYSTEM_DATE_PROPERTY = "ibankSystemDate";
    public static final String DOC_ID_PROPERTY = "docId";
    public static final String TYPE_PROPERTY = "type";
    public static final String KEY_PROPERTY = "key";
    public static final String KEY_0_PROPERTY = "key0";
    public static final String KEY_1_PROPERTY = "key1";
    public static final String KEY_2_PROPERTY = "key2";
    public static final String CHECK_SIGNS_RES_PROPERTY = "checkSignsRes";
    public static final String CURRENT_TIME_PROPERTY = "currentTime";

    /**
     * Each field holds the expression text for one report field; it starts as whatever
     * bankDataField returns for that field's key and changes on this instance only through its
     * setter.
     */
    private String info;
    private String operType;
    private String signTs;
    private String keyId;
    private String operId;
    private String ibankSystemDate;
    private String docId;
    private String type;
    private String key;
    private String key0;
    private String key1;
    private String key2;
    private String checkSignsRes;
    private String currentTime;



    /**
     * Seeds every property from PrintTextUtils.bankDataField; the keys are the same ones
     * collectExpressions uses for the same property, including OPERID without an underscore and
     * the lower-case i in iBANK_SYSTEM_DATE.
     */
    public AbstractIBankStamp()
    {

        this.info = PrintTextUtils.bankDataField("INFO");
        this.operType = PrintTextUtils.bankDataField("OPER_TYPE");
        this.signTs = PrintTextUtils.bankDataField("SIGN_TS");
        this.keyId = PrintTextUtils.bankDataField("KEY_ID");
        this.operId = PrintTextUtils.bankDataField("OPERID");
        this.ibankSystemDate = PrintTextUtils.bankDataField("iBANK_SYSTEM_DATE");
        this.docId = PrintTextUtils.bankDataField("DOC_ID");
        this.type = PrintTextUtils.bankDataField("TYPE");
        this.key = PrintTextUtils.bankDataField("KEY");
        this.key0 = PrintTextUtils.bankDataField("KEY_0");
        this.key1 = PrintTextUtils.bankDataField("KEY_1");
        this.key2 = PrintTextUtils.bankDataField("KEY_2");
        this.checkSignsRes = PrintTextUtils.bankDataField("CHECK_SIGNS_RES");
        this.currentTime = PrintTextUtils.bankDataField("CURRENT_TIME");
    }

    /**
     * Copies each value through the other stamp's getters, so an overriding getter in a subclass
     * decides what is copied; no change events fire because the fields are assigned directly. A
     * null argument throws NullPointerException on the first getter call.
     */
    public AbstractIBankStamp(AbstractIBankStamp ibs)
    {
        this.info = ibs.getInfo();
        this.operType = ibs.getOperType();
        this.signTs = ibs.getSignTs();
        this.keyId = ibs.getKeyId();
        this.operId = ibs.getOperId();
        this.ibankSystemDate = ibs.getIbankSystemDate();
        this.docId = ibs.getDocId();
        this.type = ibs.getType();
        this.key = ibs.getKey();
        this.key0 = ibs.getKey0();
        this.key1 = ibs.getKey1();
        this.key2 = ibs.getKey2();
        this.checkSignsRes = ibs.getCheckSignsRes();
        this.currentTime = ibs.getCurrentTime();

    }

    public String getInfo() {
        return info;
    }

    /**
     * Keeps the previous value before assigning so the change event carries both old and new
     * values; every setter below repeats this pattern with its own property name constant.
     */
    public void setInfo(String info) {
        String oldInfo = this.info;
        this.info = info;
        getEventSupport().firePropertyChange(INFO_PROPERTY, oldInfo, this.info);
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        String oldOperType = this.operType;
        this.operType = operType;
        getEventSupport().firePropertyChange(OPER_TYPE_PROPERTY, oldOperType, this.operType);
    }

    public String getSignTs() {
        return signTs;
    }

    public void setSignTs(String signTs) {
        String oldSignTs = this.signTs;
        this.signTs = signTs;
        getEventSupport().firePropertyChange(SIGN_TS_PROPERTY, oldSignTs, this.signTs);
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        String oldKeyId = this.keyId;
        this.keyId = keyId;
        getEventSupport().firePropertyChange(KEY_ID_PROPERTY, oldKeyId, this.keyId);
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        String oldOperId = this.operId;
        this.operId = operId;
        getEventSupport().firePropertyChange(OPER_ID_PROPERTY, oldOperId, this.operId);
    }

    public String getIbankSystemDate() {
        return ibankSystemDate;
    }

    public void setIbankSystemDate(String ibankSystemDate) {
        String oldIbankSystemDate = this.ibankSystemDate;
        this.ibankSystemDate = ibankSystemDate;
        getEventSupport().firePropertyChange(IBANK_SYSTEM_DATE_PROPERTY, oldIbankSystemDate, this.ibankSystemDate);
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        String oldDocId = this.docId;
        this.docId = docId;
        getEventSupport().firePropertyChange(DOC_ID_PROPERTY, oldDocId, this.docId);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String oldType = this.type;
        this.type = type;
        getEventSupport().firePropertyChange(TYPE_PROPERTY, oldType, this.type);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        String oldKey = this.key;
        this.key = key;
        getEventSupport().firePropertyChange(KEY_PROPERTY, oldKey, this.key);
    }

    public String getKey0() {
        return key0;
    }

    public void setKey0(String key0) {
        String oldKey0 = this.key0;
        this.key0 = key0;
        getEventSupport().firePropertyChange(KEY_0_PROPERTY, oldKey0, this.key0);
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
        return checkSignsRes;
    }

    public void setCheckSignsRes(String checkSignsRes) {
        String oldcheckSignsRes = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        getEventSupport().firePropertyChange(CHECK_SIGNS_RES_PROPERTY, oldcheckSignsRes, this.checkSignsRes);
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        String oldCurrentTime = this.currentTime;
        this.currentTime = currentTime;
        getEventSupport().firePropertyChange(CURRENT_TIME_PROPERTY, oldCurrentTime, this.currentTime);
    }

    @Override
    public void collectExpressions()
    {
        // Builds a fresh JRDesignExpression from the current text of each property, so a setter
        // call made after this method has run is reflected only when it is called again; each call
        // puts a new expression under every one of the fourteen keys.
        fieldExpressions.put("INFO", new JRDesignExpression(this.info));
        fieldExpressions.put("OPER_TYPE", new JRDesignExpression(this.operType));
        fieldExpressions.put("SIGN_TS", new JRDesignExpression(this.signTs));
        fieldExpressions.put("KEY_ID", new JRDesignExpression(this.keyId));
        fieldExpressions.put("OPERID", new JRDesignExpression(this.operId));
        fieldExpressions.put("iBANK_SYSTEM_DATE", new JRDesignExpression(this.ibankSystemDate));
        fieldExpressions.put("DOC_ID", new JRDesignExpression(this.docId));
        fieldExpressions.put("TYPE", new JRDesignExpression(this.type));
        fieldExpressions.put("KEY", new JRDesignExpression(this.key));
        fieldExpressions.put("KEY_0", new JRDesignExpression(this.key0));
        fieldExpressions.put("KEY_1", new JRDesignExpression(this.key1));
        fieldExpressions.put("KEY_2", new JRDesignExpression(this.key2));
        fieldExpressions.put("CHECK_SIGNS_RES", new JRDesignExpression(this.checkSignsRes));
        fieldExpressions.put("CURRENT_TIME", new JRDesignExpression(this.currentTime));
    }

}
