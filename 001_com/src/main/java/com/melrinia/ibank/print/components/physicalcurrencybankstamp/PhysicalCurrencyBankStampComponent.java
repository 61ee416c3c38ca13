/*
 * Describes a currency bank stamp element whose expressions are kept in the fieldExpressions map.
 * The default constructor fills that map through collectExpressions, and the copy constructor
 * rebuilds it from another instance.
 */
package com.melrinia.ibank.print.components.physicalcurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStamp;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;

/**
 * Описание компонента <code>PhysicalCurrencyBankStamp</code>.
 */
public class PhysicalCurrencyBankStampComponent extends AbstractCurrencyBankStamp {

    public PhysicalCurrencyBankStampComponent() {
        super();
        collectExpressions();
    }

    /**
     * Each expression from the source is passed through the factory and stored under the same key,
     * so the copy's map has the source's keys, each mapped to what the factory returns.
     */
    public PhysicalCurrencyBankStampComponent(PhysicalCurrencyBankStampComponent component, JRBaseObjectFactory factory) {
        super(component);
        for (Map.Entry<String, JRExpression> entry : component.getFieldExpressions().entrySet()) {
            this.fieldExpressions.put(entry.getKey(), factory.getExpression(entry.getValue()));
        }
    }
}
