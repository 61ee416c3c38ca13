/*
 * Writes the bank stamp component into report XML as an element named corporateBankStamp, carrying
 * its twelve expression texts as encoded attributes.
 */
package com.melrinia.ibank.export.components.corporatebankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

public class CorporateBankStampXmlWriter extends AbstractComponentXmlWriter {

    public CorporateBankStampXmlWriter(final Class cls) {
        super(cls);
    }

    @Override
    protected String getComponentName() {
        return "corporateBankStamp";
    }

    /**
     * The attribute names are literal strings equal to the component's *_PROPERTY constants, and
     * they are written in the order listed here.
     */
    protected void addAttributes(CorporateBankStampComponent component) throws IOException {
        this.writer.addEncodedAttribute("bankName", component.getBankName());
        this.writer.addEncodedAttribute("ownerKeyInf", component.getOwnerKeyInf());
        this.writer.addEncodedAttribute("stampDate", component.getStampDate());
        this.writer.addEncodedAttribute("bankBic", component.getBankBic());
        this.writer.addEncodedAttribute("bankAcc", component.getBankAcc());
        this.writer.addEncodedAttribute("operType", component.getOperType());
        this.writer.addEncodedAttribute("stampStatus", component.getStampStatus());
        this.writer.addEncodedAttribute("stampCustomStatus", component.getStampCustomStatus());
        this.writer.addEncodedAttribute("key0", component.getKey0());
        this.writer.addEncodedAttribute("key1", component.getKey1());
        this.writer.addEncodedAttribute("key2", component.getKey2());
        this.writer.addEncodedAttribute("checkSignsRes", component.getCheckSignsRes());
    }

    /**
     * Entry point called by the base writer; the cast throws ClassCastException if it receives any
     * other component type.
     */
    @Override
    protected void addAttributes(Component component) throws IOException {
        this.addAttributes((CorporateBankStampComponent)component);
    }
}
