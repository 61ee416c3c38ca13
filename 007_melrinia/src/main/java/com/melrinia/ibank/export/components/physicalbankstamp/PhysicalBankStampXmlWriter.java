/*
 * Serializes the stamp's design properties into report XML as a physicalBankStamp element. It
 * writes each of the eight expression texts as an encoded attribute named by the component's
 * property-name constants, so a reader of the same names restores the settings. The Component
 * overload casts and delegates to the typed overload.
 */
package com.melrinia.ibank.export.components.physicalbankstamp;

import com.melrinia.ibank.export.components.AbstractComponentXmlWriter;

import java.io.IOException;

import net.sf.jasperreports.engine.component.Component;

/**
 * Записывает атрибуты штампа в XML отчета.
 */
public class PhysicalBankStampXmlWriter extends AbstractComponentXmlWriter {

    public PhysicalBankStampXmlWriter(Class componentClass) {
        super(componentClass);
    }

    @Override
    protected String getComponentName() {
        return "physicalBankStamp";
    }

    protected void addAttributes(PhysicalBankStampComponent component) throws IOException {
        writer.addEncodedAttribute(PhysicalBankStampComponent.BANK_NAME_PROPERTY, component.getBankName());
        writer.addEncodedAttribute(PhysicalBankStampComponent.STAMP_STATUS_PROPERTY, component.getStampStatus());
        writer.addEncodedAttribute(PhysicalBankStampComponent.STAMPS_CUSTOM_STATUS_PROPERTY, component.getStampCustomStatus());
        writer.addEncodedAttribute(PhysicalBankStampComponent.OWNER_KEY_INF_PROPERTY, component.getOwnerKeyInf());
        writer.addEncodedAttribute(PhysicalBankStampComponent.STAMP_DATE_PROPERTY, component.getStampDate());
        writer.addEncodedAttribute(PhysicalBankStampComponent.BANK_BIC_PROPERTY, component.getBankBic());
        writer.addEncodedAttribute(PhysicalBankStampComponent.BANK_ACC_PROPERTY, component.getBankAcc());
        writer.addEncodedAttribute(PhysicalBankStampComponent.SIGN_TYPE_PROPERTY, component.getSignType());
    }

    @Override
    protected void addAttributes(Component component) throws IOException {
        // The cast limits this writer to PhysicalBankStampComponent instances; any other component
        // type throws ClassCastException here.
        addAttributes((PhysicalBankStampComponent) component);
    }
}
