/*
 * Validates a checkbox component at report compile time and records a broken rule when its state
 * expression is missing from the component's field expression map.
 */
package com.melrinia.ibank.print.components.bifitcheckbox;

import com.melrinia.ibank.print.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;

public class MelriniaCheckboxCompiler extends ComponentCompilerImpl {

    public MelriniaCheckboxCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public void verify(Component component, JRVerifier verifier) {
        MelriniaCheckboxComponent checkboxComponent = (MelriniaCheckboxComponent) component;

        JRExpression stateExpression = checkboxComponent.getFieldExpressions()
                .get(MelriniaCheckboxComponent.CHECKBOX_STATE_EXPRESSION_PROPERTY);
        // Missing means no entry under the state key; the verifier collects the rule and
        // compilation continues, so filling never sees a checkbox without this expression.
        if (stateExpression == null) {
            verifier.addBrokenRule("checkbox's state expression is null", component);
        }
    }
}
