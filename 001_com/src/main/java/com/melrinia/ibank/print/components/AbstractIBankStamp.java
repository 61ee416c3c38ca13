/*
 * Holds the expression texts of a fourteen-field IBank stamp and publishes them as report
 * expressions under fixed keys. The default constructor fills each field with the text
 * ComponentsUtils.makeBankDataExpression builds from a key. These keys are mostly upper-case with
 * underscores, with two exceptions: "OPERID" has no underscore and "iBANK_SYSTEM_DATE" starts in
 * lower case. Setters replace a text and fire a property-change event named by a camel-case
 * *_PROPERTY constant. collectExpressions turns the current texts into JRDesignExpression entries
 * under the same keys used by the constructor. A fill component then evaluates those entries by
 * key, so the key strings here are what connects the design side to the fill side.
 */
package com.melrinia.ibank.print.components;

import java.io.Serializable;

import net.sf.jasperreports.engine.design.JRDesignExpression;

public abstract class AbstractIBankStamp extends AbstractComponent implements Serializable {

    /**
     * These names label property-change events only. They never appear as expression keys.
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
     * Each field stores expression source text. The printed value exists only after the fill step
     * evaluates the expression.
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
     * Every field starts with a default, so collectExpressions always yields fourteen entries even
     * if no setter is ever called.
     */
    public AbstractIBankStamp() {
        info = ComponentsUtils.makeBankDataExpression("INFO");
        operType = ComponentsUtils.makeBankDataExpression("OPER_TYPE");
        signTs = ComponentsUtils.makeBankDataExpression("SIGN_TS");
        keyId = ComponentsUtils.makeBankDataExpression("KEY_ID");
        // The key is "OPERID" with no underscore, unlike the field name operId and the event name
        // "operId". Any code reading this value back must use "OPERID".
        operId = ComponentsUtils.makeBankDataExpression("OPERID");
        // The key starts with a lower-case i ("iBANK_SYSTEM_DATE"). Map lookups are
        // case-sensitive, so an all-upper-case key would not find it.
        ibankSystemDate = ComponentsUtils.makeBankDataExpression("iBANK_SYSTEM_DATE");
        docId = ComponentsUtils.makeBankDataExpression("DOC_ID");
        type = ComponentsUtils.makeBankDataExpression("TYPE");
        key = ComponentsUtils.makeBankDataExpression("KEY");
        key0 = ComponentsUtils.makeBankDataExpression("KEY_0");
        key1 = ComponentsUtils.makeBankDataExpression("KEY_1");
        key2 = ComponentsUtils.makeBankDataExpression("KEY_2");
        checkSignsRes = ComponentsUtils.makeBankDataExpression("CHECK_SIGNS_RES");
        currentTime = ComponentsUtils.makeBankDataExpression("CURRENT_TIME");
    }


    /**
     * Copies the fourteen String references directly. No events fire, because the setters are
     * bypassed.
     */
    public AbstractIBankStamp(AbstractIBankStamp stamp) {
        info = stamp.getInfo();
        operType = stamp.getOperType();
        signTs = stamp.getSignTs();
        keyId = stamp.getKeyId();
        operId = stamp.getOperId();
        ibankSystemDate = stamp.getIbankSystemDate();
        docId = stamp.getDocId();
        type = stamp.getType();
        key = stamp.getKey();
        key0 = stamp.getKey0();
        key1 = stamp.getKey1();
        key2 = stamp.getKey2();
        checkSignsRes = stamp.getCheckSignsRes();
        currentTime = stamp.getCurrentTime();
    }

    public String getInfo() {
        return info;
    }

    /**
     * Like the others, this setter saves the old text before assigning the new one, so listeners
     * get the pair in the right order. It leaves fieldExpressions alone until collectExpressions
     * is called again.
     */
    public void setInfo(String info) {
        String oldValue = this.info;
        this.info = info;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.INFO_PROPERTY,
                oldValue,
                this.info
        );
    }

    public String getOperType() {
        return operType;
    }

    /**
     * For example, setOperType("t") fires "operType" with the previous text and "t". After the
     * next collectExpressions, the "OPER_TYPE" entry wraps "t".
     */
    public void setOperType(String operType) {
        String oldValue = this.operType;
        this.operType = operType;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.OPER_TYPE_PROPERTY,
                oldValue,
                this.operType
        );

    }

    public String getSignTs() {
        return signTs;
    }

    public void setSignTs(String signTs) {
        String oldValue = this.signTs;
        this.signTs = signTs;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.SIGN_TS_PROPERTY,
                oldValue,
                this.signTs
        );
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        String oldValue = this.keyId;
        this.keyId = keyId;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.KEY_ID_PROPERTY,
                oldValue,
                this.keyId
        );
    }

    public String getOperId() {
        return operId;
    }

    /**
     * Fires "operId", but the matching expression key is "OPERID". Event names and expression keys
     * are two separate naming schemes.
     */
    public void setOperId(String operId) {
        String oldValue = this.operId;
        this.operId = operId;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.OPER_ID_PROPERTY,
                oldValue,
                this.operId
        );
    }

    public String getIbankSystemDate() {
        return ibankSystemDate;
    }

    /**
     * Fires "ibankSystemDate", while the expression is stored under "iBANK_SYSTEM_DATE".
     */
    public void setIbankSystemDate(String ibankSystemDate) {
        String oldValue = this.ibankSystemDate;
        this.ibankSystemDate = ibankSystemDate;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.IBANK_SYSTEM_DATE_PROPERTY,
                oldValue,
                this.ibankSystemDate
        );
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        String oldValue = this.docId;
        this.docId = docId;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.DOC_ID_PROPERTY,
                oldValue,
                this.docId
        );
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        String oldValue = this.type;
        this.type = type;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.TYPE_PROPERTY,
                oldValue,
                this.type
        );
    }

    public String getKey() {
        return key;
    }

    /**
     * key, key0, key1 and key2 are four independent fields with their own events and expression
     * keys ("KEY", "KEY_0", "KEY_1", "KEY_2"). Changing one has no effect on the others.
     */
    public void setKey(String key) {
        String oldValue = this.key;
        this.key = key;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.KEY_PROPERTY,
                oldValue,
                this.key
        );
    }

    public String getKey0() {
        return key0;
    }

    public void setKey0(String key0) {
        String oldValue = this.key0;
        this.key0 = key0;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.KEY_0_PROPERTY,
                oldValue,
                this.key0
        );
    }

    public String getKey1() {
        return key1;
    }

    public void setKey1(String key1) {
        String oldValue = this.key1;
        this.key1 = key1;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.KEY_1_PROPERTY,
                oldValue,
                this.key1
        );
    }

    public String getKey2() {
        return key2;
    }

    /**
     * The event "key2" and the expression key "KEY_2" are spelled the same as in the currency bank
     * stamp. The constants are declared separately in each class.
     */
    public void setKey2(String key2) {
        String oldValue = this.key2;
        this.key2 = key2;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.KEY_2_PROPERTY,
                oldValue,
                this.key2
        );
    }

    public String getCheckSignsRes() {
        return checkSignsRes;
    }

    public void setCheckSignsRes(String checkSignsRes) {
        String oldValue = this.checkSignsRes;
        this.checkSignsRes = checkSignsRes;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.CHECK_SIGNS_RES_PROPERTY,
                oldValue,
                this.checkSignsRes
        );
    }

    public String getCurrentTime() {
        return currentTime;
    }

    /**
     * Holds expression text like every other field. The value it produces comes from evaluating
     * that expression at fill time, not from when this setter is called.
     */
    public void setCurrentTime(String currentTime) {
        String oldValue = this.currentTime;
        this.currentTime = currentTime;
        getEventSupport().firePropertyChange(
                AbstractIBankStamp.CURRENT_TIME_PROPERTY,
                oldValue,
                this.currentTime
        );
    }

    /**
     * Each key must match the constructor's key exactly, including "OPERID" and
     * "iBANK_SYSTEM_DATE". A fill component copies every entry into its value map under the same
     * key. A new JRDesignExpression is built per call from the current field text, so edits made
     * through the setters appear only after this runs.
     */
    @Override
    public void collectExpressions() {
        fieldExpressions.put("INFO", new JRDesignExpression(info));
        fieldExpressions.put("OPER_TYPE", new JRDesignExpression(operType));
        fieldExpressions.put("SIGN_TS", new JRDesignExpression(signTs));
        fieldExpressions.put("KEY_ID", new JRDesignExpression(keyId));
        fieldExpressions.put("OPERID", new JRDesignExpression(operId));
        fieldExpressions.put("iBANK_SYSTEM_DATE", new JRDesignExpression(ibankSystemDate));
        fieldExpressions.put("DOC_ID", new JRDesignExpression(docId));
        fieldExpressions.put("TYPE", new JRDesignExpression(type));
        fieldExpressions.put("KEY", new JRDesignExpression(key));
        fieldExpressions.put("KEY_0", new JRDesignExpression(key0));
        fieldExpressions.put("KEY_1", new JRDesignExpression(key1));
        fieldExpressions.put("KEY_2", new JRDesignExpression(key2));
        fieldExpressions.put("CHECK_SIGNS_RES", new JRDesignExpression(checkSignsRes));
        fieldExpressions.put("CURRENT_TIME", new JRDesignExpression(currentTime));
    }
}
