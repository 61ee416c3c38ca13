/*
 * Design-time stamp element that extends the IBank stamp with seven text properties: key3,
 * printThirdSign, customHeader and four signer names. collectExpressions turns each string into a
 * JRDesignExpression and stores it in fieldExpressions under an upper-case key, after the keys the
 * parent class registers. Setters notify property-change listeners with the old and new values.
 * The copy constructor carries over both the strings and the expressions, passing each expression
 * through a JRBaseObjectFactory.
 */
package com.melrinia.ibank.export.components.corporateibankstamp;

import com.melrinia.ibank.export.components.AbstractIBankStamp;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CorporateIBankStampComponent extends AbstractIBankStamp {

    /**
     * Property names sent with change events by the matching setters.
     */
    public static final String KEY_3_PROPERTY = "key3";
    public static final String PRINT_THIRD_SIGN_PROPERTY = "printThirdSign";
    public static final String CUSTOM_HEADER_PROPERTY = "customHeader";
    public static final String SIGNER_NAME_PROPERTY = "signerName";
    public static final String SIGNER_NAME_1_PROPERTY = "signerName1";
    public static final String SIGNER_NAME_2_PROPERTY = "signerName2";
    public static final String SIGNER_NAME_3_PROPERTY = "signerName3";

    private String key3;
    private String printThirdSign;
    private String customHeader;
    private String signerName;
    private String signerName1;
    private String signerName2;
    private String signerName3;

    /**
     * Six properties default to the text from PrintTextUtils.bankDataField for their upper-case
     * key; customHeader is not assigned here and stays null, so its expression is built from null.
     */
    public CorporateIBankStampComponent() {
        this.key3 = PrintTextUtils.bankDataField("KEY_3");
        this.printThirdSign = PrintTextUtils.bankDataField("PRINT_THIRD_SIGN");
        this.signerName = PrintTextUtils.bankDataField("SIGNER_NAME");
        this.signerName1 = PrintTextUtils.bankDataField("SIGNER_NAME_1");
        this.signerName2 = PrintTextUtils.bankDataField("SIGNER_NAME_2");
        this.signerName3 = PrintTextUtils.bankDataField("SIGNER_NAME_3");
        // Runs last because it reads the fields just assigned; calling it earlier would store
        // expressions built from null values.
        this.collectExpressions();
    }

    /**
     * The strings are copied from the source getters. Each expression of the source map is passed
     * through baseObjectFactory and put under the same key, replacing any entry already held for
     * that key.
     */
    public CorporateIBankStampComponent(CorporateIBankStampComponent component, JRBaseObjectFactory baseObjectFactory) {
        super(component);
        this.key3 = component.getKey3();
        this.printThirdSign = component.getPrintThirdSign();
        this.customHeader = component.getCustomHeader();
        this.signerName = component.getSignerName();
        this.signerName1 = component.getSignerName1();
        this.signerName2 = component.getSignerName2();
        this.signerName3 = component.getSignerName3();
        for (Map.Entry entry : (Set<Map.Entry>) component.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(entry.getKey(), baseObjectFactory.getExpression((JRExpression) entry.getValue()));
        }
    }

    public String getKey3() {
        return key3;
    }

    /**
     * Like every setter here, this updates only the field and fires the event; the KEY_3 entry in
     * fieldExpressions stays unchanged until collectExpressions runs again.
     */
    public void setKey3(String key3) {
        String oldValue = this.key3;
        this.key3 = key3;
        this.getEventSupport().firePropertyChange(KEY_3_PROPERTY, oldValue, this.key3);
    }

    public String getPrintThirdSign() {
        return printThirdSign;
    }

    public void setPrintThirdSign(String printThirdSign) {
        String oldValue = this.printThirdSign;
        this.printThirdSign = printThirdSign;
        this.getEventSupport().firePropertyChange(PRINT_THIRD_SIGN_PROPERTY, oldValue, this.printThirdSign);
    }

    public String getCustomHeader() {
        return customHeader;
    }

    public void setCustomHeader(String customHeader) {
        String oldValue = this.customHeader;
        this.customHeader = customHeader;
        this.getEventSupport().firePropertyChange(CUSTOM_HEADER_PROPERTY, oldValue, this.customHeader);
    }

    public String getSignerName() {
        return signerName;
    }

    public void setSignerName(String signerName) {
        String oldValue = this.signerName;
        this.signerName = signerName;
        this.getEventSupport().firePropertyChange(SIGNER_NAME_PROPERTY, oldValue, this.signerName);
    }

    public String getSignerName1() {
        return signerName1;
    }

    public void setSignerName1(String signerName1) {
        String oldValue = this.signerName1;
        this.signerName1 = signerName1;
        this.getEventSupport().firePropertyChange(SIGNER_NAME_1_PROPERTY, oldValue, this.signerName1);
    }

    public String getSignerName2() {
        return signerName2;
    }

    public void setSignerName2(String signerName2) {
        String oldValue = this.signerName2;
        this.signerName2 = signerName2;
        this.getEventSupport().firePropertyChange(SIGNER_NAME_2_PROPERTY, oldValue, this.signerName2);
    }

    public String getSignerName3() {
        return signerName3;
    }

    public void setSignerName3(String signerName3) {
        String oldValue = this.signerName3;
        this.signerName3 = signerName3;
        this.getEventSupport().firePropertyChange(SIGNER_NAME_3_PROPERTY, oldValue, this.signerName3);
    }

    @Override
    public void collectExpressions() {
        // Parent keys go in first, so if a parent key matched one of these seven, the put here
        // would replace it.
        super.collectExpressions();
        fieldExpressions.put("KEY_3", new JRDesignExpression(this.key3));
        fieldExpressions.put("PRINT_THIRD_SIGN", new JRDesignExpression(this.printThirdSign));
        fieldExpressions.put("CUSTOM_HEADER", new JRDesignExpression(this.customHeader));
        fieldExpressions.put("SIGNER_NAME", new JRDesignExpression(this.signerName));
        fieldExpressions.put("SIGNER_NAME_1", new JRDesignExpression(this.signerName1));
        fieldExpressions.put("SIGNER_NAME_2", new JRDesignExpression(this.signerName2));
        fieldExpressions.put("SIGNER_NAME_3", new JRDesignExpression(this.signerName3));
    }
}
