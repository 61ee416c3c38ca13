/*
 * Registers Commons Digester rules so that each custom element inside a `componentElement` of a
 * report template creates its component object and copies its XML attributes onto bean properties.
 * Two text components, `melriniaUnderlineText` and `agreementText`, also get rules for child
 * elements: an expression becomes a `JRExpression`, a font a `JRFont`, and a box fills the
 * component's line box. `setRuleNamespaceURI` changes the namespace for every rule added after it.
 * The add methods therefore share that digester state, and the order of calls in
 * `configureDigester` decides which namespace each rule belongs to.
 */
package com.melrinia.ibank.print.components;

import org.apache.commons.digester.Digester;

import com.melrinia.ibank.print.components.acceptbankstamp.AcceptBankStampComponent;
import com.melrinia.ibank.print.components.agreementtext.AgreementTextComponent;
import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxComponent;
import com.melrinia.ibank.print.components.bifitunderlinetext.MelriniaUnderlineTextComponent;
import com.melrinia.ibank.print.components.corporatebankstamp.CorporateBankStampComponent;
import com.melrinia.ibank.print.components.corporatecurrencybankstamp.CorporateCurrencyBankStampComponent;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampComponent;
import com.melrinia.ibank.print.components.currencymonitoringbankstamp.CurrencyMonitoringBankStampComponent;
import com.melrinia.ibank.print.components.magicrectangle.MagicRectangleComponent;
import com.melrinia.ibank.print.components.physicalbankstamp.PhysicalBankStampComponent;
import com.melrinia.ibank.print.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampComponent;
import com.melrinia.ibank.print.components.physicalibankstamp.PhysicalIBankStampComponent;
import com.melrinia.ibank.print.components.physicalschedulednote.PhysicalScheduledNoteComponent;
import com.melrinia.ibank.print.components.qrcode.QrCodeComponent;

import net.sf.jasperreports.components.sort.SortComponentSymbolFontFactory;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.component.XmlDigesterConfigurer;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.JREnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;
import net.sf.jasperreports.engine.xml.JRBoxFactory;
import net.sf.jasperreports.engine.xml.JRExpressionFactory;
import net.sf.jasperreports.engine.xml.XmlConstantPropertyRule;

/**
 * Класс для добавления и конфигурации XML правил(rules) для классов компонентов,
 * которые используются в шаблоне отчета.
 * <p/>
 * Правила позволяют:
 * <ul>
 * <li>Создавать экземпляр класса компонента</li>
 * <li>Устанавливать свойства экземпляра</li>
 * <li>Вызывать методы</li>
 * </ul>
 * Перед добавлением правил устанавливается namespace, к которому они относятся.
 */
public class MelriniaComponentsXmlDigesterConfigurer implements XmlDigesterConfigurer {

    //Префикс шаблона пути к элементам компонентов внутри componentElement
    private static final String COMPONENT_ELEMENT = "*/" + "componentElement" + "/";

    /**
     * Вызываем всю конфигурацию
     */
    @Override
    public void configureDigester(Digester digester) {
        // Runs under whatever rule namespace is current when `configureDigester` is called,
        // because it sets none itself. It must therefore stay first, before
        // `addUnderlineTextRules` switches to the JasperReports namespace.
        addAcceptBankStampRules(digester);
        // Leaves the rule namespace set to JasperReports, so the next method must set the custom
        // namespace again before adding rules.
        addUnderlineTextRules(digester);
        addCorporateBankStampRules(digester);
        addCorporateCurrencyBankStampRules(digester);
        // Together with the next call, relies on the custom namespace set by
        // `addCorporateCurrencyBankStampRules`. Moving either call after `addAgreementTextRules`
        // would register its rules under the JasperReports namespace.
        addCorporateIBankStampRules(digester);
        addPhysicalIBankStampRules(digester);
        // Also leaves the namespace set to JasperReports. `addPhysicBankStampRules` resets it.
        addAgreementTextRules(digester);
        addPhysicBankStampRules(digester);
        addPhysicCurrencyBankStampRules(digester);
        addPhysicScheduleNoteStampRules(digester);
        addTickBoxRules(digester);
        addCurrencyMonitoringBankStampRules(digester);
        addMagicRectangle(digester);
        addQrCode(digester);
    }

    /**
     * `addSetProperties` with only a pattern maps every attribute to the bean property of the same
     * name on the newly created component.
     */
    private void addAcceptBankStampRules(Digester digester) {
        String matchPattern = COMPONENT_ELEMENT + "acceptBankStamp";
        digester.addObjectCreate(matchPattern,
                AcceptBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Добавляем XML-правила для текстового компонента melriniaUnderlineText
     */
    private void addUnderlineTextRules(Digester digester) {
        //Полный путь элемента компонента в дереве
        String matchPattern = COMPONENT_ELEMENT + "melriniaUnderlineText";

        // Pushes a new `MelriniaUnderlineTextComponent` onto the digester stack when the element
        // opens. The child-element rules below act on it and pop it again when the element closes.
        digester.addObjectCreate(matchPattern, MelriniaUnderlineTextComponent.class);

        // Lists `evaluationTime` and `verticalAlignment` as attributes with no property names, so
        // plain copying skips them. Their string values could not be set directly on enum-typed
        // properties.
        digester.addSetProperties(
                matchPattern,
                new String[]{
                        "evaluationTime",
                        "verticalAlignment",
                },
                new String[0]
        );

        // Converts the `verticalAlignment` text into a `VerticalAlignEnum` constant and sets the
        // property of the same name.
        digester.addRule(
                matchPattern,
                new XmlConstantPropertyRule(
                        "verticalAlignment",
                        VerticalAlignEnum.values()
                )
        );

        // Converts the `evaluationTime` text into an `EvaluationTimeEnum` value but sets the
        // `evaluationTimeValue` property, because attribute and property names differ here.
        digester.addRule(
                matchPattern,
                new XmlConstantPropertyRule(
                        "evaluationTime",
                        "evaluationTimeValue",
                        EvaluationTimeEnum.values()
                )
        );

        // Правила ниже относятся к namespace JasperReports
        digester.setRuleNamespaceURI("http://jasperreports.sourceforge.net/jasperreports");

        // Child elements matched from here down are expected in the JasperReports namespace, not
        // the custom one.
        String textFieldExpressionPattern = matchPattern
                + "/"
                + "textFieldExpression";

        // Creates an expression object when the `textFieldExpression` element opens. The rules
        // below then attach it to the component and fill in its body text.
        digester.addFactoryCreate(textFieldExpressionPattern,
                JRExpressionFactory.ObjectExpressionFactory.class.getName());
        // When the expression element closes, the component beneath it on the stack receives the
        // expression through `setTextFieldExpression`.
        digester.addSetNext(textFieldExpressionPattern,
                "setTextFieldExpression",
                JRExpression.class.getName());
        digester.addCallMethod(textFieldExpressionPattern,
                "setText",
                0 /*В метод передается текст тела элемента*/);

        // Builds a `JRFont` from the `font` element's attributes.
        digester.addFactoryCreate(
                matchPattern
                        + "/"
                        + "font",
                SortComponentSymbolFontFactory.class.getName()
        );

        /* Созданный выше шрифт устанавливается в компонент через setFont */
        digester.addSetNext(
                matchPattern
                        + "/"
                        + "font",
                "setFont",
                JRFont.class.getName()
        );

        // No `setNext` rule follows: `JRBoxFactory` fills the line box taken from the enclosing
        // component on the stack, so nothing needs to be attached afterwards.
        digester.addFactoryCreate(
                matchPattern
                        + "/"
                        + "box",
                JRBoxFactory.class
        );
        // Matches only a `font` nested inside `labelFont`, which keeps it apart from the direct
        // `font` child handled above.
        digester.addFactoryCreate(
                matchPattern
                        + "/"
                        + "labelFont"
                        + "/"
                        + "font",
                SortComponentSymbolFontFactory.class.getName()
        );
        // Passes this second font to `setLabelFont`, so the label and the text can use different
        // fonts.
        digester.addSetNext(
                matchPattern
                        + "/"
                        + "labelFont"
                        + "/"
                        + "font",
                "setLabelFont",
                JRFont.class.getName()
        );


    }


    /**
     * Добавляем XML-правила для банковской печати corporateBankStamp
     */
    private void addCorporateBankStampRules(Digester digester) {
        // Restores the custom namespace that `addUnderlineTextRules` replaced with the
        // JasperReports one. Without this, the stamp element would not match.
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "corporateBankStamp";
        digester.addObjectCreate(matchPattern, CorporateBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Добавляем XML-правило для ВАЛЮТНОЙ банковской печати corporateCurrencyBankStamp
     */
    private void addCorporateCurrencyBankStampRules(Digester digester) {
        // Sets the namespace that the two following methods in `configureDigester` also rely on.
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "corporateCurrencyBankStamp";
        digester.addObjectCreate(matchPattern, CorporateCurrencyBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Добавляем XML-правило для банковской печати валютного контроля currencyMonitoringBankStamp
     */
    private void addCurrencyMonitoringBankStampRules(Digester digester) {
        // Called last but one, after `addTickBoxRules` has already set the same namespace, so
        // resetting it here only protects against reordering.
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "currencyMonitoringBankStamp";
        digester.addObjectCreate(matchPattern, CurrencyMonitoringBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Добавляем XML-правило для банковской печати в Интернет-Банке corporateIBankStamp
     */
    private void addCorporateIBankStampRules(Digester digester) {
        // Has no namespace call of its own and inherits the custom namespace from
        // `addCorporateCurrencyBankStampRules`.
        String matchPattern = COMPONENT_ELEMENT + "corporateIBankStamp";
        digester.addObjectCreate(matchPattern, CorporateIBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Добавляем XML-правило для банковской печати physicalIBankStamp
     */
    private void addPhysicalIBankStampRules(Digester digester) {
        // Also has no namespace call, so its element is matched only because of the calling order
        // in `configureDigester`.
        String matchPattern = COMPONENT_ELEMENT + "physicalIBankStamp";
        digester.addObjectCreate(matchPattern, PhysicalIBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Same layout as the melriniaUnderlineText rules, except there is no verticalAlignment attribute
     * and no labelFont element.
     */
    private void addAgreementTextRules(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "agreementText";
        digester.addObjectCreate(matchPattern, AgreementTextComponent.class);
        // Only `evaluationTime` is left out of plain copying here, because this component has no
        // `verticalAlignment` attribute rule.
        digester.addSetProperties(
                matchPattern,
                new String[]{
                        "evaluationTime",},
                new String[0]
        );

        // Sets the converted value through the `evaluationTimeValue` property, just as the
        // underline text rules do.
        digester.addRule(matchPattern,
                new XmlConstantPropertyRule(
                        "evaluationTime",
                        "evaluationTimeValue",
                        EvaluationTimeEnum.values()
                )
        );


        // Switches the namespace for the child rules and leaves it set when the method returns.
        digester.setRuleNamespaceURI("http://jasperreports.sourceforge.net/jasperreports");
        String textFieldExpressionPattern = matchPattern + "/" + "textFieldExpression";

        // Expression children are built and attached exactly as for `melriniaUnderlineText`,
        // including the body text passed to `setText`.
        digester.addFactoryCreate(textFieldExpressionPattern,
                JRExpressionFactory.ObjectExpressionFactory.class.getName());
        digester.addSetNext(textFieldExpressionPattern,
                "setTextFieldExpression",
                JRExpression.class.getName());
        digester.addCallMethod(textFieldExpressionPattern,
                "setText",
                0 /*В метод передается текст тела элемента*/);

        // Only a direct `font` child is handled. A `labelFont` element gets no rules under this
        // pattern.
        digester.addFactoryCreate(
                matchPattern
                        + "/"
                        + "font",
                SortComponentSymbolFontFactory.class.getName()
        );
        digester.addSetNext(
                matchPattern
                        + "/"
                        + "font",
                "setFont",
                JRFont.class.getName()
        );

        // The box is filled on the component itself, so `AgreementTextComponent` must offer the
        // line box that `JRBoxFactory` reads.
        digester.addFactoryCreate(
                matchPattern
                        + "/"
                        + "box",
                JRBoxFactory.class
        );
    }

    /**
     * Resets the custom namespace left by `addAgreementTextRules`, then adds plain create-and-copy
     * rules for `physicalBankStamp`.
     */
    private void addPhysicBankStampRules(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "physicalBankStamp";
        digester.addObjectCreate(matchPattern, PhysicalBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Plain create-and-copy rules: every attribute of `physicalCurrencyBankStamp` goes to the
     * property with the same name.
     */
    private void addPhysicCurrencyBankStampRules(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "physicalCurrencyBankStamp";
        digester.addObjectCreate(matchPattern, PhysicalCurrencyBankStampComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Same plain pattern for `physicalScheduledNote`, and it sets its own namespace, so its
     * position in the call order does not matter.
     */
    private void addPhysicScheduleNoteStampRules(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "physicalScheduledNote";
        digester.addObjectCreate(matchPattern, PhysicalScheduledNoteComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Matches the `melriniaCheckbox` element, the same name the registry factory uses as this
     * component's manager key.
     */
    private void addTickBoxRules(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "melriniaCheckbox";
        digester.addObjectCreate(matchPattern, MelriniaCheckboxComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Creates a `MagicRectangleComponent` and copies all of its attributes. No child-element rules
     * are registered for it.
     */
    private void addMagicRectangle(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "magicRectangle";
        digester.addObjectCreate(matchPattern, MagicRectangleComponent.class);
        digester.addSetProperties(matchPattern);
    }

    /**
     * Final method. It leaves the rule namespace set to the custom one when `configureDigester`
     * returns.
     */
    private void addQrCode(Digester digester) {
        digester.setRuleNamespaceURI("http://www.melrinia.com/jasperreports");
        String matchPattern = COMPONENT_ELEMENT + "qrCode";
        digester.addObjectCreate(matchPattern, QrCodeComponent.class);
        digester.addSetProperties(matchPattern);
    }
}
