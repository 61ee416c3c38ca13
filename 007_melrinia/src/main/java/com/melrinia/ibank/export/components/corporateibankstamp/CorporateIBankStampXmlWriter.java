/*
 * Writes the stamp component out as a "corporateIBankStamp" XML element, adding every component
 * property as an encoded attribute in a fixed order. The base writer calls the generic
 * addAttributes overload, which casts to the stamp component and hands off to the typed overload,
 * so any other component type throws ClassCastException.
 */
package com.melrinia.ibank.export.components.corporateibankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class CorporateIBankStampXmlWriter extends AbstractComponentXmlWriter {


    /**
     * The component class is passed straight to the base writer.
     */
    public CorporateIBankStampXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "corporateIBankStamp";
    }

    /**
     * The attribute names are the XML names that the serialized component is written with, so
     * renaming one changes the XML this writer produces.
     */
    protected void addAttributes(CorporateIBankStampComponent component) throws IOException {
        writer.addEncodedAttribute("info", component.getInfo());
        writer.addEncodedAttribute("operType", component.getOperType());
        writer.addEncodedAttribute("signTs", component.getSignTs());
        writer.addEncodedAttribute("keyId", component.getKeyId());
        writer.addEncodedAttribute("operId", component.getOperId());
        writer.addEncodedAttribute("ibankSystemDate", component.getIbankSystemDate());
        writer.addEncodedAttribute("docId", component.getDocId());
        writer.addEncodedAttribute("type", component.getType());
        writer.addEncodedAttribute("key", component.getKey());
        writer.addEncodedAttribute("signerName", component.getSignerName());
        writer.addEncodedAttribute("key0", component.getKey0());
        writer.addEncodedAttribute("key1", component.getKey1());
        writer.addEncodedAttribute("signerName1", component.getSignerName1());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("signerName2", component.getSignerName2());
        writer.addEncodedAttribute("key3", component.getKey3());
        writer.addEncodedAttribute("signerName3", component.getSignerName3());
        writer.addEncodedAttribute("printThirdSign", component.getPrintThirdSign());
        writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
        writer.addEncodedAttribute("currentTime", component.getCurrentTime());
        writer.addEncodedAttribute("customHeader", component.getCustomHeader());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        addAttributes((CorporateIBankStampComponent) component);
    }
}
