/*
 * Writes a physical currency bank stamp component as an XML element named
 * physicalCurrencyBankStamp. The component's descriptive properties become encoded attributes,
 * written through the inherited writer.
 */
package com.melrinia.ibank.print.components.physicalcurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

/**
 * Класс XML-представления компонента <code>PhysicalCurrencyBankStamp</code>.
 *
 */
public class PhysicalCurrencyBankStampXmlWriter extends AbstractComponentXmlWriter<PhysicalCurrencyBankStampComponent> {

    /**
     * @param componentClass Класс описательного компонента.
     */
    public PhysicalCurrencyBankStampXmlWriter(Class<PhysicalCurrencyBankStampComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "physicalCurrencyBankStamp";
    }

    @Override
    protected void addAttributes(PhysicalCurrencyBankStampComponent component) throws IOException {
        // Ten attributes are written in this fixed order, each taken from the matching getter. The
        // camel-case names here are the XML attribute names, not the upper-case keys such as
        // BANK_NAME that the fill component reads.
        writer.addEncodedAttribute("bankName", component.getBankName());
        writer.addEncodedAttribute("ownerKeyInf", component.getOwnerKeyInf());
        writer.addEncodedAttribute("bankBic", component.getBankBic());
        writer.addEncodedAttribute("bankAcc", component.getBankAcc());
        writer.addEncodedAttribute("stampDate", component.getStampDate());
        writer.addEncodedAttribute("signType", component.getSignType());
        writer.addEncodedAttribute("stampStatus", component.getStampStatus());
        writer.addEncodedAttribute("stampCustomStatus", component.getStampCustomStatus());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());

    }

}
