/*
 * Teaches the Commons Digester how to turn each custom component element found under a
 * componentElement into a component object. configureDigester calls one method per component; each
 * adds an object-create rule and attribute-to-property rules at the element's path. The two text
 * components also add rules for nested expression, font and box elements. setRuleNamespaceURI is
 * digester state that applies to every rule added afterwards, so call order matters: methods that
 * set no namespace inherit whichever URI the previous method left.
 */
package com.melrinia.ibank.export.components;

import org.apache.commons.digester.Digester;
import com.melrinia.ibank.export.components.acceptbankstamp.AcceptBankStampComponent;
import com.melrinia.ibank.export.components.agreementtext.AgreementTextComponent;
import com.melrinia.ibank.export.components.bifitcheckbox.MelriniaCheckboxComponent;
import com.melrinia.ibank.export.components.bifitunderlinetext.MelriniaUnderlineTextComponent;
import com.melrinia.ibank.export.components.corporatebankstamp.CorporateBankStampComponent;
import com.melrinia.ibank.export.components.corporatecurrencybankstamp.CorporateCurrencyBankStampComponent;
import com.melrinia.ibank.export.components.corporateibankstamp.CorporateIBankStampComponent;
import com.melrinia.ibank.export.components.docs138ibankstamp.Docs138iBankStampComponent;
import com.melrinia.ibank.export.components.magicrectangle.MagicRectangleComponent;
import com.melrinia.ibank.export.components.physicalbankstamp.PhysicalBankStampComponent;
import com.melrinia.ibank.export.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampComponent;
import com.melrinia.ibank.export.components.physicalibankstamp.PhysicalIBankStampComponent;
import com.melrinia.ibank.export.components.physicalschedulednote.PhysicalScheduledNoteComponent;

import net.sf.jasperreports.components.sort.SortComponentSymbolFontFactory;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.component.XmlDigesterConfigurer;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRBoxFactory;
import net.sf.jasperreports.engine.xml.JRExpressionFactory;
import net.sf.jasperreports.engine.xml.XmlConstantPropertyRule;

public class MelriniaComponentsXmlDigesterConfigurer implements XmlDigesterConfigurer
{
	/**
	 * The leading wildcard matches a componentElement at any depth; each method appends its
	 * element name to form the match pattern.
	 */
	private static final String COMPONENT_ELEMENT = "*/componentElement/";
	
	/**
	 * Order is significant: addUnderlineTextRules and addAgreementTextRules end with the
	 * JasperReports namespace selected. addCorporateIBankStampRules and addPhysicalIBankStampRules
	 * set none, relying on the component namespace left by addCorporateCurrencyBankStampRules just
	 * before them.
	 */
	public void configureDigester(final Digester digester)
	{
		addAcceptBankStampRules(digester);
		addUnderlineTextRules(digester);
		addCorporateBankStampRules(digester);
		addCorporateCurrencyBankStampRules(digester);
		addCorporateIBankStampRules(digester);
		addPhysicalIBankStampRules(digester);
		addAgreementTextRules(digester);
		addPhysicBankStampRules(digester);
		addPhysicCurrencyBankStampRules(digester);
		addPhysicScheduleNoteStampRules(digester);
		addTickBoxRules(digester);
		addDocs138iBankStampRules(digester);
		addMagicRectangle(digester);
	}

	/**
	 * Sets no namespace itself, so its rules take whatever rule namespace the digester has when
	 * configureDigester begins; addSetProperties copies each XML attribute to the bean property of
	 * the same name on the created component.
	 */
	private void addAcceptBankStampRules(final Digester digester)
	{
		final String path = COMPONENT_ELEMENT + "acceptBankStamp";

		digester.addObjectCreate( path, AcceptBankStampComponent.class );
		digester.addSetProperties( path );
	}

	/**
	 * Its component rules, like those of addAcceptBankStampRules, are added before any namespace
	 * is selected in this class.
	 */
	private void addUnderlineTextRules(final Digester digester)
	{
		final String beanPath = "melriniaUnderlineText";
		final String path = COMPONENT_ELEMENT + beanPath;

		digester.addObjectCreate( path, MelriniaUnderlineTextComponent.class );

		// Listing these two attributes with no matching property names makes the set-properties
		// rule skip them, because their strings must become enum constants; the
		// XmlConstantPropertyRule calls below do that conversion, storing evaluationTime in the
		// evaluationTimeValue property.
		digester.addSetProperties(path,
			new String[]{ "evaluationTime", "verticalAlignment" },
			new String[]{} );

		digester.addRule(path,
			new XmlConstantPropertyRule( "verticalAlignment", VerticalAlignEnum.values() ) );
		digester.addRule(path,
			new XmlConstantPropertyRule( "evaluationTime", "evaluationTimeValue", EvaluationTimeEnum.values() ) );

		// nested elements are matched in the JasperReports namespace
		digester.setRuleNamespaceURI("http://jasperreports.sourceforge.net/jasperreports");

		final String textFieldPath = path + "/" + "textFieldExpression";
		digester.addFactoryCreate(textFieldPath, JRExpressionFactory.ObjectExpressionFactory.class.getName());
		digester.addSetNext(textFieldPath, "setTextFieldExpression", JRExpression.class.getName());
		// With zero parameters the call passes the element's body text to setText on the
		// expression just created.
		digester.addCallMethod(textFieldPath, "setText", 0);

		final String fontPath = path + "/" + "font";
		// Fonts come from the sort component's font factory and are handed to the parent component
		// through setFont; the same factory builds the nested label font below for setLabelFont.
		digester.addFactoryCreate(fontPath, SortComponentSymbolFontFactory.class.getName());
		digester.addSetNext(fontPath, "setFont", JRFont.class.getName());

		final String boxPath = path + "/" + "box";
		digester.addFactoryCreate(boxPath, (JRBoxFactory.class));

		final String labelFontPath = path + "/" + "labelFont" + "/" + "font";
		digester.addFactoryCreate(labelFontPath, SortComponentSymbolFontFactory.class.getName());
		digester.addSetNext(labelFontPath, "setLabelFont", JRFont.class.getName());
	}

	/**
	 * The reset is needed because addUnderlineTextRules left the JasperReports namespace selected;
	 * without it this element's rules would be registered in that namespace and would not match
	 * elements in the component namespace.
	 */
	private void addCorporateBankStampRules(final Digester digester)
	{
		// rules below are matched in the component namespace
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String path = COMPONENT_ELEMENT + "corporateBankStamp";

		digester.addObjectCreate( path, CorporateBankStampComponent.class );
		digester.addSetProperties( path );
	}

	private void addCorporateCurrencyBankStampRules(final Digester digester)
	{
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String path = COMPONENT_ELEMENT + "corporateCurrencyBankStamp";

		digester.addObjectCreate( path, CorporateCurrencyBankStampComponent.class );
		digester.addSetProperties( path );
	}
	/**
	 * Selects the component namespace itself, so it works wherever configureDigester calls it.
	 */
	private void addDocs138iBankStampRules(final Digester digester)
	{
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String path = COMPONENT_ELEMENT + "docs138iBankStamp";

		digester.addObjectCreate( path, Docs138iBankStampComponent.class );
		digester.addSetProperties( path );
	}

	/**
	 * Sets no namespace, so it relies on the component namespace selected by
	 * addCorporateCurrencyBankStampRules, which configureDigester calls right before it;
	 * addPhysicalIBankStampRules below depends on the same state.
	 */
	private void addCorporateIBankStampRules(final Digester digester)
	{
		final String path = COMPONENT_ELEMENT + "corporateIBankStamp";

		digester.addObjectCreate( path, CorporateIBankStampComponent.class );
		digester.addSetProperties( path );
	}

	private void addPhysicalIBankStampRules(final Digester digester)
	{
		final String path = COMPONENT_ELEMENT + "physicalIBankStamp";

		digester.addObjectCreate( path, PhysicalIBankStampComponent.class );
		digester.addSetProperties( path );
	}

	private void addAgreementTextRules(final Digester digester)
	{
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String beanPath = "agreementText";
		final String path = COMPONENT_ELEMENT + beanPath;

		digester.addObjectCreate( path, AgreementTextComponent.class );

		// Same layout as the underline text rules minus verticalAlignment and the label font: only
		// evaluationTime is kept out of plain property copying and converted to EvaluationTimeEnum
		// through evaluationTimeValue.
		digester.addSetProperties(path,
			new String[]{ "evaluationTime" },
			new String[]{} );

		digester.addRule(path,
			new XmlConstantPropertyRule( "evaluationTime", "evaluationTimeValue", EvaluationTimeEnum.values() ) );

		// nested elements are matched in the JasperReports namespace
		digester.setRuleNamespaceURI("http://jasperreports.sourceforge.net/jasperreports");

		final String textFieldPath = path + "/" + "textFieldExpression";
		digester.addFactoryCreate(textFieldPath, JRExpressionFactory.ObjectExpressionFactory.class.getName());
		digester.addSetNext(textFieldPath, "setTextFieldExpression", JRExpression.class.getName());
		digester.addCallMethod(textFieldPath, "setText", 0);

		final String fontPath = path + "/" + "font";
		digester.addFactoryCreate(fontPath, SortComponentSymbolFontFactory.class.getName());
		digester.addSetNext(fontPath, "setFont", JRFont.class.getName());

		final String boxPath = path + "/" + "box";
		digester.addFactoryCreate(boxPath, (JRBoxFactory.class));
	}

	/**
	 * Restores the component namespace that addAgreementTextRules, called just before, left
	 * switched to the JasperReports one.
	 */
	private void addPhysicBankStampRules(final Digester digester)
	{
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String path = COMPONENT_ELEMENT + "physicalBankStamp";

		digester.addObjectCreate( path, PhysicalBankStampComponent.class );
		digester.addSetProperties( path );
	}
	private void addPhysicCurrencyBankStampRules(final Digester digester)
	{
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String path = COMPONENT_ELEMENT + "physicalCurrencyBankStamp";

		digester.addObjectCreate( path, PhysicalCurrencyBankStampComponent.class );
		digester.addSetProperties( path );
	}

	private void addPhysicScheduleNoteStampRules(final Digester digester)
	{
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

        final String path = COMPONENT_ELEMENT + "physicalScheduledNote";

        digester.addObjectCreate( path, PhysicalScheduledNoteComponent.class );
        digester.addSetProperties( path );
    }

	private void addTickBoxRules(final Digester digester)
	{
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

        final String path = COMPONENT_ELEMENT + "melriniaCheckbox";

        digester.addObjectCreate( path, MelriniaCheckboxComponent.class );
        digester.addSetProperties( path );

    }


	/**
	 * As the last call in configureDigester, it leaves the component namespace selected on the
	 * digester when configuration finishes.
	 */
	private void addMagicRectangle(final Digester digester)
	{
		digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");

		final String path = COMPONENT_ELEMENT + "magicRectangle";

		digester.addObjectCreate( path, MagicRectangleComponent.class );
		digester.addSetProperties( path );

	}

}
