/*
 * Writes the currency stamp into report XML as a corporateCurrencyBankStamp element, supplying the
 * element name and twelve attributes to the base writer.
 */
package com.melrinia.ibank.print.components.corporatecurrencybankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class CorporateCurrencyBankStampXmlWriter extends AbstractComponentXmlWriter<CorporateCurrencyBankStampComponent>
{
    /**
     * The component class is passed on to the base writer.
     */
    public CorporateCurrencyBankStampXmlWriter(Class<CorporateCurrencyBankStampComponent> clazz)
        {super(clazz);}

    @Override
    protected String getComponentName()
        {return "corporateCurrencyBankStamp";}

    @Override
    protected void addAttributes(CorporateCurrencyBankStampComponent component) throws IOException
    {
        // Values are the component's expression texts, escaped for XML by addEncodedAttribute.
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
        // The last two attribute names come from the component's property constants, so they match
        // the names used in its change events.
        writer.addEncodedAttribute(CorporateCurrencyBankStampComponent.OPER_TYPE_PROPERTY, component.getOperType());
        writer.addEncodedAttribute(CorporateCurrencyBankStampComponent.EXECUTION_TYPE_PROPERTY, component.getExecutionType());
    }
}
