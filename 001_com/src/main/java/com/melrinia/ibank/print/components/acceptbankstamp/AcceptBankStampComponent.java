/*
 * Describes the accept-stamp report component at design time as two expression strings, one for
 * the acceptance info and one for the last acceptance date. Each string is also kept as a
 * JRDesignExpression in the inherited fieldExpressions map under the keys ACCEPT_INFO and
 * LAST_ACCEPT_DATE. The fill component evaluates that map, and the XML writer saves the two
 * strings.
 */
package com.melrinia.ibank.print.components.acceptbankstamp;

import com.melrinia.ibank.print.components.AbstractComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

/** Печать штампа об акцепте
 */
public class AcceptBankStampComponent extends AbstractComponent {
    /**
     * These names serve both as property-change event names and as the XML attribute names used by
     * the writer.
     */
    public static final String ACCEPT_INFO_PROPERTY = "acceptInfo";
    public static final String LAST_ACCEPT_DATE_PROPERTY = "lastAcceptDate";

    private String acceptInfo;
    private String lastAcceptDate;

    public AcceptBankStampComponent() {
        super();
        this.acceptInfo = ComponentsUtils.makeBankDataExpression("ACCEPT_INFO");
        this.lastAcceptDate = ComponentsUtils.makeBankDataExpression("LAST_ACCEPT_DATE");
        // Must come after the two assignments, since collectExpressions wraps whatever the string
        // fields hold at the time it is called.
        collectExpressions();
    }

    public AcceptBankStampComponent(AcceptBankStampComponent sourceComponent, JRBaseObjectFactory baseObjectFactory) {
        super();
        this.acceptInfo = sourceComponent.getAcceptInfo();
        this.lastAcceptDate = sourceComponent.getLastAcceptDate();
        // collectExpressions is not called here; each source expression is passed through the
        // factory and stored under the same key.
        Map<String, JRExpression> expressions = sourceComponent.getFieldExpressions();
        for (Map.Entry<String, JRExpression> expression : expressions.entrySet()) {
            this.fieldExpressions.put(expression.getKey(), baseObjectFactory.getExpression(expression.getValue()));
        }
    }

    @Override
    public void collectExpressions() {
        fieldExpressions.put("ACCEPT_INFO", new JRDesignExpression(acceptInfo));
        fieldExpressions.put("LAST_ACCEPT_DATE", new JRDesignExpression(lastAcceptDate));
    }

    public String getAcceptInfo() {
        return acceptInfo;
    }

    /**
     * The setters change only the string and fire the event; the map entry keeps the old
     * expression until collectExpressions runs again.
     */
    public void setAcceptInfo(String acceptInfo) {
        String oldAcceptInfo = this.acceptInfo;
        this.acceptInfo = acceptInfo;
        getEventSupport().firePropertyChange(ACCEPT_INFO_PROPERTY, oldAcceptInfo, this.acceptInfo);
    }

    public String getLastAcceptDate() {
        return lastAcceptDate;
    }

    public void setLastAcceptDate(String lastAcceptDate) {
        String oldLastAcceptDate = this.lastAcceptDate;
        this.lastAcceptDate = lastAcceptDate;
        getEventSupport().firePropertyChange(LAST_ACCEPT_DATE_PROPERTY, oldLastAcceptDate, this.lastAcceptDate);
    }
}
