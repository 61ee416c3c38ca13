/*
 * Writes a checkbox to report XML as a melriniaCheckbox element whose one attribute carries the
 * state expression text.
 */
package com.melrinia.ibank.print.components.bifitcheckbox;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class MelriniaCheckboxXmlWriter extends AbstractComponentXmlWriter<MelriniaCheckboxComponent> {

    public MelriniaCheckboxXmlWriter(Class<MelriniaCheckboxComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "melriniaCheckbox";
    }

    @Override
    protected void addAttributes(MelriniaCheckboxComponent component) throws IOException {
        // The text is written encoded, so characters such as quotes in the expression survive as
        // attribute content.
        writer.addEncodedAttribute(MelriniaCheckboxComponent.CHECKBOX_STATE_EXPRESSION_PROPERTY,
                component.getStateExpression());
    }

}
