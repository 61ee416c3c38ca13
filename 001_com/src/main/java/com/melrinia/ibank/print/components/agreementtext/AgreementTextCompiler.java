/*
 * Checks an agreement text component while a report is compiled, recording each problem as a
 * broken rule on the verifier instead of throwing.
 */
package com.melrinia.ibank.print.components.agreementtext;

import com.melrinia.ibank.print.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

public class AgreementTextCompiler extends ComponentCompilerImpl {
    public AgreementTextCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public void verify(Component component, JRVerifier verifier) {
        AgreementTextComponent agreementText = (AgreementTextComponent) component;

        JRExpression textFieldExpression = agreementText.getTextFieldExpression();
        // A missing expression is recorded, but checking goes on to the evaluation time.
        if (textFieldExpression == null) {
            verifier.addBrokenRule("agreementText expression is null", agreementText);
        }

        EvaluationTimeEnum evaluationTime = agreementText.getEvaluationTimeValue();
        // AUTO is rejected and ends the check. Any time other than AUTO or GROUP, such as the
        // default NOW, passes with no further test.
        if (evaluationTime == EvaluationTimeEnum.AUTO) {
            verifier.addBrokenRule("Auto evaluation time is not supported for agreementText", agreementText);
            return;
        }
        if (evaluationTime == EvaluationTimeEnum.GROUP) {
            String evaluationGroup = agreementText.getEvaluationGroup();
            // GROUP needs a non-empty group name that is a key in the report design's groups map.
            // A null or empty name stops the check before the lookup.
            if (evaluationGroup == null || evaluationGroup.isEmpty()) {
                verifier.addBrokenRule("No evaluation group set for agreementText", agreementText);
                return;
            }
            if (!verifier.getReportDesign().getGroupsMap().containsKey(evaluationGroup)) {
                verifier.addBrokenRule("agreementText evalution group \"" + evaluationGroup + " not found",
                        agreementText);
            }
        }
    }
}
