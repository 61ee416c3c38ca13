/*
 * Writes an agreementText component into report XML under the element name agreementText. The
 * generic addAttributes(Component) entry point casts the component and forwards it to the typed
 * overload. That overload uses the inherited writer for attributes and the expression, and
 * reportWriter for the nested font element.
 */
package com.melrinia.ibank.export.components.agreementtext;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class AgreementTextXmlWriter extends AbstractComponentXmlWriter {
    public AgreementTextXmlWriter(Class componentClass) {
        super(componentClass);
    }

    protected String getComponentName() {
        return "agreementText";
    }

    protected void addAttributes(AgreementTextComponent agreementText) throws IOException {
        // Writes the attributes first, then the font and the expression.
        // NOW is the default, so it is left out of the XML.
        if (agreementText.getEvaluationTimeValue() != EvaluationTimeEnum.NOW) {
            writer.addAttribute("evaluationTime", agreementText.getEvaluationTimeValue());
        }
        // The group attribute is written even when the evaluation time is not GROUP; a null group
        // is passed to addAttribute as it is.
        writer.addAttribute("evaluationGroup", agreementText.getEvaluationGroup());

        reportWriter.writeFont(agreementText.getFont());
        writer.writeExpression("textFieldExpression", JRXmlWriter.JASPERREPORTS_NAMESPACE, agreementText.getTextFieldExpression());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // Any other component type makes this cast throw ClassCastException.
        addAttributes((AgreementTextComponent) component);
    }
}
