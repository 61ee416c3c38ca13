/*
 * Writes the underline-text component into report XML under the element name given by
 * getComponentName. Attributes come first: label, indent, top margin and alignment, then the line
 * limits and evaluation settings. Child elements follow in a fixed order: line box, font, text
 * expression, and a labelFont element wrapping the label's font. The generic
 * addAttributes(Component) entry point casts the component and hands it to the typed overload.
 */
package com.melrinia.ibank.export.components.bifitunderlinetext;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class MelriniaUnderlineTextComponentXmlWriter extends AbstractComponentXmlWriter
{

	public MelriniaUnderlineTextComponentXmlWriter(Class clazz)
	{
		super(clazz);
	}

	@Override
	protected String getComponentName()
	{
		return "melriniaUnderlineText";
	}

	protected void addAttributes(MelriniaUnderlineTextElement melriniaUnderlineTextElement) throws IOException
	{
		writer.addAttribute(MelriniaUnderlineTextComponent.LABEL, melriniaUnderlineTextElement.getLabel());
		writer.addAttribute(MelriniaUnderlineTextComponent.FIRST_LINE_INDENT, melriniaUnderlineTextElement.getFirstLineIndent());
		writer.addAttribute(MelriniaUnderlineTextComponent.TOP_MARGIN_PROPERTY, melriniaUnderlineTextElement.getTopMargin());
		writer.addAttribute(MelriniaUnderlineTextComponent.VERTICAL_ALIGNMENT_PROPERTY, melriniaUnderlineTextElement.getVerticalTextAlign());
		Integer minLines = melriniaUnderlineTextElement.getMinLinesNumber();
		// A minimum of 0 acts like no minimum when filling, so only a positive count is worth
		// writing.
		if (minLines != null && minLines != 0)
		{
			writer.addAttribute(MelriniaUnderlineTextComponent.MIN_LINES_PROPERTY, minLines);
		}
		Integer maxLines = melriniaUnderlineTextElement.getMaxLinesNumber();
		if (maxLines != null && maxLines != 0)
		{
			writer.addAttribute(MelriniaUnderlineTextComponent.MAX_LINES_PROPERTY, maxLines);
		}
		// evaluation time
		if (melriniaUnderlineTextElement.getEvaluationTimeValue() != EvaluationTimeEnum.NOW)
		{
			// NOW is the component's default, so the attribute appears only for other evaluation
			// times.
			writer.addAttribute("evaluationTime", melriniaUnderlineTextElement.getEvaluationTimeValue());
		}
		// The group is passed whatever the evaluation time is; only the compiler ties it to GROUP.
		writer.addAttribute("evaluationGroup", melriniaUnderlineTextElement.getEvaluationGroup());
		// Далее пишем подэлементы
		reportWriter.writeBox(melriniaUnderlineTextElement.getLineBox(), JRXmlWriter.JASPERREPORTS_NAMESPACE);
		reportWriter.writeFont(melriniaUnderlineTextElement.getFont());
		// The element name "textFieldExpression" matches the property event name the component
		// fires for the same value.
		writer.writeExpression("textFieldExpression", JRXmlWriter.JASPERREPORTS_NAMESPACE, melriniaUnderlineTextElement.getTextFieldExpression());
		// Шрифт для надписи
		writer.startElement(MelriniaUnderlineTextComponent.LABEL_FONT, xmlNamespace);
		reportWriter.writeFont(melriniaUnderlineTextElement.getLabelFont());
		writer.closeElement();
	}

	@Override
	protected void addAttributes(Component melriniaUnderlineTextElement) throws IOException
	{
		// The cast throws ClassCastException for components of any other type.
		addAttributes((MelriniaUnderlineTextElement) melriniaUnderlineTextElement);
	}
}
