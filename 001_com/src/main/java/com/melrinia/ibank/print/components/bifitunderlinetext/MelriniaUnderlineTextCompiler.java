/*
 * Checks an underline-text component during report compilation. A missing text expression and an
 * AUTO evaluation time are reported as broken rules. For GROUP evaluation, the group name must be
 * non-empty and must exist in the report design's groups map. All problems found go to the
 * verifier rather than stopping the check, except that an empty group name skips the group lookup.
 */
package com.melrinia.ibank.print.components.bifitunderlinetext;

import com.melrinia.ibank.print.components.ComponentCompilerImpl;

import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

public class MelriniaUnderlineTextCompiler extends ComponentCompilerImpl {

    public MelriniaUnderlineTextCompiler(Class componentClass) {
        super(componentClass);
    }

    @Override
    public void verify(Component component, JRVerifier verifier) {
        IMelriniaUnderlineTextComponent melriniaUnderlineTextComponent = (IMelriniaUnderlineTextComponent) component;

        JRExpression textFieldExpression = melriniaUnderlineTextComponent.getTextFieldExpression();
        // No return here, so the evaluation time checks still run and both problems can be
        // reported together.
        if (textFieldExpression == null) {
            verifier.addBrokenRule("MelriniaUnderlineText expression is null", melriniaUnderlineTextComponent);
        }

        EvaluationTimeEnum evaluationTimeValue = melriniaUnderlineTextComponent.getEvaluationTimeValue();

        if (evaluationTimeValue == EvaluationTimeEnum.AUTO) {
            verifier.addBrokenRule(
                    "Auto evaluation time is not supported for MelriniaUnderlineText",
                    melriniaUnderlineTextComponent
            );
        } else if (evaluationTimeValue == EvaluationTimeEnum.GROUP) {
            String evaluationGroup = melriniaUnderlineTextComponent.getEvaluationGroup();

            // Returning here avoids looking up a null or empty name in the groups map, which could
            // only fail again.
            if(evaluationGroup == null || evaluationGroup.isEmpty()) {
                verifier.addBrokenRule("No evaluation group set for MelriniaUnderlineText", component);
                return;
            }
            Map<String, JRGroup> groupsMap = verifier.getReportDesign().getGroupsMap();
            // Names must match a group key exactly; for example, "Totals" is not found when the
            // design only has "totals".
            if(!groupsMap.containsKey(evaluationGroup)) {
                verifier.addBrokenRule("MelriniaUnderlineText evalution group \""
                        + evaluationGroup + " not found", component);
            }
        }
    }

}
