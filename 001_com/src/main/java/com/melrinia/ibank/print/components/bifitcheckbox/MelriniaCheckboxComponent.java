/*
 * Design-time model of a checkbox whose checked state comes from one expression. The expression
 * text is kept as a string property, and collectExpressions turns it into a design expression
 * stored in the inherited field expression map under the state key. The compiler and the fill
 * component read that map entry, not the string.
 */
package com.melrinia.ibank.print.components.bifitcheckbox;

import com.melrinia.ibank.print.components.AbstractComponent;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class MelriniaCheckboxComponent extends AbstractComponent {

    public static final String CHECKBOX_STATE_EXPRESSION_PROPERTY = "stateExpression";

    private String stateExpression;

    /**
     * New components start with the text "true", so an unconfigured checkbox is shown checked; the
     * setter must run before collectExpressions, which reads the field.
     */
    public MelriniaCheckboxComponent() {
        this.setStateExpression("true");
        collectExpressions();
    }

    /**
     * Copies only the map entries, each passed through the factory; the string property is not set
     * here.
     */
    public MelriniaCheckboxComponent(MelriniaCheckboxComponent templateComponent,
                                  JRBaseObjectFactory factory) {
        for (Map.Entry o : templateComponent.getFieldExpressions().entrySet()) {
            ((Map) fieldExpressions).put(o.getKey(), factory.getExpression((JRExpression)o.getValue()));
        }
    }

    public String getStateExpression() {
        return stateExpression;
    }

    public void setStateExpression(String stateExpression) {
        String oldStateExpression = this.stateExpression;
        this.stateExpression = stateExpression;
        // The map entry is not rebuilt here; it changes only when collectExpressions runs again.
        getEventSupport().firePropertyChange(CHECKBOX_STATE_EXPRESSION_PROPERTY,
                oldStateExpression, this.stateExpression);
    }

    @Override
    public void collectExpressions() {
        JRDesignExpression expression = new JRDesignExpression(stateExpression);
        fieldExpressions.put(CHECKBOX_STATE_EXPRESSION_PROPERTY, expression);
    }
}
