/*
 * Describes a physical bank stamp element that adds three expression strings and two plain text
 * properties to its base. The three expression strings are schedule document number, signature
 * type and schedule document date. collectExpressions wraps them as design expressions and stores
 * them in fieldExpressions under upper-case keys, while the two text properties stay as fields
 * only. Every setter fires a property change event with the old and new value through the
 * inherited event support. The copy constructor carries the fields across and passes each
 * collected expression through the object factory.
 */
package com.melrinia.ibank.print.components.physicalibankstamp;

import com.melrinia.ibank.print.components.AbstractIBankStamp;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Описание компонента <code>PhysicalIBankStamp</code>.
 * <br/>
 * Дополнительные выражения:
 * scheduleNumDoc
 * signType
 * scheduleDateDoc
 *
 */
public class PhysicalIBankStampComponent extends AbstractIBankStamp {

    /**
     * Property names reported in the change events fired by the matching setters below.
     */
    public static final String SCHEDULE_NUM_DOC_PROPERTY = "scheduleNumDoc";
    public static final String SIGN_TYPE_PROPERTY = "signType";
    public static final String SCHEDULE_DATE_DOC_PROPERTY = "scheduleDateDoc";

    public static final String TYPE_DOC_TEXT_PROPERTY = "typeDocText";
    public static final String STATEMENT_DOC_TEXT_PROPERTY = "statementDocText";
    /**
     * Номер расчетного документа
     */
    private String scheduleNumDoc;
    /**
     * Тип цифровой подписи
     */
    private String signType;
    /**
     * Дата расчетного документа
     */
    private String scheduleDateDoc;

    /**
     * Текст типа "документ"
     */
    private String typeDocText;

    /**
     * Текст типа "выписка"
     */
    private String statementDocText;


    public PhysicalIBankStampComponent() {
        super();
        // The three strings must be set before collectExpressions runs, because it wraps their
        // current values. The keys passed here match the map keys used there.
        this.scheduleNumDoc = ComponentsUtils.makeBankDataExpression("SCHEDULE_NUM_DOC");
        this.signType = ComponentsUtils.makeBankDataExpression("SIGN_TYPE");
        this.scheduleDateDoc = ComponentsUtils.makeBankDataExpression("SCHEDULE_DATE_DOC");
        collectExpressions();
    }

    public PhysicalIBankStampComponent(PhysicalIBankStampComponent component, JRBaseObjectFactory factory) {
        // The plain string fields are taken as they are, while each map expression goes through
        // the factory under its original key.
        super(component);

        this.scheduleNumDoc = component.getScheduleNumDoc();
        this.signType = component.getSignType();
        this.scheduleDateDoc = component.getScheduleDateDoc();
        this.typeDocText = component.getTypeDocText();
        this.statementDocText = component.getStatementDocText();
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(entry.getKey(), factory.getExpression(entry.getValue()));
        }
    }

    //    ---------------------------------------------
// Состояние объекта
//    ---------------------------------------------

    /**
     * Получить номер расчетного документа.
     *
     * @return номер расчетного документа.
     */
    public String getScheduleNumDoc() {
        return scheduleNumDoc;
    }

    /**
     * @param scheduleNumDoc the scheduleNumDoc to set
     */
    public void setScheduleNumDoc(String scheduleNumDoc) {
        // The old value is captured before assignment so that listeners receive both old and new
        // values. The setter itself does not touch fieldExpressions, so the map shows the new
        // string only after collectExpressions runs again.
        final String oldScheduleNumDoc = this.scheduleNumDoc;
        this.scheduleNumDoc = scheduleNumDoc;
        getEventSupport().firePropertyChange(SCHEDULE_NUM_DOC_PROPERTY,
                oldScheduleNumDoc, this.scheduleNumDoc);
    }

    /**
     * Получить тип цифровой подписи.
     *
     * @return тип цифровой подписи.
     */
    public String getSignType() {
        return signType;
    }

    /**
     * @param signType the signType to set
     */
    public void setSignType(String signType) {
        final String oldSignType = this.signType;
        this.signType = signType;
        getEventSupport().firePropertyChange(SIGN_TYPE_PROPERTY,
                oldSignType, this.signType);
    }

    /**
     * Получить дату расчетного документа.
     *
     * @return дата расчетного документа.
     */
    public String getScheduleDateDoc() {
        return scheduleDateDoc;
    }

    /**
     * @param scheduleDateDoc the scheduleDateDoc to set
     */
    public void setScheduleDateDoc(String scheduleDateDoc) {
        final String oldScheduleDateDoc = this.scheduleDateDoc;
        this.scheduleDateDoc = scheduleDateDoc;
        getEventSupport().firePropertyChange(SCHEDULE_DATE_DOC_PROPERTY,
                oldScheduleDateDoc, this.scheduleDateDoc);
    }

    public String getTypeDocText() {
        return typeDocText;
    }

    public void setTypeDocText(String typeDocText) {
        // typeDocText and statementDocText fire change events like the other properties but never
        // enter fieldExpressions.
        final String oldTypeDocTex = this.typeDocText;
        this.typeDocText = typeDocText;
        getEventSupport().firePropertyChange(TYPE_DOC_TEXT_PROPERTY,
                oldTypeDocTex, this.typeDocText);
    }

    public String getStatementDocText() {
        return statementDocText;
    }

    public void setStatementDocText(String statementDocText) {
        final String oldStatementDocText = this.statementDocText;
        this.statementDocText = statementDocText;
        getEventSupport().firePropertyChange(STATEMENT_DOC_TEXT_PROPERTY,
                oldStatementDocText, this.statementDocText);
    }

    //    ---------------------------------------------
// Другие методы
//    ---------------------------------------------
    @Override
    public void collectExpressions() {
        // The base expressions are added first. A put under an existing key replaces that entry,
        // so a repeat call refreshes these three from the current fields instead of adding
        // duplicates.
        super.collectExpressions();
        this.fieldExpressions.put("SCHEDULE_NUM_DOC", new JRDesignExpression(scheduleNumDoc));
        this.fieldExpressions.put("SIGN_TYPE", new JRDesignExpression(signType));
        this.fieldExpressions.put("SCHEDULE_DATE_DOC", new JRDesignExpression(scheduleDateDoc));
    }


}
