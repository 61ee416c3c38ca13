/*
 * Design-time model of the accept stamp. It holds two expression texts, accept info and last
 * accept date, and mirrors them as JRDesignExpression objects in the inherited fieldExpressions
 * map under the keys ACCEPT_INFO and LAST_ACCEPT_DATE. The no-argument constructor fills that map
 * for compilation. The copy constructor rebuilds it through a JRBaseObjectFactory for the compiled
 * report, whose entries the fill component later evaluates.
 */
package com.melrinia.ibank.export.components.acceptbankstamp;

import com.melrinia.ibank.export.components.AbstractComponent;
import com.melrinia.ibank.export.PrintTextUtils;

import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/**
 * Компонент "Печать банка о состоянии акцептов платежки"
 */
public class AcceptBankStampComponent extends AbstractComponent {


    /**
     * These property names serve both as change-event names and as the XML attribute names written
     * by AcceptBankStampXmlWriter.
     */
    public static final String ACCEPT_INFO_PROPERTY = "acceptInfo";
    public static final String LAST_ACCEPT_DATE_PROPERTY = "lastAcceptDate";

    private String acceptInfo;
    private String lastAcceptDate;


    /**
     * Конструктор для компилятора
     */
    public AcceptBankStampComponent() {

        // The expression texts come from PrintTextUtils.bankDataField for the named bank data
        // fields.
        acceptInfo = PrintTextUtils.bankDataField("ACCEPT_INFO");
        lastAcceptDate = PrintTextUtils.bankDataField("LAST_ACCEPT_DATE");

        // Must run after both strings are set, because it wraps their current values.
        collectExpressions();
    }


    /**
     * Конструктор для финального отчета
     */
    public AcceptBankStampComponent(AcceptBankStampComponent component, JRBaseObjectFactory factory) {

        // Copies only the texts; the expressions come from the source's map, not from these
        // strings.
        acceptInfo = component.getAcceptInfo();
        lastAcceptDate = component.getLastAcceptDate();

        // Each design expression is swapped for the factory's counterpart under the same key, so
        // the fill side still finds ACCEPT_INFO and LAST_ACCEPT_DATE.
        for (Map.Entry entry : (Set<Map.Entry>) component.getFieldExpressions().entrySet()) {
            fieldExpressions.put(entry.getKey(), factory.getExpression((JRExpression) entry.getValue()));
        }
    }


    @Override
    public void collectExpressions() {
        // AcceptBankStampFillComponent reads its evaluated values back under exactly these keys.
        fieldExpressions.put("ACCEPT_INFO", new JRDesignExpression(acceptInfo));
        fieldExpressions.put("LAST_ACCEPT_DATE", new JRDesignExpression(lastAcceptDate));
    }


    public String getAcceptInfo() {
        return acceptInfo;
    }


    public void setAcceptInfo(String acceptInfo) {
        String oldValue = this.acceptInfo;
        this.acceptInfo = acceptInfo;
        // The old value is kept first so listeners receive both the old and new values.
        getEventSupport().firePropertyChange(ACCEPT_INFO_PROPERTY, oldValue, this.acceptInfo);
    }


    public String getLastAcceptDate() {
        return lastAcceptDate;
    }


    public void setLastAcceptDate(String lastAcceptDate) {
        String oldValue = this.lastAcceptDate;
        this.lastAcceptDate = lastAcceptDate;
        getEventSupport().firePropertyChange(LAST_ACCEPT_DATE_PROPERTY, oldValue, this.lastAcceptDate);
    }
}
