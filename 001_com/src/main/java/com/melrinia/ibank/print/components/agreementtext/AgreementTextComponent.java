/*
 * Holds the design-time settings of an agreement text element: one text expression kept in the
 * inherited fieldExpressions map, an evaluation time and group, an optional font, and a line box.
 * The component also serves as the container of that line box, supplying black as the default line
 * colour and no style or style provider.
 */
package com.melrinia.ibank.print.components.agreementtext;

import com.melrinia.ibank.print.components.AbstractComponent;

import java.awt.Color;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRBoxContainer;
import net.sf.jasperreports.engine.JRDefaultStyleProvider;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.base.JRBaseLineBox;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

public class AgreementTextComponent extends AbstractComponent implements Serializable, JRBoxContainer {
    /**
     * The fill component looks this entry up by the same literal string, so the two must stay
     * equal.
     */
    private static final String TEXT_FIELD_EXPRESSION_KEY = "TEXT_FIELD_EXPRESSION";

    /**
     * Defaults to NOW, which is the one value the XML writer leaves out.
     */
    private EvaluationTimeEnum evaluationTimeValue = EvaluationTimeEnum.NOW;
    private String evaluationGroup;

    private JRFont font;

    private JRLineBox lineBox;

    public AgreementTextComponent() {
        // The line box refers back to this component as its container. Until
        // setTextFieldExpression is called, the map holds no text expression.
        this.lineBox = new JRBaseLineBox(this);
    }

    /**
     * Only the text expression goes through the factory. The font and line box references are
     * assigned straight from the source, so both instances hold the same objects.
     */
    public AgreementTextComponent(AgreementTextComponent sourceComponent, JRBaseObjectFactory baseObjectFactory) {
        this.fieldExpressions.put(
                TEXT_FIELD_EXPRESSION_KEY, baseObjectFactory.getExpression(sourceComponent.getTextFieldExpression()));
        this.evaluationTimeValue = sourceComponent.getEvaluationTimeValue();
        this.evaluationGroup = sourceComponent.getEvaluationGroup();
        this.font = sourceComponent.getFont();
        this.lineBox = sourceComponent.getLineBox();
    }

    /**
     * Left empty because the setter puts the expression into the map directly.
     */
    @Override
    public void collectExpressions() {
    }

    public JRExpression getTextFieldExpression() {
        return fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
    }

    public void setTextFieldExpression(JRExpression expression) {
        JRExpression oldTextFieldExpression = fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
        fieldExpressions.put(TEXT_FIELD_EXPRESSION_KEY, expression);
        getEventSupport().firePropertyChange("textFieldExpression", oldTextFieldExpression, expression);
    }

    public EvaluationTimeEnum getEvaluationTimeValue() {
        return evaluationTimeValue;
    }

    public void setEvaluationTimeValue(EvaluationTimeEnum evaluationTimeValue) {
        this.evaluationTimeValue = evaluationTimeValue;
    }

    public String getEvaluationGroup() {
        return evaluationGroup;
    }

    public void setEvaluationGroup(String evaluationGroup) {
        this.evaluationGroup = evaluationGroup;
    }

    public JRFont getFont() {
        return font;
    }

    public void setFont(JRFont font) {
        JRFont oldFont = this.font;
        this.font = font;
        getEventSupport().firePropertyChange("font", oldFont, this.font);
    }

    @Override
    public Color getDefaultLineColor() {
        return Color.BLACK;
    }

    @Override
    public JRLineBox getLineBox() {
        return lineBox;
    }

    @Override
    public JRDefaultStyleProvider getDefaultStyleProvider() {
        return null;
    }

    @Override
    public JRStyle getStyle() {
        return null;
    }

    @Override
    public String getStyleNameReference() {
        return null;
    }
}
