/*
 * Writes the magic rectangle as a magicRectangle XML element with no attributes, since the
 * component holds no properties.
 */
package com.melrinia.ibank.print.components.magicrectangle;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class MagicRectangleXmlWriter extends AbstractComponentXmlWriter<MagicRectangleComponent> {
    public MagicRectangleXmlWriter(Class<MagicRectangleComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected void addAttributes(MagicRectangleComponent component) throws IOException {
// nothing
    }

    @Override
    protected String getComponentName() {
        return "magicRectangle";
    }
}
