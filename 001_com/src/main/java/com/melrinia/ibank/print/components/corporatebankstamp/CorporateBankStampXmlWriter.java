/*
 * Writes the bank stamp into report XML as a corporateBankStamp element, the two overrides
 * supplying the element name and its twelve attributes to the base writer.
 */
package com.melrinia.ibank.print.components.corporatebankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class CorporateBankStampXmlWriter extends AbstractComponentXmlWriter<CorporateBankStampComponent>
{
    /**
     * The component class is passed on to the base writer.
     */
    public CorporateBankStampXmlWriter(Class<CorporateBankStampComponent> stampClass)
        {super(stampClass);}

    @Override
    protected String getComponentName()
        {return "corporateBankStamp";}

    @Override
    protected void addAttributes(CorporateBankStampComponent component) throws IOException
    {
        // Each attribute holds the component's expression text under a fixed name, escaped for XML
        // by addEncodedAttribute.
        writer.addEncodedAttribute("bankName", component.getBankName());
        writer.addEncodedAttribute("ownerKeyInf", component.getOwnerKeyInf());
        writer.addEncodedAttribute("stampDate", component.getStampDate());
        writer.addEncodedAttribute("bankBic", component.getBankBic());
        writer.addEncodedAttribute("bankAcc", component.getBankAcc());
        writer.addEncodedAttribute("operType", component.getOperType());
        writer.addEncodedAttribute("stampStatus", component.getStampStatus());
        writer.addEncodedAttribute("stampCustomStatus", component.getStampCustomStatus());
        writer.addEncodedAttribute("key0", component.getKey0());
        writer.addEncodedAttribute("key1", component.getKey1());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
    }
}
