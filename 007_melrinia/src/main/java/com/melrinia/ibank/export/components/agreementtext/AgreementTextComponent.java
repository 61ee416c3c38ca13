/*
 * Holds the design-time settings of an agreementText element: text expression, evaluation time and
 * group, font and line box. The text expression is kept in the inherited fieldExpressions map
 * under a fixed key, and the compiler and fill component read it from there. The expression and
 * font setters fire property-change events through the inherited event support. The
 * evaluation-time and group setters fire none. All style lookups return null, and fill takes the
 * font and box from this object.
 */
package com.melrinia.ibank.export.components.agreementtext;

import com.melrinia.ibank.export.components.AbstractComponent;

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
     * AgreementTextFillComponent reads the map with the literal "TEXT_FIELD_EXPRESSION", so a
     * change to this key must be made there too.
     */
    private static final String TEXT_FIELD_EXPRESSION_KEY = "TEXT_FIELD_EXPRESSION";

    /**
     * NOW is the starting value, and AgreementTextXmlWriter omits it from the XML.
     */
    private EvaluationTimeEnum evaluationTimeValue = EvaluationTimeEnum.NOW;
    private String evaluationGroup;

    private JRFont font;
    private JRLineBox lineBox;

    /**
     * Only this constructor creates a new line box, with this component as its container; the copy
     * constructor takes the source's box.
     */
    public AgreementTextComponent() {
        this.lineBox = new JRBaseLineBox(this);
    }

    /**
     * Used with an object factory: the expression is passed through the factory, while the font
     * and line box are the source's own objects rather than new instances.
     */
    public AgreementTextComponent(AgreementTextComponent agreementText, JRBaseObjectFactory factory) {

        super();

        fieldExpressions.put(TEXT_FIELD_EXPRESSION_KEY, factory.getExpression(agreementText.getTextFieldExpression()));

        evaluationTimeValue = agreementText.getEvaluationTimeValue();
        evaluationGroup = agreementText.getEvaluationGroup();

        this.font = agreementText.getFont();
        this.lineBox = agreementText.getLineBox();
    }

    public JRExpression getTextFieldExpression() {
        return (JRExpression) fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
    }

    public void setTextFieldExpression(JRExpression textFieldExpression) {

        JRExpression old = (JRExpression) fieldExpressions.get(TEXT_FIELD_EXPRESSION_KEY);
        fieldExpressions.put(TEXT_FIELD_EXPRESSION_KEY, textFieldExpression);
        getEventSupport().firePropertyChange("textFieldExpression", old, textFieldExpression);
    }

    public EvaluationTimeEnum getEvaluationTimeValue() {
        return evaluationTimeValue;
    }

    public void setEvaluationTimeValue(EvaluationTimeEnum evaluationTime) {
        evaluationTimeValue = evaluationTime;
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
        JRFont old = this.font;
        this.font = font;
        getEventSupport().firePropertyChange("font", old, this.font);
    }

    /**
     * Black is the line color the box falls back to when its pens set none.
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
     * Left empty because setTextFieldExpression already stores the expression in fieldExpressions,
     * so there is nothing to gather.
     */
    @Override
    public void collectExpressions() {
        // do nothing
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
