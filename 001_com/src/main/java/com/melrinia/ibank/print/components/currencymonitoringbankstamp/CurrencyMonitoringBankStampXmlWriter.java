/*
 * Serialises a currency monitoring bank stamp as a currencyMonitoringBankStamp XML element,
 * writing each stamp property as an encoded attribute. The component getters used here are
 * inherited from the base stamp class, except operKey, which this component adds.
 */
package com.melrinia.ibank.print.components.currencymonitoringbankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class CurrencyMonitoringBankStampXmlWriter
        extends AbstractComponentXmlWriter<CurrencyMonitoringBankStampComponent> {

    public CurrencyMonitoringBankStampXmlWriter(Class<CurrencyMonitoringBankStampComponent> componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        // Element name written for this component; it must match the name the reading side
        // expects.
        return "currencyMonitoringBankStamp";
    }

    @Override
    protected void addAttributes(CurrencyMonitoringBankStampComponent component) throws IOException {
        // Attributes are written in this order, each named in camelCase after the matching field
        // key the fill component reads.
        writer.addEncodedAttribute("bankName", component.getBankName());
        writer.addEncodedAttribute("ownerKeyInf", component.getOwnerKeyInf());
        writer.addEncodedAttribute("bankBic", component.getBankBic());
        writer.addEncodedAttribute("bankAcc", component.getBankAcc());
        writer.addEncodedAttribute("signType", component.getSignType());
        writer.addEncodedAttribute("stampStatus", component.getStampStatus());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
        writer.addEncodedAttribute("operKey", component.getOperKey());
        writer.addEncodedAttribute("stampDate", component.getStampDate());
    }
}
