/*
 * Declares the get/set contract for an underlined text component in JasperReports. It covers the
 * text expression, an optional label with its own font, the first-line indent, the top margin,
 * line-count bounds, vertical alignment, and the evaluation time and group. Padding and borders
 * come from JRBoxContainer.
 */
package com.melrinia.ibank.print.components.bifitunderlinetext;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

interface IMelriniaUnderlineTextComponent extends JRBoxContainer, Component {

    public JRExpression getTextFieldExpression();

    public String getLabel();

    public int getFirstLineIndent();

    public String getEvaluationGroup();

    public EvaluationTimeEnum getEvaluationTimeValue();

    public void setTextFieldExpression(JRExpression textFieldExpression);

    public void setFirstLineIndent(int firstLineIndent);

    public void setLabel(String label);

    public JRFont getLabelFont();

    public void setLabelFont(JRFont labelFont);

    public void setEvaluationTimeValue(EvaluationTimeEnum evaluationTimeValue);

    public void setEvaluationGroup(String evaluationGroup);

    public JRFont getFont();

    public void setFont(JRFont font);

    public int getTopMargin();

    public void setTopMargin(int topMargin);

    /**
     * These are boxed, unlike the int settings, so either bound can be null;
     * MelriniaUnderlineTextFillComponent reads a null minimum as 0 and a null maximum as no limit.
     */
    public Integer getMinLinesNumber();

    public void setMinLinesNumber(Integer minLinesNumber);

    public Integer getMaxLinesNumber();

    public void setMaxLinesNumber(Integer maxLinesNumber);

    public VerticalAlignEnum getVerticalTextAlign();

    public void setVerticalTextAlign(VerticalAlignEnum verticalTextAlign);
}
