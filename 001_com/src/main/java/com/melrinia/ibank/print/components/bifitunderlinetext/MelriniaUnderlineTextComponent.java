/*
 * Design-time model of a text field that also carries a label, indents, line limits and evaluation
 * timing. The text expression lives in the inherited fieldExpressions map under a private key, not
 * in its own field, so the getter, setter and copy constructor all go through that map. Most
 * setters fire a property change event with the old and new value. The two evaluation setters do
 * not fire one. The style-related getters return null, so the component contributes no style or
 * default style provider of its own.
 */
package com.melrinia.ibank.print.components.bifitunderlinetext;

import com.melrinia.ibank.print.components.AbstractComponent;

import java.awt.Color;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.base.JRBaseLineBox;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

public class MelriniaUnderlineTextComponent extends AbstractComponent implements IMelriniaUnderlineTextComponent, Serializable {

    /**
     * Private key of the text expression inside fieldExpressions; the event fired by
     * setTextFieldExpression uses the name "textFieldExpression" instead.
     */
    private static final String TEXT_FIELD_EXPRESSION_KEY = "TEXT_FIELD_EXPRESSION";

    public static final String LABEL = "label";
    public static final String LABEL_FONT = "labelFont";
    public static final String FIRST_LINE_INDENT = "firstLineIndent";
    public static final String TOP_MARGIN_PROPERTY = "topMargin";
    public static final String MIN_LINES_PROPERTY = "minLinesNumber";
    public static final String MAX_LINES_PROPERTY = "maxLinesNumber";
    public static final String VERTICAL_ALIGNMENT_PROPERTY = "verticalAlignment";

    private JRFont font;
    /**
     * The line box is created with this component as its owner.
     */
    private JRLineBox lineBox = new JRBaseLineBox(this);

    private int firstLineIndent;
    private String label;
    private JRFont labelFont;

    private int topMargin;
    /**
     * Nullable line limits: the XML writer treats null and 0 the same and writes neither.
     */
    private Integer minLinesNumber;
    private Integer maxLinesNumber;
    private VerticalAlignEnum verticalAlignment;

    /**
     * NOW is the default, and the XML writer omits the attribute when the value is NOW.
     */
    private EvaluationTimeEnum evaluationTimeValue = EvaluationTimeEnum.NOW;
    private String evaluationGroup;

    public MelriniaUnderlineTextComponent() {
        super();
    }

    /**
     * Only the text expression goes through the factory. The other values, including fonts, the
     * line box and the vertical alignment, are taken as the template's getters return them.
     */
    public MelriniaUnderlineTextComponent(MelriniaUnderlineTextComponent component, JRBaseObjectFactory factory) {
        fieldExpressions.put(
                TEXT_FIELD_EXPRESSION_KEY,
                factory.getExpression(component.getTextFieldExpression())
        );
        firstLineIndent = component.getFirstLineIndent();
        label = component.getLabel();
        labelFont = component.getLabelFont();
        evaluationTimeValue = component.getEvaluationTimeValue();
        evaluationGroup = component.getEvaluationGroup();
        topMargin = component.getTopMargin();
        font = component.getFont();
        minLinesNumber = component.getMinLinesNumber();
        maxLinesNumber = component.getMaxLinesNumber();
        lineBox = component.getLineBox();
        verticalAlignment = component.getVerticalTextAlign();
    }

    @Override
    public int getFirstLineIndent() {
        return firstLineIndent;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public JRExpression getTextFieldExpression() {
        return fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
    }

    @Override
    public void setTextFieldExpression(JRExpression textFieldExpression) {
        JRExpression oldExpression = fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
        fieldExpressions.put(TEXT_FIELD_EXPRESSION_KEY, textFieldExpression);
        getEventSupport().firePropertyChange("textFieldExpression",
                oldExpression, textFieldExpression);
    }

    @Override
    public void setFirstLineIndent(int indent) {
        // The previous value is captured before assignment so the event reports old and new, e.g.
        // 0 then 10 when the indent is first set to 10.
        Integer oldIndent = firstLineIndent;
        firstLineIndent = indent;
        getEventSupport().firePropertyChange(FIRST_LINE_INDENT, (Object) oldIndent, firstLineIndent);
    }

    @Override
    public void setLabel(String label) {
        String oldLabel = this.label;
        this.label = label;
        getEventSupport().firePropertyChange(LABEL, oldLabel, this.label);
    }

    @Override
    public JRFont getLabelFont() {
        return labelFont;
    }

    @Override
    public void setLabelFont(JRFont labelFont) {
        JRFont oldLabelFont = this.labelFont;
        this.labelFont = labelFont;
        getEventSupport().firePropertyChange(LABEL_FONT, oldLabelFont, this.labelFont);
    }

    /**
     * Nothing to gather: the text expression is put into fieldExpressions directly by the setter
     * and the copy constructor.
     */
    public void collectExpressions() {/*NOP*/}

    @Override
    public EvaluationTimeEnum getEvaluationTimeValue() {
        return evaluationTimeValue;
    }

    @Override
    public void setEvaluationTimeValue(EvaluationTimeEnum evaluationTimeValue) {
        // No property change event is fired for evaluation time or group.
        this.evaluationTimeValue = evaluationTimeValue;
    }

    @Override
    public String getEvaluationGroup() {
        return evaluationGroup;
    }

    @Override
    public void setEvaluationGroup(String evaluationGroup) {
        this.evaluationGroup = evaluationGroup;
    }

    @Override
    public JRFont getFont() {
        return font;
    }

    @Override
    public void setFont(JRFont font) {
        JRFont old = this.font;
        this.font = font;
        getEventSupport().firePropertyChange("font", old, this.font);
    }

    @Override
    public int getTopMargin() {
        return topMargin;
    }

    @Override
    public void setTopMargin(int topMargin) {
        Integer oldTopMargin = this.topMargin;
        this.topMargin = topMargin;
        getEventSupport().firePropertyChange(TOP_MARGIN_PROPERTY, (Object) oldTopMargin, this.topMargin);
    }

    @Override
    public Integer getMinLinesNumber() {
        return minLinesNumber;
    }

    @Override
    public void setMinLinesNumber(Integer minLinesNumber) {
        Integer oldMinLinesNumber = this.minLinesNumber;
        this.minLinesNumber = minLinesNumber;
        getEventSupport().firePropertyChange(MIN_LINES_PROPERTY, oldMinLinesNumber, this.minLinesNumber);
    }

    @Override
    public Integer getMaxLinesNumber() {
        return maxLinesNumber;
    }

    @Override
    public void setMaxLinesNumber(Integer maxLinesNumber) {
        Integer oldMaxLinesNumber = this.maxLinesNumber;
        this.maxLinesNumber = maxLinesNumber;
        getEventSupport().firePropertyChange(MAX_LINES_PROPERTY, oldMaxLinesNumber, this.maxLinesNumber);
    }

    @Override
    public VerticalAlignEnum getVerticalTextAlign() {
        return verticalAlignment;
    }

    @Override
    public void setVerticalTextAlign(VerticalAlignEnum verticalAlignment) {
        VerticalAlignEnum oldVerticalAlignment = this.verticalAlignment;
        this.verticalAlignment = verticalAlignment;
        getEventSupport().firePropertyChange(VERTICAL_ALIGNMENT_PROPERTY, oldVerticalAlignment, this.verticalAlignment);
    }

    /**
     * Black is the fallback line color when the line box gives none.
     */
    @Override
    public Color getDefaultLineColor() {
        return Color.BLACK;
    }

    @Override
    public JRLineBox getLineBox() {
        return lineBox;
    }

    /**
     * Returning null means the component supplies no default style provider.
     */
    public JRDefaultStyleProvider getDefaultStyleProvider() {
        return null;
    }

    public JRStyle getStyle() {
        return null;
    }

    public String getStyleNameReference() {
        return null;
    }
}
