/*
 * Emits a melriniaCheckbox as an element named melriniaCheckbox whose only attribute is the state
 * expression text.
 */
package com.melrinia.ibank.export.components.bifitcheckbox;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

/**
 * Writes melriniaCheckbox elements into the report XML.
 */
public class MelriniaCheckboxXmlWriter extends AbstractComponentXmlWriter {
    public MelriniaCheckboxXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "melriniaCheckbox";
    }

    protected void addAttributes(MelriniaCheckboxComponent checkbox) throws IOException {
        // Writes the source text from getStateExpression, not the expression object held in
        // fieldExpressions.
        writer.addEncodedAttribute("stateExpression", checkbox.getStateExpression());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // Any other component type makes this cast throw ClassCastException.
        addAttributes(((MelriniaCheckboxComponent) component));
    }
}
