/*
 * Writes a PhysicalIBankStampComponent as an XML element named "physicalIBankStamp", with each of
 * its values written as an encoded attribute through the writer inherited from
 * AbstractComponentXmlWriter.
 */
package com.melrinia.ibank.print.components.physicalibankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

public class PhysicalIBankStampXMLWriter extends AbstractComponentXmlWriter<PhysicalIBankStampComponent> {
    /**
     * Passes the handled component class to the base writer unchanged.
     */
    public PhysicalIBankStampXMLWriter(Class<PhysicalIBankStampComponent> componentClass) {
        super(componentClass);
    }

    /**
     * Element name under which this component appears in the written XML.
     */
    @Override
    protected String getComponentName() {
        return "physicalIBankStamp";
    }

    /**
     * Writes the component's values in a fixed order: INFO and OPER_TYPE first, then the signing,
     * ID, date, key and schedule values, and last the two label texts. Each attribute is named in
     * camelCase after its getter.
     */
    @Override
    protected void addAttributes(PhysicalIBankStampComponent component) throws IOException {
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

        // The two label texts are encoded attributes too. makeScheduledStamp appends further text to
        // them at fill time.
        writer.addEncodedAttribute("typeDocText", component.getTypeDocText());
        writer.addEncodedAttribute("statementDocText", component.getStatementDocText());
    }
}
