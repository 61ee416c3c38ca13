package com.melrinia.ibank.print.components.agreementtext;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.JREnum;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

public class AgreementTextXmlWriter extends AbstractComponentXmlWriter<AgreementTextComponent> {

    public AgreementTextXmlWriter(Class<AgreementTextComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "agreementText";
    }

    @Override
    protected void addAttributes(AgreementTextComponent component) throws IOException {
        // Writes evaluationTime only when it is not the default NOW, then the group attribute, and
        // then the font and the text expression, as attributes must precede the child elements.
        if (component.getEvaluationTimeValue() != EvaluationTimeEnum.NOW) {
            // The enum is passed through Object to JREnum to select that overload of addAttribute.
            writer.addAttribute("evaluationTime", (JREnum) (Object) component.getEvaluationTimeValue());
        }
        writer.addAttribute("evaluationGroup", component.getEvaluationGroup());
        reportWriter.writeFont(component.getFont());
        writer.writeExpression("textFieldExpression", JRXmlWriter.JASPERREPORTS_NAMESPACE,
                component.getTextFieldExpression());
    }
}
