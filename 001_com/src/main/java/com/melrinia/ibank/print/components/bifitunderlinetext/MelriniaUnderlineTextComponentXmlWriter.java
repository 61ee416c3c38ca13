/*
 * Serializes an underline-text component as a melriniaUnderlineText element. Attributes are added
 * first: label, indent, top margin and vertical alignment always, the line limits and evaluation
 * time only when they differ from their defaults, and the group. Then it writes child content in
 * order: the line box and font in the JasperReports namespace, the text expression, and the label
 * font wrapped in a labelFont element in the component's own namespace.
 */
package com.melrinia.ibank.print.components.bifitunderlinetext;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.JREnum;
import net.sf.jasperreports.engine.xml.JRXmlConstants;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class MelriniaUnderlineTextComponentXmlWriter extends
        AbstractComponentXmlWriter<IMelriniaUnderlineTextComponent> {

    public MelriniaUnderlineTextComponentXmlWriter(
            Class<IMelriniaUnderlineTextComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "melriniaUnderlineText";
    }

    @Override
    protected void addAttributes(IMelriniaUnderlineTextComponent component) throws IOException {
        writer.addAttribute(MelriniaUnderlineTextComponent.LABEL, component.getLabel());
        writer.addAttribute(MelriniaUnderlineTextComponent.FIRST_LINE_INDENT, component.getFirstLineIndent());
        writer.addAttribute(MelriniaUnderlineTextComponent.TOP_MARGIN_PROPERTY, component.getTopMargin());
        // Casting to JREnum selects the enum form of addAttribute, which writes the enum's name.
        writer.addAttribute(MelriniaUnderlineTextComponent.VERTICAL_ALIGNMENT_PROPERTY, (JREnum) component.getVerticalTextAlign());
        Integer minLinesNumber = component.getMinLinesNumber();
        // Null and 0 both mean "no limit set", so a minimum of 0 produces no attribute and the
        // element stays shorter.
        if (minLinesNumber != null && minLinesNumber != 0) {
            writer.addAttribute(MelriniaUnderlineTextComponent.MIN_LINES_PROPERTY, minLinesNumber);
        }
        Integer maxLinesNumber = component.getMaxLinesNumber();
        if (maxLinesNumber != null && maxLinesNumber != 0) {
            writer.addAttribute(MelriniaUnderlineTextComponent.MAX_LINES_PROPERTY, maxLinesNumber);
        }

        // NOW is the model default, so it is left out and only other values, such as GROUP, are
        // written.
        if (component.getEvaluationTimeValue() != EvaluationTimeEnum.NOW) {
            writer.addAttribute(JRXmlConstants.ATTRIBUTE_evaluationTime, (JREnum) component.getEvaluationTimeValue());
        }

        writer.addAttribute(JRXmlConstants.ATTRIBUTE_evaluationGroup, component.getEvaluationGroup());

        // The box and font are written through the report writer in the JasperReports namespace,
        // after all attributes of this element.
        reportWriter.writeBox(component.getLineBox(), JRXmlWriter.JASPERREPORTS_NAMESPACE);
        reportWriter.writeFont(component.getFont());

        writer.writeExpression(JRXmlConstants.ELEMENT_textFieldExpression, JRXmlWriter.JASPERREPORTS_NAMESPACE,
                component.getTextFieldExpression());

        // The label font needs its own wrapper element, in the component namespace, so it can be
        // told apart from the text font written above.
        writer.startElement(MelriniaUnderlineTextComponent.LABEL_FONT, xmlNamespace);
        reportWriter.writeFont(component.getLabelFont());
        writer.closeElement();
    }
}
