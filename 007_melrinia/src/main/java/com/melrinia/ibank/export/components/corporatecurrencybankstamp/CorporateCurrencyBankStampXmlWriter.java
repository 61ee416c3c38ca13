/*
 * Serializes a CorporateCurrencyBankStampComponent to report XML as an element named
 * corporateCurrencyBankStamp. Each stamp property is written as an encoded attribute.
 */
package com.melrinia.ibank.export.components.corporatecurrencybankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class CorporateCurrencyBankStampXmlWriter extends AbstractComponentXmlWriter {

    public CorporateCurrencyBankStampXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "corporateCurrencyBankStamp";
    }

    /**
     * Writes eleven attributes in fixed order: ten values from getters the component inherits,
     * then operType from this component.
     */
    protected void addAttributes(CorporateCurrencyBankStampComponent stamp) throws IOException {
        writer.addEncodedAttribute("bankName", stamp.getBankName());
        writer.addEncodedAttribute("ownerKeyInf", stamp.getOwnerKeyInf());
        writer.addEncodedAttribute("bankBic", stamp.getBankBic());
        writer.addEncodedAttribute("bankAcc", stamp.getBankAcc());
        writer.addEncodedAttribute("stampDate", stamp.getStampDate());
        writer.addEncodedAttribute("signType", stamp.getSignType());
        writer.addEncodedAttribute("stampStatus", stamp.getStampStatus());
        writer.addEncodedAttribute("stampCustomStatus", stamp.getStampCustomStatus());
        writer.addEncodedAttribute("key2", stamp.getKey2());
        writer.addEncodedAttribute("checkSignsRes", stamp.getCheckSignsRes());
        writer.addEncodedAttribute("operType", stamp.getOperType());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        addAttributes((CorporateCurrencyBankStampComponent) component);
    }
}
