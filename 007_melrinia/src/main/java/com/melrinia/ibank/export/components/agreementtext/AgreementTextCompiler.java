/*
 * Checks an agreementText component at report compile time and records each problem as a broken
 * rule on the verifier instead of throwing, so several problems can be reported at once. A text
 * expression is required. AUTO evaluation time is rejected. GROUP needs a non-empty group name
 * that exists in the report design's groups map. Every other evaluation time passes with no
 * further checks.
 */
package com.melrinia.ibank.export.components.agreementtext;

import com.melrinia.ibank.export.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

public class AgreementTextCompiler extends ComponentCompilerImpl {

    public AgreementTextCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public void verify(Component component, JRVerifier verifier) {
        // Any Component other than AgreementTextComponent makes this cast throw
        // ClassCastException.
        AgreementTextComponent agreementTextComponent = (AgreementTextComponent) component;

        if (agreementTextComponent.getTextFieldExpression() == null) {
            verifier.addBrokenRule("agreementText expression is null", agreementTextComponent);
        }

        EvaluationTimeEnum evaluationTime = agreementTextComponent.getEvaluationTimeValue();
        if (evaluationTime == EvaluationTimeEnum.AUTO) {
            verifier.addBrokenRule("Auto evaluation time is not supported for agreementText", agreementTextComponent);
        } else if (evaluationTime == EvaluationTimeEnum.GROUP) {
            String evaluationGroup = agreementTextComponent.getEvaluationGroup();
            // An empty string is treated like null, so the lookup below only runs for a real name.
            if (evaluationGroup == null || evaluationGroup.isEmpty()) {
                verifier.addBrokenRule("No evaluation group set for agreementText", agreementTextComponent);
            } else {
                // The lookup is by exact map key, so "Customer" does not match a group named
                // "customer".
                if (!verifier.getReportDesign().getGroupsMap().containsKey(evaluationGroup)) {
                    verifier.addBrokenRule("agreementText evalution group \"" + evaluationGroup + " not found", agreementTextComponent);
                }
            }
        }
    }

}
