/*
 * Runs during report compilation and reports the problem as a broken rule on the verifier instead
 * of throwing, so compilation can collect it alongside other errors.
 */
package com.melrinia.ibank.export.components.bifitcheckbox;

import com.melrinia.ibank.export.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;

/**
 * Rejects a melriniaCheckbox whose field expressions hold no state expression, as fill would have
 * nothing to evaluate.
 */
public class MelriniaCheckboxCompiler extends ComponentCompilerImpl {
    public MelriniaCheckboxCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public void verify(Component component, JRVerifier verifier) {
        MelriniaCheckboxComponent checkboxComponent = (MelriniaCheckboxComponent) component;
        // Written as a literal; it must match CHECKBOX_STATE_EXPRESSION_PROPERTY, the key
        // collectExpressions stores the expression under.
        JRExpression stateExpression = (JRExpression) checkboxComponent.getFieldExpressions().get("stateExpression");
        if (stateExpression == null) {
            verifier.addBrokenRule("checkbox's state expression is null", checkboxComponent);
        }
    }
}
