/*
 * Writes a magic rectangle as an empty magicRectangle element. The component has no properties, so
 * the typed addAttributes adds nothing and the generic override only casts and delegates.
 */
package com.melrinia.ibank.export.components.magicrectangle;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class MagicRectangleXmlWriter extends AbstractComponentXmlWriter {

    @SuppressWarnings("unchecked")
    public MagicRectangleXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @SuppressWarnings("unused")
    protected void addAttributes(MagicRectangleComponent component) throws IOException {}

    @Override
    protected String getComponentName() {
        return "magicRectangle";
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // A component of a different class fails here with ClassCastException.
        addAttributes((MagicRectangleComponent) component);
    }
}
