/*
 * Holds a corporate signature stamp's design settings as string expressions and mirrors them into
 * the inherited fieldExpressions map, keyed by upper-case names such as KEY_3 or VALIDITY_TO_2.
 * The default constructor gives each string a default through
 * ComponentsUtils.makeBankDataExpression and then builds the map. The copy constructor instead
 * copies the strings and re-creates each map entry through the supplied factory. Setters change
 * only the string and fire a property-change event, so the map shows a new value only after
 * collectExpressions runs again. The fill component later evaluates each map entry by its key.
 */
package com.melrinia.ibank.print.components.corporateibankstamp;

import com.melrinia.ibank.print.components.AbstractIBankStamp;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CorporateIBankStampComponent extends AbstractIBankStamp {
    /**
     * Property names sent with the setters' change events; the XML writer uses the same lower
     * camel case spellings as attribute names, so keep both in step when renaming.
     */
    public static final String KEY_3_PROPERTY = "key3";
    public static final String PRINT_THIRD_SIGN_PROPERTY = "printThirdSign";
    public static final String CUSTOM_HEADER_PROPERTY = "customHeader";
    public static final String SIGNER_NAME_PROPERTY = "signerName";
    public static final String SIGNER_NAME_1_PROPERTY = "signerName1";
    public static final String SIGNER_NAME_2_PROPERTY = "signerName2";
    public static final String SIGNER_NAME_3_PROPERTY = "signerName3";
    public static final String VALIDITY_FROM_1_PROPERTY = "validityFrom1";
    public static final String VALIDITY_TO_1_PROPERTY = "validityTo1";
    public static final String VALIDITY_FROM_2_PROPERTY = "validityFrom2";
    public static final String VALIDITY_TO_2_PROPERTY = "validityTo2";
    public static final String VALIDITY_FROM_3_PROPERTY = "validityFrom3";
    public static final String VALIDITY_TO_3_PROPERTY = "validityTo3";

    /**
     * Each field keeps the expression text of one stamp value; collectExpressions wraps it in a
     * JRDesignExpression under the matching upper-case key.
     */
    private String key3;
    private String printThirdSign;
    /**
     * Unlike the other fields, the default constructor does not set this one, so it stays null
     * until setCustomHeader or the copy constructor assigns it.
     */
    private String customHeader;
    private String signerName;
    private String signerName1;
    private String signerName2;
    private String signerName3;
    private String validityFrom1;
    private String validityTo1;
    private String validityFrom2;
    private String validityTo2;
    private String validityFrom3;
    private String validityTo3;

    /**
     * Создает компонент электронной подписи по умолчанию
     */
    public CorporateIBankStampComponent() {
        // Each default is built from a bank-data name equal to the key that collectExpressions
        // later uses for the same field, so KEY_3 here pairs with the KEY_3 map entry.
        key3 = ComponentsUtils.makeBankDataExpression("KEY_3");
        printThirdSign = ComponentsUtils.makeBankDataExpression("PRINT_THIRD_SIGN");
        signerName = ComponentsUtils.makeBankDataExpression("SIGNER_NAME");
        signerName1 = ComponentsUtils.makeBankDataExpression("SIGNER_NAME_1");
        signerName2 = ComponentsUtils.makeBankDataExpression("SIGNER_NAME_2");
        signerName3 = ComponentsUtils.makeBankDataExpression("SIGNER_NAME_3");
        validityFrom1 = ComponentsUtils.makeBankDataExpression("VALIDITY_FROM_1");
        validityTo1 = ComponentsUtils.makeBankDataExpression("VALIDITY_TO_1");
        validityFrom2 = ComponentsUtils.makeBankDataExpression("VALIDITY_FROM_2");
        validityTo2 = ComponentsUtils.makeBankDataExpression("VALIDITY_TO_2");
        validityFrom3 = ComponentsUtils.makeBankDataExpression("VALIDITY_FROM_3");
        validityTo3 = ComponentsUtils.makeBankDataExpression("VALIDITY_TO_3");
        // Must come after every assignment above because it reads the fields; customHeader is
        // still null here, so the CUSTOM_HEADER entry is built from a null expression text.
        collectExpressions();
    }

    /**
     * Копирует компонент электронной подписи
     *
     * @param component Копируемый компонент
     * @param factory   Фабрика создания объектов
     */
    public CorporateIBankStampComponent(CorporateIBankStampComponent component, JRBaseObjectFactory factory) {
        // The superclass copies its own state first; the strings below are immutable, so sharing
        // them with the source component is enough.
        super(component);
        key3 = component.getKey3();
        printThirdSign = component.getPrintThirdSign();
        customHeader = component.getCustomHeader();
        signerName = component.getSignerName();
        signerName1 = component.getSignerName1();
        signerName2 = component.getSignerName2();
        signerName3 = component.getSignerName3();
        // The map is not rebuilt from the strings here; each entry of the source's map goes
        // through the factory under the same key, so the copy holds expressions matching the
        // source's map rather than freshly built ones.
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(entry.getKey(), factory.getExpression(entry.getValue()));
        }
        // The validity strings are copied after the map, which does not matter because the map
        // copy above does not read these fields.
        validityFrom1 = component.getValidityFrom1();
        validityTo1 = component.getValidityTo1();
        validityFrom2 = component.getValidityFrom2();
        validityTo2 = component.getValidityTo2();
        validityFrom3 = component.getValidityFrom3();
        validityTo3 = component.getValidityTo3();
    }


    public String getKey3() {
        return key3;
    }

    /**
     * Like each setter below, this stores the new string and fires a change event carrying the old
     * and new values; fieldExpressions keeps the expression built earlier, so call
     * collectExpressions afterwards when the map must show the change.
     */
    public void setKey3(String value) {
        // The old value is captured before the assignment so the event can report both values.
        Object oldValue = this.key3;
        this.key3 = value;
        getEventSupport().firePropertyChange(KEY_3_PROPERTY, oldValue, this.key3);
    }

    public String getPrintThirdSign() {
        return printThirdSign;
    }

    public void setPrintThirdSign(String value) {
        Object oldValue = this.printThirdSign;
        this.printThirdSign = value;
        getEventSupport().firePropertyChange(PRINT_THIRD_SIGN_PROPERTY, oldValue, this.printThirdSign);
    }

    public String getCustomHeader() {
        return customHeader;
    }

    public void setCustomHeader(String value) {
        Object oldValue = this.customHeader;
        this.customHeader = value;
        getEventSupport().firePropertyChange(CUSTOM_HEADER_PROPERTY, oldValue, this.customHeader);
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String value) {
        Object oldValue = this.signerName;
        this.signerName = value;
        getEventSupport().firePropertyChange(SIGNER_NAME_PROPERTY, oldValue, this.signerName);
    }

    public String getSignerName1() {
        return signerName1;
    }

    public void setSignerName1(String value) {
        Object oldValue = this.signerName1;
        this.signerName1 = value;
        getEventSupport().firePropertyChange(SIGNER_NAME_1_PROPERTY, oldValue, this.signerName1);
    }

    public String getSignerName2() {
        return signerName2;
    }

    public void setSignerName2(String value) {
        Object oldValue = this.signerName2;
        this.signerName2 = value;
        getEventSupport().firePropertyChange(SIGNER_NAME_2_PROPERTY, oldValue, this.signerName2);
    }

    public String getSignerName3() {
        return signerName3;
    }

    public void setSignerName3(String value) {
        Object oldValue = this.signerName3;
        this.signerName3 = value;
        getEventSupport().firePropertyChange(SIGNER_NAME_3_PROPERTY, oldValue, this.signerName3);
    }

    public String getValidityFrom1() {
        return validityFrom1;
    }

    public void setValidityFrom1(String value) {
        Object oldValue = this.validityFrom1;
        this.validityFrom1 = value;
        getEventSupport().firePropertyChange(VALIDITY_FROM_1_PROPERTY, oldValue, this.validityFrom1);
    }

    public String getValidityTo1() {
        return validityTo1;
    }

    public void setValidityTo1(String value) {
        Object oldValue = this.validityTo1;
        this.validityTo1 = value;
        getEventSupport().firePropertyChange(VALIDITY_TO_1_PROPERTY, oldValue, this.validityTo1);
    }

    public String getValidityFrom2() {
        return validityFrom2;
    }

    public void setValidityFrom2(String value) {
        Object oldValue = this.validityFrom2;
        this.validityFrom2 = value;
        getEventSupport().firePropertyChange(VALIDITY_FROM_2_PROPERTY, oldValue, this.validityFrom2);
    }

    public String getValidityTo2() {
        return validityTo2;
    }

    public void setValidityTo2(String value) {
        Object oldValue = this.validityTo2;
        this.validityTo2 = value;
        getEventSupport().firePropertyChange(VALIDITY_TO_2_PROPERTY, oldValue, this.validityTo2);
    }

    public String getValidityFrom3() {
        return validityFrom3;
    }

    public void setValidityFrom3(String value) {
        Object oldValue = this.validityFrom3;
        this.validityFrom3 = value;
        getEventSupport().firePropertyChange(VALIDITY_FROM_3_PROPERTY, oldValue, this.validityFrom3);
    }

    public String getValidityTo3() {
        return validityTo3;
    }

    public void setValidityTo3(String value) {
        Object oldValue = this.validityTo3;
        this.validityTo3 = value;
        getEventSupport().firePropertyChange(VALIDITY_TO_3_PROPERTY, oldValue, this.validityTo3);
    }

    @Override
    public void collectExpressions() {
        // Superclass entries are added first, so a put below with an equal key replaces the
        // superclass's entry.
        super.collectExpressions();
        // Each put wraps the current string in a new JRDesignExpression, so calling this again
        // rebuilds all thirteen entries from the present field values; the fill component reads
        // its values back by these same keys.
        this.fieldExpressions.put("KEY_3", new JRDesignExpression(this.key3));
        this.fieldExpressions.put("PRINT_THIRD_SIGN", new JRDesignExpression(this.printThirdSign));
        this.fieldExpressions.put("CUSTOM_HEADER", new JRDesignExpression(this.customHeader));
        this.fieldExpressions.put("SIGNER_NAME", new JRDesignExpression(this.signerName));
        this.fieldExpressions.put("SIGNER_NAME_1", new JRDesignExpression(this.signerName1));
        this.fieldExpressions.put("SIGNER_NAME_2", new JRDesignExpression(this.signerName2));
        this.fieldExpressions.put("SIGNER_NAME_3", new JRDesignExpression(this.signerName3));
        this.fieldExpressions.put("VALIDITY_FROM_1", new JRDesignExpression(this.validityFrom1));
        this.fieldExpressions.put("VALIDITY_TO_1", new JRDesignExpression(this.validityTo1));
        this.fieldExpressions.put("VALIDITY_FROM_2", new JRDesignExpression(this.validityFrom2));
        this.fieldExpressions.put("VALIDITY_TO_2", new JRDesignExpression(this.validityTo2));
        this.fieldExpressions.put("VALIDITY_FROM_3", new JRDesignExpression(this.validityFrom3));
        this.fieldExpressions.put("VALIDITY_TO_3", new JRDesignExpression(this.validityTo3));
    }
}
