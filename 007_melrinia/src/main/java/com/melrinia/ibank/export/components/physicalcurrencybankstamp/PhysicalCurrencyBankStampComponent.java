/*
 * Declares the physical-currency bank stamp element for reports; the no-argument constructor fills
 * the field-to-expression map that the fill and XML writer code read, and the copy constructor
 * rebuilds that map from a source component.
 */
package com.melrinia.ibank.export.components.physicalcurrencybankstamp;

import com.melrinia.ibank.export.components.AbstractCurrencyBankStamp;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;

public class PhysicalCurrencyBankStampComponent extends AbstractCurrencyBankStamp
{
    public PhysicalCurrencyBankStampComponent(){
        super();
        collectExpressions();
    }

    public PhysicalCurrencyBankStampComponent(PhysicalCurrencyBankStampComponent source, JRBaseObjectFactory baseObjectFactory){
        super(source);
        // Each source expression goes through the object factory, so the copy's map holds the
        // factory's own expression objects for the same field names.
        for (Map.Entry entry : (Set<Map.Entry>) source.getFieldExpressions().entrySet()) {
            fieldExpressions.put(entry.getKey(), baseObjectFactory.getExpression((JRExpression) entry.getValue()));
        }
    }
}
