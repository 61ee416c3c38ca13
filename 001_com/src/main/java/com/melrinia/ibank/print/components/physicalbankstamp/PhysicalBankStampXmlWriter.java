package com.melrinia.ibank.print.components.physicalbankstamp;

import com.melrinia.ibank.print.components.AbstractComponentXmlWriter;

import java.io.IOException;

/**
 * Writes a bank stamp component to report XML as a `physicalBankStamp` element. It gives that
 * element eight encoded attributes, each named by a `PhysicalBankStampComponent` property constant
 * and holding the component's expression text.
 */
public class PhysicalBankStampXmlWriter extends AbstractComponentXmlWriter<PhysicalBankStampComponent> {

	public PhysicalBankStampXmlWriter(Class<PhysicalBankStampComponent> componentClass) {
		super(componentClass);
	}

	@Override
	protected String getComponentName() {
		return "physicalBankStamp";
	}

	@Override
	protected void addAttributes(PhysicalBankStampComponent component) throws IOException {
		// The attribute names come from the component's constants, so a reader must expect these
		// same names; the order here only sets the order of the attributes in the output.
		writer.addEncodedAttribute(PhysicalBankStampComponent.BANK_NAME_PROPERTY, component.getBankName());
		writer.addEncodedAttribute(PhysicalBankStampComponent.STAMP_STATUS_PROPERTY, component.getStampStatus());
		writer.addEncodedAttribute(PhysicalBankStampComponent.STAMPS_CUSTOM_STATUS_PROPERTY, component.getStampCustomStatus());
		writer.addEncodedAttribute(PhysicalBankStampComponent.OWNER_KEY_INF_PROPERTY, component.getOwnerKeyInf());
		writer.addEncodedAttribute(PhysicalBankStampComponent.STAMP_DATE_PROPERTY, component.getStampDate());
		writer.addEncodedAttribute(PhysicalBankStampComponent.BANK_BIC_PROPERTY, component.getBankBic());
		writer.addEncodedAttribute(PhysicalBankStampComponent.BANK_ACC_PROPERTY, component.getBankAcc());
		writer.addEncodedAttribute(PhysicalBankStampComponent.SIGN_TYPE_PROPERTY, component.getSignType());
	}
}
