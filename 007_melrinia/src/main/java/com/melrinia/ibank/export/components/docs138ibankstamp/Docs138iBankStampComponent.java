/*
 * Describes the bank stamp design component, which adds a key field and a date field to the
 * currency stamp base. The no-arg constructor fills both strings with bank data field text. It
 * then registers them in fieldExpressions after the base fields. The copy constructor instead
 * takes every expression the source already collected and converts it through the object factory.
 * The fill component later reads the values under the same OPER_KEY and STAMP_DATE_138i keys.
 */
package com.melrinia.ibank.export.components.docs138ibankstamp;

import com.melrinia.ibank.export.components.AbstractCurrencyBankStamp;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/** Описание штампа банка с дополнительными полями operKey и date138i */
public class Docs138iBankStampComponent extends AbstractCurrencyBankStamp {

    /**
     * These property names equal the attribute names that Docs138iBankStampXmlWriter writes.
     */
    public static final String OPER_KEY_PROPERTY = "operKey";
    public static final String DATE_138i_PROPERTY = "date138i";

    private String operKey;
    private String date138i;

    public Docs138iBankStampComponent() {
        this.operKey = PrintTextUtils.bankDataField("OPER_KEY");
        this.date138i = PrintTextUtils.bankDataField("STAMP_DATE_138i");

        // This call must run after both fields are set, because collectExpressions builds the
        // expressions from their current text.
        collectExpressions();
    }

    public Docs138iBankStampComponent(Docs138iBankStampComponent docs138iBankStamp, JRBaseObjectFactory factory) {
        this.operKey = docs138iBankStamp.getOperKey();
        this.date138i = docs138iBankStamp.getDate138i();

        // Expressions are copied from the source rather than rebuilt, so this constructor needs no
        // collectExpressions call.
        for (Map.Entry<String, JRExpression> expressionEntry
                : (Set<Map.Entry<String, JRExpression>>) docs138iBankStamp.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(expressionEntry.getKey(), factory.getExpression(expressionEntry.getValue()));
        }
    }

    @Override
    public void collectExpressions() {
        super.collectExpressions();
        // The setters change only the strings, so a new value reaches this map on the next
        // collectExpressions call.
        fieldExpressions.put("OPER_KEY", new JRDesignExpression(operKey));
        fieldExpressions.put("STAMP_DATE_138i", new JRDesignExpression(date138i));
    }

    public String getOperKey() {
        return operKey;
    }

    public String getDate138i() {
        return date138i;
    }

    public void setOperKey(String operKey) {
        this.operKey = operKey;
    }

    public void setDate138i(String date138i) {
        this.date138i = date138i;
    }
}
