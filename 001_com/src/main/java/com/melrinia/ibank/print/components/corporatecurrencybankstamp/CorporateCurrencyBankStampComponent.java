/*
 * Design component for the currency stamp that adds two fields, operType and executionType, to
 * those of its base class. Each field is held as expression text. The default constructor fills
 * both from ComponentsUtils.makeBankDataExpression, then collectExpressions registers them in
 * fieldExpressions under OPER_TYPE and EXECUTION_TYPE. The copy constructor copies the texts and
 * passes every expression through the object factory. Setters fire property change events under
 * the property-name constants.
 */
package com.melrinia.ibank.print.components.corporatecurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractCurrencyBankStamp;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class CorporateCurrencyBankStampComponent extends AbstractCurrencyBankStamp
{
    /**
     * These names serve both as property-change names and as XML attribute names in the writer.
     */
    public static final String OPER_TYPE_PROPERTY = "operType";
    public static final String EXECUTION_TYPE_PROPERTY = "executionType";

    /** Вид операции */
    private String operType;
    /** Тип выполнения ВК*/
    private String executionType;

    public CorporateCurrencyBankStampComponent()
    {
        // Both texts must be set before collectExpressions, which wraps the current values.
        operType = ComponentsUtils.makeBankDataExpression("OPER_TYPE");
        executionType = ComponentsUtils.makeBankDataExpression("EXECUTION_TYPE");
        collectExpressions();
    }

    public CorporateCurrencyBankStampComponent(CorporateCurrencyBankStampComponent stamp, JRBaseObjectFactory factory)
    {
        super(stamp);

        this.operType = stamp.getOperType();
        this.executionType = stamp.getExecutionType();

        // Each source expression is converted by factory.getExpression and stored under the same
        // key, so the copy holds factory-made expressions.
        for (Map.Entry<String, JRExpression> fieldExpressionEntry : stamp.getFieldExpressions().entrySet())
            fieldExpressions.put(fieldExpressionEntry.getKey(), factory.getExpression(fieldExpressionEntry.getValue()));
    }

    public String getOperType()
        {return this.operType;}

    /**
     * Only the text changes and an event is fired; the entry in fieldExpressions keeps the old
     * expression until collectExpressions runs again.
     */
    public void setOperType(String operType)
    {
        String old = this.operType;
        this.operType = operType;
        getEventSupport().firePropertyChange(OPER_TYPE_PROPERTY, old, this.operType);
    }

    public String getExecutionType()
        {return executionType;}

    public void setExecutionType(String executionType)
    {
        String old = this.executionType;
        this.executionType = executionType;
        getEventSupport().firePropertyChange(EXECUTION_TYPE_PROPERTY, old, this.executionType);
    }

    @Override
    public void collectExpressions()
    {
        super.collectExpressions();
        // EXECUTION_TYPE is the key the fill component reads back for its execution-type row.
        fieldExpressions.put("OPER_TYPE", new JRDesignExpression(operType));
        fieldExpressions.put("EXECUTION_TYPE", new JRDesignExpression(executionType));
    }
}
