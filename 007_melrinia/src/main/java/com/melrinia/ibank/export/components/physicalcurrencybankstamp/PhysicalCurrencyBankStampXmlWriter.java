/*
 * Writes the physical-currency bank stamp component as an XML element named by getComponentName.
 * Each of its string properties becomes an encoded attribute on that element.
 */
package com.melrinia.ibank.export.components.physicalcurrencybankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class PhysicalCurrencyBankStampXmlWriter extends AbstractComponentXmlWriter {
    public PhysicalCurrencyBankStampXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "physicalCurrencyBankStamp";
    }

    /**
     * Writes ten attributes in a fixed order, reading each value from the component's getters.
     */
    protected void addAttributes(PhysicalCurrencyBankStampComponent print) throws IOException {
        writer.addEncodedAttribute("bankName", print.getBankName());
        writer.addEncodedAttribute("ownerKeyInf", print.getOwnerKeyInf());
        writer.addEncodedAttribute("bankBic", print.getBankBic());
        writer.addEncodedAttribute("bankAcc", print.getBankAcc());
        writer.addEncodedAttribute("stampDate", print.getStampDate());
        writer.addEncodedAttribute("signType", print.getSignType());
        writer.addEncodedAttribute("stampStatus", print.getStampStatus());
        writer.addEncodedAttribute("stampCustomStatus", print.getStampCustomStatus());
        writer.addEncodedAttribute("key2", print.getKey2());
        writer.addEncodedAttribute("checkSignsRes", print.getCheckSignsRes());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        addAttributes((PhysicalCurrencyBankStampComponent) component);
    }
}
