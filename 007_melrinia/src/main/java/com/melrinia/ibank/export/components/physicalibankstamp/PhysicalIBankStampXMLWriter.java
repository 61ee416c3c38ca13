/*
 * Writes a stamp component's settings as attributes on an XML element named physicalIBankStamp.
 * Each component property goes under its own attribute name, in a fixed order.
 */
package com.melrinia.ibank.export.components.physicalibankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class PhysicalIBankStampXMLWriter extends AbstractComponentXmlWriter {
    public PhysicalIBankStampXMLWriter(Class writerClass) {
        super(writerClass);
    }

    @Override
    protected String getComponentName() {
        // Name of the element written for this component.
        return "physicalIBankStamp";
    }

    /**
     * Attribute names do not always match the field keys the fill component reads, such as keyId
     * here versus KEY_ID there.
     */
    protected void addAttributes(PhysicalIBankStampComponent component) throws IOException {
        // All properties, the two plain texts below included, are written encoded.
        writer.addEncodedAttribute("info", component.getInfo());
        writer.addEncodedAttribute("operType", component.getOperType());
        writer.addEncodedAttribute("signTs", component.getSignTs());
        writer.addEncodedAttribute("keyId", component.getKeyId());
        writer.addEncodedAttribute("operId", component.getOperId());
        writer.addEncodedAttribute("ibankSystemDate", component.getIbankSystemDate());
        writer.addEncodedAttribute("docId", component.getDocId());
        writer.addEncodedAttribute("type", component.getType());
        writer.addEncodedAttribute("key", component.getKey());
        writer.addEncodedAttribute("key0", component.getKey0());
        writer.addEncodedAttribute("key1", component.getKey1());
        writer.addEncodedAttribute("key2", component.getKey2());
        writer.addEncodedAttribute("scheduleNumDoc", component.getScheduleNumDoc());
        writer.addEncodedAttribute("signType", component.getSignType());
        writer.addEncodedAttribute("scheduleDateDoc", component.getScheduleDateDoc());
        writer.addEncodedAttribute("typeDocText", component.getTypeDocText());
        writer.addEncodedAttribute("statementDocText", component.getStatementDocText());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // Because the cast has the narrower type, the call goes to the typed overload instead of
        // back to this method. Passing any other Component class throws ClassCastException.
        addAttributes((PhysicalIBankStampComponent)component);
    }
}
