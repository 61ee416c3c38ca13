/*
 * Design-time stamp element that adds an operation type to the currency bank stamp fields
 * collected by its parent class. The value starts as the text from
 * PrintTextUtils.bankDataField("OPER_TYPE"). collectExpressions turns it into a report expression
 * stored in fieldExpressions under OPER_TYPE, next to the keys the parent registers.
 */
package com.melrinia.ibank.export.components.corporatecurrencybankstamp;

import com.melrinia.ibank.export.components.AbstractCurrencyBankStamp;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CorporateCurrencyBankStampComponent extends AbstractCurrencyBankStamp {

    public static final String OPER_TYPE_PROPERTY = "operType";

    private String operType;

    public CorporateCurrencyBankStampComponent() {
        // Must be assigned before collectExpressions runs, because that call builds the OPER_TYPE
        // expression from this field.
        this.operType = PrintTextUtils.bankDataField("OPER_TYPE");
        this.collectExpressions();
    }

    public CorporateCurrencyBankStampComponent(CorporateCurrencyBankStampComponent component, JRBaseObjectFactory baseObjectFactory) {
        super(component);
        this.operType = component.getOperType();
        // Each expression of the source map is passed through baseObjectFactory and put under the
        // same key, replacing any entry already held for that key.
        for (Map.Entry entry : (Set<Map.Entry>) component.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(entry.getKey(), baseObjectFactory.getExpression((JRExpression) entry.getValue()));
        }
    }

    public String getOperType() {
        return operType;
    }

    /**
     * Only changes the field and notifies listeners; the OPER_TYPE expression keeps the text it
     * had at the last collectExpressions call.
     */
    public void setOperType(String operType) {
        String oldValue = this.operType;
        this.operType = operType;
        this.getEventSupport().firePropertyChange(OPER_TYPE_PROPERTY, oldValue, this.operType);
    }

    @Override
    public void collectExpressions() {
        super.collectExpressions();
        fieldExpressions.put("OPER_TYPE", new JRDesignExpression(this.operType));
    }
}
