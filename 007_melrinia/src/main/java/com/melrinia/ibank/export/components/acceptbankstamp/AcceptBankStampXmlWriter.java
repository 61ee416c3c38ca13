/*
 * Writes the accept stamp to report XML as an acceptBankStamp element whose two attributes are the
 * component's expression texts, encoded by the inherited writer.
 */
package com.melrinia.ibank.export.components.acceptbankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

/**
 * Драйвер, отвечающий за сериализацию в xml {@link AcceptBankStampComponent}.
 */
public class AcceptBankStampXmlWriter extends AbstractComponentXmlWriter {

    /**
     * The single Class parameter is the constructor shape that ComponentType's reflective lookup
     * requires.
     */
    public AcceptBankStampXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "acceptBankStamp";
    }


    protected void addAttributes(AcceptBankStampComponent component) throws IOException {
        writer.addEncodedAttribute(AcceptBankStampComponent.ACCEPT_INFO_PROPERTY, component.getAcceptInfo());
        writer.addEncodedAttribute(AcceptBankStampComponent.LAST_ACCEPT_DATE_PROPERTY, component.getLastAcceptDate());
    }


    @Override
    protected void addAttributes(Component component) throws IOException {
        // The generic hook casts to the concrete type and delegates, so any other component type
        // raises ClassCastException.
        addAttributes((AcceptBankStampComponent)component);
    }
}
