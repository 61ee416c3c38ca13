/*
 * Writes a Docs138iBankStampComponent to report XML as a docs138iBankStamp element. Its eight
 * string properties become encoded attributes. The generic addAttributes override casts the
 * component and delegates to the typed overload.
 */
package com.melrinia.ibank.export.components.docs138ibankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class Docs138iBankStampXmlWriter extends AbstractComponentXmlWriter {

    @SuppressWarnings("unchecked")
    public Docs138iBankStampXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "docs138iBankStamp";
    }

    /**
     * Writes the six base currency stamp properties first, then operKey and date138i.
     */
    protected void addAttributes(Docs138iBankStampComponent component) throws IOException {
        writer.addEncodedAttribute("bankName", component.getBankName());
        writer.addEncodedAttribute("ownerKeyInf", component.getOwnerKeyInf());
        writer.addEncodedAttribute("signType", component.getSignType());
        writer.addEncodedAttribute("stampStatus", component.getStampStatus());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
        writer.addEncodedAttribute("operKey", component.getOperKey());
        writer.addEncodedAttribute("date138i", component.getDate138i());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // A component of any other class fails here with ClassCastException.
        addAttributes((Docs138iBankStampComponent) component);
    }
}
