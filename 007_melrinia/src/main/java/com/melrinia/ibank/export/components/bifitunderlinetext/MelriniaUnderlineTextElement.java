/*
 * Package-private contract for the underline-text component. It combines a box container and a
 * JasperReports component with accessors for the text expression, the label and its font, the main
 * font, first-line indent, top margin, line limits, vertical alignment and evaluation settings.
 * The compiler and XML writer cast components to it, and the design component class implements it.
 */
package com.melrinia.ibank.export.components.bifitunderlinetext;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

interface MelriniaUnderlineTextElement extends JRBoxContainer, Component
{
	public JRExpression getTextFieldExpression();

	String getLabel();

	int getFirstLineIndent();

	String getEvaluationGroup();

	EvaluationTimeEnum getEvaluationTimeValue();

	void setTextFieldExpression(JRExpression textFieldExpression);

	void setFirstLineIndent(int firstLineIndent);

	void setLabel(String label);

	JRFont getLabelFont();

	void setLabelFont(JRFont labelFont);

	void setEvaluationTimeValue(EvaluationTimeEnum evaluationTimeValue);

	void setEvaluationGroup(String evaluationGroup);

	JRFont getFont();

	void setFont(JRFont font);

	int getTopMargin();

	void setTopMargin(int topMargin);

	/**
	 * Integer rather than int so that null can mean no limit: filling turns a null minimum into 0
	 * and a null maximum into Integer.MAX_VALUE.
	 */
	Integer getMinLinesNumber();

	void setMinLinesNumber(Integer minLinesNumber);

	Integer getMaxLinesNumber();

	void setMaxLinesNumber(Integer maxLinesNumber);

	VerticalAlignEnum getVerticalTextAlign();

	void setVerticalTextAlign(VerticalAlignEnum verticalAlignment);
}
