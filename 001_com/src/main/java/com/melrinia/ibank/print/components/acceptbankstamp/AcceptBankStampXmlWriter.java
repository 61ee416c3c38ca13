/*
 * Saves an accept-stamp component as an acceptBankStamp XML element. Its two encoded attributes
 * hold the acceptance-info and last-date expression strings, named by the component's property
 * constants.
 */
package com.melrinia.ibank.print.components.acceptbankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

/** Печать штампа об акцепте
 */
public class AcceptBankStampXmlWriter extends AbstractComponentXmlWriter<AcceptBankStampComponent> {
    public AcceptBankStampXmlWriter(Class<AcceptBankStampComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "acceptBankStamp";
    }

    @Override
    protected void addAttributes(AcceptBankStampComponent component) throws IOException {
        writer.addEncodedAttribute(AcceptBankStampComponent.ACCEPT_INFO_PROPERTY, component.getAcceptInfo());
        writer.addEncodedAttribute(AcceptBankStampComponent.LAST_ACCEPT_DATE_PROPERTY, component.getLastAcceptDate());
    }
}
