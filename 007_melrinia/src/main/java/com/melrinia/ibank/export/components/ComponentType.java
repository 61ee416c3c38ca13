/*
 * Registers each custom report component under its report XML name and builds its helpers when the
 * enum initializes: an XML writer, a compiler and a fill factory. The writer and compiler are
 * created by reflection through a public constructor that takes the component's Class. The fill
 * factory keeps both classes and creates fill components on demand. Constants given four arguments
 * fall back to ComponentCompilerImpl, while five-argument constants name their own compiler class.
 * Because the constructor runs during enum initialization, a failure in any helper constructor
 * stops the whole enum from loading, so no constant becomes usable.
 */
package com.melrinia.ibank.export.components;

import com.melrinia.ibank.export.components.acceptbankstamp.AcceptBankStampComponent;
import com.melrinia.ibank.export.components.acceptbankstamp.AcceptBankStampFillComponent;
import com.melrinia.ibank.export.components.acceptbankstamp.AcceptBankStampXmlWriter;
import com.melrinia.ibank.export.components.agreementtext.AgreementTextCompiler;
import com.melrinia.ibank.export.components.agreementtext.AgreementTextComponent;
import com.melrinia.ibank.export.components.agreementtext.AgreementTextFillComponent;
import com.melrinia.ibank.export.components.agreementtext.AgreementTextXmlWriter;
import com.melrinia.ibank.export.components.bifitcheckbox.MelriniaCheckboxCompiler;
import com.melrinia.ibank.export.components.bifitcheckbox.MelriniaCheckboxComponent;
import com.melrinia.ibank.export.components.bifitcheckbox.MelriniaCheckboxFillComponent;
import com.melrinia.ibank.export.components.bifitcheckbox.MelriniaCheckboxXmlWriter;
import com.melrinia.ibank.export.components.bifitunderlinetext.MelriniaUnderlineTextCompiler;
import com.melrinia.ibank.export.components.bifitunderlinetext.MelriniaUnderlineTextComponent;
import com.melrinia.ibank.export.components.bifitunderlinetext.MelriniaUnderlineTextComponentXmlWriter;
import com.melrinia.ibank.export.components.bifitunderlinetext.MelriniaUnderlineTextFillComponent;
import com.melrinia.ibank.export.components.corporatebankstamp.CorporateBankStampComponent;
import com.melrinia.ibank.export.components.corporatebankstamp.CorporateBankStampFillComponent;
import com.melrinia.ibank.export.components.corporatebankstamp.CorporateBankStampXmlWriter;
import com.melrinia.ibank.export.components.corporatecurrencybankstamp.CorporateCurrencyBankStampComponent;
import com.melrinia.ibank.export.components.corporatecurrencybankstamp.CorporateCurrencyBankStampFillComponent;
import com.melrinia.ibank.export.components.corporatecurrencybankstamp.CorporateCurrencyBankStampXmlWriter;
import com.melrinia.ibank.export.components.corporateibankstamp.CorporateIBankStampComponent;
import com.melrinia.ibank.export.components.corporateibankstamp.CorporateIBankStampFillComponent;
import com.melrinia.ibank.export.components.corporateibankstamp.CorporateIBankStampXmlWriter;
import com.melrinia.ibank.export.components.docs138ibankstamp.Docs138iBankStampComponent;
import com.melrinia.ibank.export.components.docs138ibankstamp.Docs138iBankStampFillComponent;
import com.melrinia.ibank.export.components.docs138ibankstamp.Docs138iBankStampXmlWriter;
import com.melrinia.ibank.export.components.magicrectangle.MagicRectangleCompiler;
import com.melrinia.ibank.export.components.magicrectangle.MagicRectangleComponent;
import com.melrinia.ibank.export.components.magicrectangle.MagicRectangleFillComponent;
import com.melrinia.ibank.export.components.magicrectangle.MagicRectangleXmlWriter;
import com.melrinia.ibank.export.components.physicalbankstamp.PhysicalBankStampComponent;
import com.melrinia.ibank.export.components.physicalbankstamp.PhysicalBankStampFillComponent;
import com.melrinia.ibank.export.components.physicalbankstamp.PhysicalBankStampXmlWriter;
import com.melrinia.ibank.export.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampComponent;
import com.melrinia.ibank.export.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampFillComponent;
import com.melrinia.ibank.export.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampXmlWriter;
import com.melrinia.ibank.export.components.physicalibankstamp.PhysicalIBankStampCompiler;
import com.melrinia.ibank.export.components.physicalibankstamp.PhysicalIBankStampComponent;
import com.melrinia.ibank.export.components.physicalibankstamp.PhysicalIBankStampFillComponent;
import com.melrinia.ibank.export.components.physicalibankstamp.PhysicalIBankStampXMLWriter;
import com.melrinia.ibank.export.components.physicalschedulednote.PhysicalScheduledNoteComponent;
import com.melrinia.ibank.export.components.physicalschedulednote.PhysicalScheduledNoteFillComponent;
import com.melrinia.ibank.export.components.physicalschedulednote.PhysicalScheduledNoteXmlWriter;

import java.lang.reflect.InvocationTargetException;

import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.ComponentXmlWriter;

/**
 * Thirteen constants. Five supply their own compiler class (underline text, agreement text,
 * physical iBank stamp, checkbox, magic rectangle), and the other eight use the default compiler.
 */
enum ComponentType {

    /**
     * The first string must match the name the paired XML writer reports, for example
     * "acceptBankStamp" here and in AcceptBankStampXmlWriter.getComponentName.
     */
    ACCEPT_BANK_STAMP(
            "acceptBankStamp", AcceptBankStampXmlWriter.class, AcceptBankStampFillComponent.class,
            AcceptBankStampComponent.class),

    UNDERLINE_TEXT(
            "melriniaUnderlineText", MelriniaUnderlineTextCompiler.class, MelriniaUnderlineTextComponentXmlWriter.class,
            MelriniaUnderlineTextFillComponent.class, MelriniaUnderlineTextComponent.class),

    CORPORATE_BANK_STAMP(
            "corporateBankStamp", CorporateBankStampXmlWriter.class,
            CorporateBankStampFillComponent.class, CorporateBankStampComponent.class),

    CORPORATE_CURRENCY_BANK_STAMP(
            "corporateCurrencyBankStamp", CorporateCurrencyBankStampXmlWriter.class,
            CorporateCurrencyBankStampFillComponent.class, CorporateCurrencyBankStampComponent.class),

    CORPORATE_IBANK_STAMP(
            "corporateIBankStamp", CorporateIBankStampXmlWriter.class, CorporateIBankStampFillComponent.class,
            CorporateIBankStampComponent.class),

    DOCS_138I_BANK_STAMP(
            "docs138iBankStamp", Docs138iBankStampXmlWriter.class, Docs138iBankStampFillComponent.class,
            Docs138iBankStampComponent.class),

    AGREEMENT_TEXT(
            "agreementText", AgreementTextCompiler.class, AgreementTextXmlWriter.class,
            AgreementTextFillComponent.class, AgreementTextComponent.class),

    PHYSICAL_BANK_STAMP(
            "physicalBankStamp", PhysicalBankStampXmlWriter.class, PhysicalBankStampFillComponent.class,
            PhysicalBankStampComponent.class),

    PHYSICAL_CURRENCY_BANK_STAMP(
            "physicalCurrencyBankStamp", PhysicalCurrencyBankStampXmlWriter.class,
            PhysicalCurrencyBankStampFillComponent.class, PhysicalCurrencyBankStampComponent.class),

    PHYSICAL_IBANK_STAMP(
            "physicalIBankStamp", PhysicalIBankStampCompiler.class, PhysicalIBankStampXMLWriter.class,
            PhysicalIBankStampFillComponent.class, PhysicalIBankStampComponent.class),

    PHYSICAL_SCHEDULED_NOTE(
            "physicalScheduledNote", PhysicalScheduledNoteXmlWriter.class, PhysicalScheduledNoteFillComponent.class,
            PhysicalScheduledNoteComponent.class),

    CHECKBOX(
            "melriniaCheckbox", MelriniaCheckboxCompiler.class, MelriniaCheckboxXmlWriter.class, MelriniaCheckboxFillComponent.class,
            MelriniaCheckboxComponent.class),

    MAGIC_RECTANGLE(
            "magicRectangle", MagicRectangleCompiler.class, MagicRectangleXmlWriter.class,
            MagicRectangleFillComponent.class, MagicRectangleComponent.class);


    /**
     * The name under which the component appears in report XML; it is set once and never
     * reassigned.
     */
    final String componentName;
    /**
     * Assigned inside the try block below, so it is not final; once construction succeeds it is
     * non-null.
     */
    ComponentCompilerImpl compiler;
    /**
     * Assigned alongside the compiler in the same try block, with the same guarantee.
     */
    ComponentXmlWriter xmlWriter;
    /**
     * Holds classes rather than a fill instance, because a new fill component is made for each use
     * of the component.
     */
    final ComponentFillFactory fillFactory;

    /**
     * Shorter form for components without a compiler of their own; it delegates with
     * ComponentCompilerImpl as the compiler class.
     */
    ComponentType(String name, Class xmlWriterClass, Class fillComponentClass, Class componentClass) {
        this(name, ComponentCompilerImpl.class, xmlWriterClass, fillComponentClass, componentClass);
    }

    ComponentType(String name, Class compilerClass, Class xmlWriterClass, Class fillComponentClass,
                  Class componentClass) {
        this.componentName = name;
        // Built before the try block and only stores the two classes, so a mismatch between them
        // shows up only when the factory is first used.
        fillFactory = new ReflectiveComponentFillFactory(fillComponentClass, componentClass);
        try {
            // componentClass.getClass() is Class.class, so this looks up a public constructor
            // taking one Class parameter and passes the component class itself, e.g. new
            // AcceptBankStampXmlWriter(AcceptBankStampComponent.class).
            xmlWriter = (ComponentXmlWriter)xmlWriterClass.getConstructor(componentClass.getClass()).
                    newInstance(componentClass);
            // Uses the same lookup as the writer, so every compiler class needs a public
            // single-Class constructor. The result must also be a ComponentCompilerImpl or the
            // cast throws ClassCastException.
            compiler = (ComponentCompilerImpl)compilerClass.getConstructor(componentClass.getClass()).
                    newInstance(componentClass);
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // The reflective exception's message is rethrown unchecked. Since this runs in an enum
            // constructor, the enum class fails to initialize.
            throw new RuntimeException(e.getMessage());
        }
    }
}
