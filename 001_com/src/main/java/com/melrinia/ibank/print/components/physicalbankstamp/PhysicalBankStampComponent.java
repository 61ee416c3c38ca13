/*
 * Describes a bank stamp report component as eight expression texts, one per stamp field. The
 * default constructor fills each text from `ComponentsUtils.makeBankDataExpression` with an
 * upper-case key and then calls `collectExpressions`, which turns each text into a
 * `JRDesignExpression` in `fieldExpressions` under that same key. The fill component evaluates
 * that map and reads the values back by the same keys, so the key strings here and there must
 * match. Each setter stores the new text and fires a property change named by one of the public
 * constants.
 */
package com.melrinia.ibank.print.components.physicalbankstamp;

import com.melrinia.ibank.print.components.AbstractComponent;
import com.melrinia.ibank.print.components.ComponentsUtils;

import java.io.Serializable;
import java.util.Map;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.base.JRBaseObjectFactory;
import net.sf.jasperreports.engine.design.JRDesignExpression;

public class PhysicalBankStampComponent extends AbstractComponent implements Serializable {

	/**
	 * The constants name the property change events and, in the XML writer, the attribute names,
	 * so changing one changes the written attribute.
	 */
	public static final String BANK_NAME_PROPERTY = "bankName";
	public static final String OWNER_KEY_INF_PROPERTY = "ownerKeyInf";
	public static final String BANK_BIC_PROPERTY = "bankBic";
	public static final String BANK_ACC_PROPERTY = "bankAcc";
	public static final String STAMP_DATE_PROPERTY = "stampDate";
	public static final String STAMP_STATUS_PROPERTY = "stampStatus";
	public static final String STAMPS_CUSTOM_STATUS_PROPERTY = "stampCustomStatus";
	public static final String SIGN_TYPE_PROPERTY = "signType";

	private String bankName;
	private String stampStatus;
	private String stampCustomStatus;
	private String ownerKeyInf;
	private String stampDate;
	private String bankBic;
	private String bankAcc;
	private String signType;

	/**
	 * `collectExpressions` must run after all eight setters, because it reads the fields to build
	 * the expressions.
	 */
	public PhysicalBankStampComponent() {
		setBankName(ComponentsUtils.makeBankDataExpression("BANK_NAME"));
		setStampStatus(ComponentsUtils.makeBankDataExpression("STAMP_STATUS"));
		setStampCustomStatus(ComponentsUtils.makeBankDataExpression("STAMP_CUSTOM_STATUS"));
		setOwnerKeyInf(ComponentsUtils.makeBankDataExpression("OWNER_KEY_INF"));
		setStampDate(ComponentsUtils.makeBankDataExpression("STAMP_DATE"));
		setBankBic(ComponentsUtils.makeBankDataExpression("BANK_BIC"));
		setBankAcc(ComponentsUtils.makeBankDataExpression("BANK_ACC"));
		setSignType(ComponentsUtils.makeBankDataExpression("SIGN_TYPE"));
		collectExpressions();
	}

	/**
	 * Copies a design component through a JasperReports object factory. It copies the eight texts,
	 * firing a change event for each one. It does not call `collectExpressions`; instead it passes
	 * each existing expression in `fieldExpressions` through `factory.getExpression` under the
	 * same key.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public PhysicalBankStampComponent(PhysicalBankStampComponent component, JRBaseObjectFactory factory) {
		setBankName(component.getBankName());
		setStampStatus(component.getStampStatus());
		setStampCustomStatus(component.getStampCustomStatus());
		setOwnerKeyInf(component.getOwnerKeyInf());
		setStampDate(component.getStampDate());
		setBankBic(component.getBankBic());
		setBankAcc(component.getBankAcc());
		setSignType(component.getSignType());

		// The raw `Map` types let entries of unknown generic type be copied without casts on each
		// key; this is why the warnings are suppressed.
		for (Map.Entry entry : component.getFieldExpressions().entrySet()) {
			((Map) fieldExpressions).put(entry.getKey(),
					factory.getExpression((JRExpression) entry.getValue()));
		}
	}

	public String getBankName() {
		return bankName;
	}

	/**
	 * The setters do not refresh `fieldExpressions`, so a text changed after construction reaches
	 * the report only if `collectExpressions` runs again.
	 */
	public void setBankName(String bankName) {
		String old = this.bankName;
		this.bankName = bankName;
		getEventSupport().firePropertyChange(BANK_NAME_PROPERTY, old, this.bankName);
	}

	public String getStampStatus() {
		return stampStatus;
	}

	public void setStampStatus(String stampStatus) {
		String old = this.stampStatus;
		this.stampStatus = stampStatus;
		getEventSupport().firePropertyChange(STAMP_STATUS_PROPERTY, old, this.stampStatus);
	}

	public String getStampCustomStatus() {
		return stampCustomStatus;
	}

	/**
	 * This setter has package access, unlike the other setters, so only code in this package can
	 * change the custom status text.
	 */
	void setStampCustomStatus(String stampCustomStatus) {
		String old = this.stampCustomStatus;
		this.stampCustomStatus = stampCustomStatus;
		getEventSupport().firePropertyChange(STAMPS_CUSTOM_STATUS_PROPERTY, old, this.stampCustomStatus);
	}

	public String getOwnerKeyInf() {
		return ownerKeyInf;
	}

	public void setOwnerKeyInf(String ownerKeyInf) {
		String old = this.ownerKeyInf;
		this.ownerKeyInf = ownerKeyInf;
		getEventSupport().firePropertyChange(OWNER_KEY_INF_PROPERTY, old, this.ownerKeyInf);
	}

	public String getStampDate() {
		return stampDate;
	}

	public void setStampDate(String stampDate) {
		String old = this.stampDate;
		this.stampDate = stampDate;
		getEventSupport().firePropertyChange(STAMP_DATE_PROPERTY, old, this.stampDate);
	}

	public String getBankBic() {
		return bankBic;
	}

	public void setBankBic(String bankBic) {
		final String old = this.bankBic;
		this.bankBic = bankBic;
		getEventSupport().firePropertyChange(BANK_BIC_PROPERTY, old, this.bankBic);
	}

	public String getBankAcc() {
		return bankAcc;
	}

	public void setBankAcc(String bankAcc) {
		final String old = this.bankAcc;
		this.bankAcc = bankAcc;
		getEventSupport().firePropertyChange(BANK_ACC_PROPERTY, old, this.bankAcc);
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		String old = this.signType;
		this.signType = signType;
		getEventSupport().firePropertyChange(SIGN_TYPE_PROPERTY, old, this.signType);
	}

	/**
	 * Puts one expression per field under a fixed key. A later call replaces the earlier entries
	 * rather than adding duplicates. The keys must match the literals that
	 * `PhysicalBankStampFillComponent.makeStampElements` reads from its evaluated values.
	 */
	@Override
	public void collectExpressions() {
		fieldExpressions.put("BANK_NAME", new JRDesignExpression(bankName));
		fieldExpressions.put("STAMP_STATUS", new JRDesignExpression(stampStatus));
		fieldExpressions.put("STAMP_CUSTOM_STATUS", new JRDesignExpression(stampCustomStatus));
		fieldExpressions.put("OWNER_KEY_INF", new JRDesignExpression(ownerKeyInf));
		fieldExpressions.put("STAMP_DATE", new JRDesignExpression(stampDate));
		fieldExpressions.put("BANK_BIC", new JRDesignExpression(bankBic));
		fieldExpressions.put("BANK_ACC", new JRDesignExpression(bankAcc));
		fieldExpressions.put("SIGN_TYPE", new JRDesignExpression(signType));
	}
}
