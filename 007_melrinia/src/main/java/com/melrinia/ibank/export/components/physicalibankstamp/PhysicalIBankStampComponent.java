/*
 * Declares the physical IBank stamp element for reports, adding schedule number, schedule date,
 * sign type and two document text properties to the base stamp. Each setter stores its value and
 * reports the change under a named property. Schedule number, sign type and schedule date are also
 * held as expression texts, which collectExpressions adds to the field-expression map under
 * upper-case field keys. The copy constructor copies all five values and rebuilds the expression
 * map from the source through an object factory.
 */
package com.melrinia.ibank.export.components.physicalibankstamp;

import com.melrinia.ibank.export.components.AbstractIBankStamp;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class PhysicalIBankStampComponent extends AbstractIBankStamp
{
    /**
     * These names are passed to firePropertyChange, so listeners see a change under the same name
     * as the property.
     */
    public static final String SCHEDULE_NUM_DOC_PROPERTY = "scheduleNumDoc";
    public static final String SIGN_TYPE_PROPERTY = "signType";
    public static final String SCHEDULE_DATE_DOC_PROPERTY = "scheduleDateDoc";
    public static final String TYPE_DOC_TEXT_PROPERTY = "typeDocText";
    public static final String STATEMENT_DOC_TEXT_PROPERTY = "statementDocText";

    private String scheduleNumDoc;
    private String signType;
    private String scheduleDateDoc;
    private String typeDocText;
    private String statementDocText;

    /**
     * The three expression fields get their text from bankDataField before collectExpressions
     * runs; the map entries are built from these values, and setting them later does not rebuild
     * the map.
     */
    public PhysicalIBankStampComponent(){
        super();
        scheduleNumDoc = PrintTextUtils.bankDataField("SCHEDULE_NUM_DOC");
        signType = PrintTextUtils.bankDataField("SIGN_TYPE");
        scheduleDateDoc = PrintTextUtils.bankDataField("SCHEDULE_DATE_DOC");
        collectExpressions();
    }

    /**
     * Copies all five values, then maps each source expression through the factory instead of
     * calling collectExpressions, so the copy's expressions match the source's and are not rebuilt
     * from the field texts.
     */
    public PhysicalIBankStampComponent(PhysicalIBankStampComponent source, JRBaseObjectFactory baseObjectFactory){
        super(source);
        scheduleNumDoc = source.getScheduleNumDoc();
        signType = source.getSignType();
        scheduleDateDoc = source.getScheduleDateDoc();
        typeDocText = source.getTypeDocText();
        statementDocText = source.getStatementDocText();
        for (Map.Entry entry : (Set<Map.Entry>) source.getFieldExpressions().entrySet()) {
            fieldExpressions.put(entry.getKey(), baseObjectFactory.getExpression((JRExpression) entry.getValue()));
        }
    }

    public String getScheduleNumDoc() {
        return scheduleNumDoc;
    }

    public void setScheduleNumDoc(String scheduleNumDoc) {
        // The old value is saved first so the change event carries both the old and the new value.
        String oldValue = this.scheduleNumDoc;
        this.scheduleNumDoc = scheduleNumDoc;
        this.getEventSupport().firePropertyChange(SCHEDULE_NUM_DOC_PROPERTY, oldValue, this.scheduleNumDoc);
    }

    public String getSignType() {
        return signType;
    }

    public void setSignType(String signType) {
        String oldValue = this.signType;
        this.signType = signType;
        this.getEventSupport().firePropertyChange(SIGN_TYPE_PROPERTY, oldValue, this.signType);
    }

    public String getScheduleDateDoc() {
        return scheduleDateDoc;
    }

    public void setScheduleDateDoc(String scheduleDateDoc) {
        String oldValue = this.scheduleDateDoc;
        this.scheduleDateDoc = scheduleDateDoc;
        this.getEventSupport().firePropertyChange(SCHEDULE_DATE_DOC_PROPERTY, oldValue, this.scheduleDateDoc);
    }

    public String getTypeDocText() {
        return typeDocText;
    }

    public void setTypeDocText(String typeDocText) {
        String oldValue = this.typeDocText;
        this.typeDocText = typeDocText;
        this.getEventSupport().firePropertyChange(TYPE_DOC_TEXT_PROPERTY, oldValue, this.typeDocText);
    }

    public String getStatementDocText() {
        return statementDocText;
    }

    public void setStatementDocText(String statementDocText) {
        String oldValue = this.statementDocText;
        this.statementDocText = statementDocText;
        this.getEventSupport().firePropertyChange(STATEMENT_DOC_TEXT_PROPERTY, oldValue, this.statementDocText);
    }

    @Override
    public void collectExpressions() {
        super.collectExpressions();
        fieldExpressions.put("SCHEDULE_NUM_DOC", new JRDesignExpression(scheduleNumDoc));
        fieldExpressions.put("SIGN_TYPE", new JRDesignExpression(signType));
        fieldExpressions.put("SCHEDULE_DATE_DOC", new JRDesignExpression(scheduleDateDoc));
    }
}
