/*
 * Design-time definition of the currency monitoring bank stamp, adding an operation-key expression
 * to those the base stamp class gathers. The no-argument constructor sets operKey from the
 * OPER_KEY bank data expression and then registers all expressions. The copy constructor copies
 * operKey and rebuilds each stored field expression through the factory, so the copy keeps the
 * same map keys.
 */
package com.melrinia.ibank.print.components.currencymonitoringbankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStamp;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CurrencyMonitoringBankStampComponent extends AbstractCurrencyBankStamp {

    public static final String OPER_KEY_PROPERTY = "operKey";

    private String operKey;

    public CurrencyMonitoringBankStampComponent() {
        this.operKey = ComponentsUtils.makeBankDataExpression("OPER_KEY");

        // Must run after operKey is assigned, because collectExpressions wraps the current operKey
        // text in a new JRDesignExpression.
        collectExpressions();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CurrencyMonitoringBankStampComponent(CurrencyMonitoringBankStampComponent component,
            JRBaseObjectFactory factory) {
        this.operKey = component.getOperKey();

        // The raw Map cast lets factory-converted expressions go into fieldExpressions whatever
        // its declared type; collectExpressions is not called, so the copy holds exactly the
        // source's keys.
        for (Map.Entry<?, ?> entry : component.getFieldExpressions().entrySet()) {
            ((Map) fieldExpressions).put(entry.getKey(), factory.getExpression((JRExpression) entry.getValue()));
        }
    }

    @Override
    public void collectExpressions() {
        super.collectExpressions();
        // Registered under OPER_KEY, the same key the fill component reads from fieldValues.
        fieldExpressions.put("OPER_KEY", new JRDesignExpression(operKey));
    }

    public String getOperKey() {
        return operKey;
    }

    public void setOperKey(String operKey) {
        this.operKey = operKey;
    }
}
