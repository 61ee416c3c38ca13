/*
 * Design-time model of a melriniaCheckbox. The state is kept as expression source text, and
 * collectExpressions turns it into a JRDesignExpression in the inherited fieldExpressions map. The
 * verifier and the fill component read only that map entry, so a new state text takes effect for
 * them only after collectExpressions runs again.
 */
package com.melrinia.ibank.export.components.bifitcheckbox;

import com.melrinia.ibank.export.components.AbstractComponent;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class MelriniaCheckboxComponent extends AbstractComponent {

    public static final String CHECKBOX_STATE_EXPRESSION_PROPERTY = "stateExpression";

    private String stateExpression;

    public MelriniaCheckboxComponent() {
        // The default expression "true" means a new checkbox starts out checked.
        setStateExpression("true");
        collectExpressions();
    }

    /**
     * Each field expression is passed through the object factory, so the copy's state comes from
     * its map entry.
     */
    public MelriniaCheckboxComponent(MelriniaCheckboxComponent checkbox, JRBaseObjectFactory objectFactory) {
        for (Iterator<Map.Entry<String, JRExpression>> fieldExpressionIterator =
             checkbox.getFieldExpressions().entrySet().iterator(); fieldExpressionIterator.hasNext(); ) {

            Map.Entry<String, JRExpression> fieldExpressionEntry = fieldExpressionIterator.next();
            fieldExpressions.put(fieldExpressionEntry.getKey(), objectFactory.getExpression(fieldExpressionEntry.getValue()));
        }
    }

    public String getStateExpression() {
        return stateExpression;
    }

    public void setStateExpression(String stateExpression) {
        String old = this.stateExpression;
        this.stateExpression = stateExpression;
        getEventSupport().firePropertyChange(CHECKBOX_STATE_EXPRESSION_PROPERTY, old, this.stateExpression);
    }

    @Override
    public void collectExpressions() {
        fieldExpressions.put(CHECKBOX_STATE_EXPRESSION_PROPERTY, new JRDesignExpression(stateExpression));
    }


}
