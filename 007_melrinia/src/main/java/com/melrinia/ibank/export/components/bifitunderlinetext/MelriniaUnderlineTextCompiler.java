/*
 * Checks a design-time underline-text component before the report is compiled, adding a broken
 * rule to the verifier for each problem it finds instead of stopping at the first one. It rejects
 * a missing text expression and the AUTO evaluation time. A GROUP evaluation time is also rejected
 * when its group name is empty or is not among the report design's groups.
 */
package com.melrinia.ibank.export.components.bifitunderlinetext;

import com.melrinia.ibank.export.components.ComponentCompilerImpl;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

public class MelriniaUnderlineTextCompiler extends ComponentCompilerImpl
{

	public MelriniaUnderlineTextCompiler(Class clazz)
	{
		super(clazz);
	}
	
	@Override
	public void verify(Component component, JRVerifier verifier)
	{
		// The cast throws ClassCastException for any component that does not implement the element
		// interface, so this compiler handles only components of that kind.
		MelriniaUnderlineTextElement melriniaUnderlineTextElement = (MelriniaUnderlineTextElement) component;
		// Проверяем значение поля
		if (melriniaUnderlineTextElement.getTextFieldExpression() == null)
		{
			verifier.addBrokenRule("MelriniaUnderlineText expression is null", melriniaUnderlineTextElement);
		}
		// Проверка типа вычисления
		EvaluationTimeEnum evaluationTime = melriniaUnderlineTextElement.getEvaluationTimeValue();
		if (evaluationTime == EvaluationTimeEnum.AUTO)
		{
			verifier.addBrokenRule("Auto evaluation time is not supported for MelriniaUnderlineText", melriniaUnderlineTextElement);
		}
		else if (evaluationTime == EvaluationTimeEnum.GROUP)
		{
			// The group name is checked only for GROUP evaluation time; with any other time, a
			// group name that is set is not looked at.
			String evaluationGroup = melriniaUnderlineTextElement.getEvaluationGroup();
			if (evaluationGroup == null || evaluationGroup.isEmpty())
			{
				verifier.addBrokenRule("No evaluation group set for MelriniaUnderlineText", melriniaUnderlineTextElement);
			}
			else if (!verifier.getReportDesign().getGroupsMap().containsKey(evaluationGroup))
			{
				verifier.addBrokenRule("MelriniaUnderlineText evalution group \"" + evaluationGroup + " not found", melriniaUnderlineTextElement);
			}
		}
	}
}
