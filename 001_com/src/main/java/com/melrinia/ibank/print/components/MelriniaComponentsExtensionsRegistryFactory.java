/*
 * Builds one JasperReports components bundle, once, and returns it as an extension registry. Each
 * `MelriniaComponents` entry uses reflection to create its XML writer and compiler and builds a
 * fill factory from its classes. `createBundle` wraps each entry in a `DefaultComponentManager`
 * keyed by the component's element name. It also sets up the XML parser with the custom namespace,
 * the schema locations and `MelriniaComponentsXmlDigesterConfigurer`, which turns template
 * elements into component objects. The bundle is built during static initialization, so any
 * reflective failure in an enum entry shows up when this class is first loaded.
 */
package com.melrinia.ibank.print.components;

import com.melrinia.ibank.print.components.acceptbankstamp.AcceptBankStampComponent;
import com.melrinia.ibank.print.components.acceptbankstamp.AcceptBankStampFillComponent;
import com.melrinia.ibank.print.components.acceptbankstamp.AcceptBankStampXmlWriter;
import com.melrinia.ibank.print.components.agreementtext.AgreementTextCompiler;
import com.melrinia.ibank.print.components.agreementtext.AgreementTextComponent;
import com.melrinia.ibank.print.components.agreementtext.AgreementTextFillComponent;
import com.melrinia.ibank.print.components.agreementtext.AgreementTextXmlWriter;
import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxCompiler;
import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxComponent;
import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxFillComponent;
import com.melrinia.ibank.print.components.bifitcheckbox.MelriniaCheckboxXmlWriter;
import com.melrinia.ibank.print.components.bifitunderlinetext.MelriniaUnderlineTextCompiler;
import com.melrinia.ibank.print.components.bifitunderlinetext.MelriniaUnderlineTextComponent;
import com.melrinia.ibank.print.components.bifitunderlinetext.MelriniaUnderlineTextComponentXmlWriter;
import com.melrinia.ibank.print.components.bifitunderlinetext.MelriniaUnderlineTextFillComponent;
import com.melrinia.ibank.print.components.corporatebankstamp.CorporateBankStampComponent;
import com.melrinia.ibank.print.components.corporatebankstamp.CorporateBankStampFillComponent;
import com.melrinia.ibank.print.components.corporatebankstamp.CorporateBankStampXmlWriter;
import com.melrinia.ibank.print.components.corporatecurrencybankstamp.CorporateCurrencyBankStampComponent;
import com.melrinia.ibank.print.components.corporatecurrencybankstamp.CorporateCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.corporatecurrencybankstamp.CorporateCurrencyBankStampXmlWriter;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampComponent;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampFillComponent;
import com.melrinia.ibank.print.components.corporateibankstamp.CorporateIBankStampXmlWriter;
import com.melrinia.ibank.print.components.currencymonitoringbankstamp.CurrencyMonitoringBankStampComponent;
import com.melrinia.ibank.print.components.currencymonitoringbankstamp.CurrencyMonitoringBankStampFillComponent;
import com.melrinia.ibank.print.components.currencymonitoringbankstamp.CurrencyMonitoringBankStampXmlWriter;
import com.melrinia.ibank.print.components.magicrectangle.MagicRectangleCompiler;
import com.melrinia.ibank.print.components.magicrectangle.MagicRectangleComponent;
import com.melrinia.ibank.print.components.magicrectangle.MagicRectangleFillComponent;
import com.melrinia.ibank.print.components.magicrectangle.MagicRectangleXmlWriter;
import com.melrinia.ibank.print.components.physicalbankstamp.PhysicalBankStampComponent;
import com.melrinia.ibank.print.components.physicalbankstamp.PhysicalBankStampFillComponent;
import com.melrinia.ibank.print.components.physicalbankstamp.PhysicalBankStampXmlWriter;
import com.melrinia.ibank.print.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampComponent;
import com.melrinia.ibank.print.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampFillComponent;
import com.melrinia.ibank.print.components.physicalcurrencybankstamp.PhysicalCurrencyBankStampXmlWriter;
import com.melrinia.ibank.print.components.physicalibankstamp.PhysicalIBankStampCompiler;
import com.melrinia.ibank.print.components.physicalibankstamp.PhysicalIBankStampComponent;
import com.melrinia.ibank.print.components.physicalibankstamp.PhysicalIBankStampFillComponent;
import com.melrinia.ibank.print.components.physicalibankstamp.PhysicalIBankStampXMLWriter;
import com.melrinia.ibank.print.components.physicalschedulednote.PhysicalScheduledNoteComponent;
import com.melrinia.ibank.print.components.physicalschedulednote.PhysicalScheduledNoteFillComponent;
import com.melrinia.ibank.print.components.physicalschedulednote.PhysicalScheduledNoteXmlWriter;
import com.melrinia.ibank.print.components.qrcode.QrCodeCompiler;
import com.melrinia.ibank.print.components.qrcode.QrCodeComponent;
import com.melrinia.ibank.print.components.qrcode.QrCodeFillComponent;
import com.melrinia.ibank.print.components.qrcode.QrCodeXmlWriter;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.component.ComponentFillFactory;
import net.sf.jasperreports.engine.component.ComponentManager;
import net.sf.jasperreports.engine.component.ComponentXmlWriter;
import net.sf.jasperreports.engine.component.ComponentsBundle;
import net.sf.jasperreports.engine.component.DefaultComponentManager;
import net.sf.jasperreports.engine.component.DefaultComponentXmlParser;
import net.sf.jasperreports.engine.component.DefaultComponentsBundle;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

/**
 * Фабрика регистров для компонентов. В фабрике создаётся бандл
 * компонентов {@link DefaultComponentsBundle} с XML-парсером и
 * заполняется коллекция менеджеров компонентов.
 */
public class MelriniaComponentsExtensionsRegistryFactory implements ExtensionsRegistryFactory {

    /**
     * Built once, when the class is initialized. `createBundle()` runs at that point and forces
     * `MelriniaComponents` to initialize, so a `RuntimeException` thrown from an enum constructor
     * escapes as a class-initialization error and leaves this factory unusable.
     */
    private static final ExtensionsRegistry
            REGISTRY = new SingletonExtensionRegistry(ComponentsBundle.class, createBundle());

    /**
     * Ignores both the registry id and the properties map and returns the same shared instance on
     * every call, so every caller gets the same bundle and managers.
     */
    @Override
    public ExtensionsRegistry createRegistry(String s, JRPropertiesMap jrPropertiesMap) {
        // No new registry or bundle is built here; repeated calls stay cheap and return an
        // identical object.
        return REGISTRY;
    }

    /**
     * Enum, содержащий в себе имя компонента и классы, используемые во время его
     * компиляции, записи в XML и заполнения
     */
    enum MelriniaComponents {
        /**
         * Entries without a compiler class use the four-argument constructor and get
         * ComponentCompilerImpl. The name string must equal the element name matched in
         * MelriniaComponentsXmlDigesterConfigurer, or parsed components will have no manager.
         */
        ACCEPT_BANK_STAMP(
                "acceptBankStamp",
                AcceptBankStampXmlWriter.class,
                AcceptBankStampFillComponent.class,
                AcceptBankStampComponent.class
        ),
        /**
         * Uses its own compiler class, which must still be assignable to `ComponentCompilerImpl`,
         * because the five-argument constructor casts the new instance to that type.
         */
        UNDERLINE_TEXT(
                "melriniaUnderlineText",
                MelriniaUnderlineTextCompiler.class,
                MelriniaUnderlineTextComponentXmlWriter.class,
                MelriniaUnderlineTextFillComponent.class,
                MelriniaUnderlineTextComponent.class
        ),
        /**
         * Gets `ComponentCompilerImpl` through the four-argument constructor. Compiling a report
         * element then reflectively calls a
         * `CorporateBankStampComponent(CorporateBankStampComponent, JRBaseObjectFactory)`
         * constructor.
         */
        CORPORATE_BANK_STAMP(
                "corporateBankStamp",
                CorporateBankStampXmlWriter.class,
                CorporateBankStampFillComponent.class,
                CorporateBankStampComponent.class
        ),
        CORPORATE_CURRENCY_BANK_STAMP(
                "corporateCurrencyBankStamp",
                CorporateCurrencyBankStampXmlWriter.class,
                CorporateCurrencyBankStampFillComponent.class,
                CorporateCurrencyBankStampComponent.class
        ),
        CORPORATE_IBANK_STAMP(
                "corporateIBankStamp",
                CorporateIBankStampXmlWriter.class,
                CorporateIBankStampFillComponent.class,
                CorporateIBankStampComponent.class
        ),
        CURM_BANK_STAMP(
                "currencyMonitoringBankStamp",
                CurrencyMonitoringBankStampXmlWriter.class,
                CurrencyMonitoringBankStampFillComponent.class,
                CurrencyMonitoringBankStampComponent.class
        ),
        /**
         * Its digester rules also read `textFieldExpression`, `font` and `box` children, and its
         * compiler gathers the expressions found in the component.
         */
        AGREEMENT_TEXT(
                "agreementText",
                AgreementTextCompiler.class,
                AgreementTextXmlWriter.class,
                AgreementTextFillComponent.class,
                AgreementTextComponent.class
        ),
        PHYSICAL_BANK_STAMP(
                "physicalBankStamp",
                PhysicalBankStampXmlWriter.class,
                PhysicalBankStampFillComponent.class,
                PhysicalBankStampComponent.class
        ),
        PHYSICAL_CURRENCY_BANK_STAMP(
                "physicalCurrencyBankStamp",
                PhysicalCurrencyBankStampXmlWriter.class,
                PhysicalCurrencyBankStampFillComponent.class,
                PhysicalCurrencyBankStampComponent.class
        ),
        /**
         * Its writer class name is spelled with upper-case `XML`. Only the `Class` object passed
         * here matters, because the constructor looks it up by class, not by name.
         */
        PHYSICAL_IBANK_STAMP(
                "physicalIBankStamp",
                PhysicalIBankStampCompiler.class,
                PhysicalIBankStampXMLWriter.class,
                PhysicalIBankStampFillComponent.class,
                PhysicalIBankStampComponent.class
        ),
        PHYSICAL_SCHEDULED_NOTE(
                "physicalScheduledNote",
                PhysicalScheduledNoteXmlWriter.class,
                PhysicalScheduledNoteFillComponent.class,
                PhysicalScheduledNoteComponent.class
        ),
        /**
         * The digester method for this element is named addTickBoxRules, but the element name is
         * melriniaCheckbox in both places.
         */
        CHECKBOX(
                "melriniaCheckbox",
                MelriniaCheckboxCompiler.class,
                MelriniaCheckboxXmlWriter.class,
                MelriniaCheckboxFillComponent.class,
                MelriniaCheckboxComponent.class

        ),
        MAGIC_RECTANGLE(
                "magicRectangle",
                MagicRectangleCompiler.class,
                MagicRectangleXmlWriter.class,
                MagicRectangleFillComponent.class,
                MagicRectangleComponent.class
        ),
        /**
         * Last constant, so it is also the last manager put into the map in `createBundle`.
         * Declaration order only matters if two entries share a name.
         */
        QR_CODE(
                "qrCode",
                QrCodeCompiler.class,
                QrCodeXmlWriter.class,
                QrCodeFillComponent.class,
                QrCodeComponent.class
        );

        /**
         * Key under which this entry's manager is stored in the bundle. The parser looks up a
         * parsed element's manager by this key.
         */
        private final String componentName;

        /**
         * Holds an instance of `compilerClazz`, typed as the base `ComponentCompilerImpl` because
         * every compiler class passed in is cast to it.
         */
        private ComponentCompilerImpl compiler;

        /**
         * Writer created reflectively from `xmlWriteClazz` with the component class as its only
         * constructor argument.
         */
        private ComponentXmlWriter xmlWriter;

        /**
         * Built directly from the fill-component and component classes, with no reflection in this
         * constructor, so it cannot raise the reflective exceptions caught below.
         */
        private final ComponentFillFactory fillFactory;

        /* Конструктор для компонентов без собственного компилятора:
         * в качестве компилятора используется ComponentCompilerImpl */
        MelriniaComponents(String componentName,
                        Class xmlWriteClazz,
                        Class fillComponentClazz,
                        Class componentClazz) {
            // Delegates with `ComponentCompilerImpl.class` as the compiler class. For
            // `ACCEPT_BANK_STAMP` this produces `new
            // ComponentCompilerImpl(AcceptBankStampComponent.class)`.
            this(componentName,
                    ComponentCompilerImpl.class,
                    xmlWriteClazz,
                    fillComponentClazz,
                    componentClazz);
        }

        MelriniaComponents(String componentName,
                        Class compilerClazz,
                        Class xmlWriteClazz,
                        Class fillComponentClazz,
                        Class componentClazz) {
            this.componentName = componentName;
            // Assigned before the try block, so the fill factory is set up even for entries whose
            // later reflective steps fail.
            this.fillFactory = new ComponentFillFactoryImpl<>(fillComponentClazz, componentClazz);
            try {

                // `componentClazz.getClass()` is always `Class.class`, so this looks for a public
                // constructor with one `Class` parameter and passes the component class as the
                // argument. A writer that lacks such a public constructor causes
                // `NoSuchMethodException`.
                this.xmlWriter = (ComponentXmlWriter) xmlWriteClazz.getConstructor(
                        componentClazz.getClass()
                ).newInstance(componentClazz);

                // Found the same way: `ComponentCompilerImpl(Class<T>)` erases to `(Class)`, so it
                // matches. If the created object is not a `ComponentCompilerImpl`, the cast throws
                // `ClassCastException`, which the catch below does not handle.
                this.compiler = (ComponentCompilerImpl) compilerClazz.getConstructor(
                        componentClazz.getClass()
                ).newInstance(componentClazz);

            } catch (InstantiationException
                    | IllegalAccessException
                    | InvocationTargetException
                    | NoSuchMethodException e) {
                // Rethrows the reflective failure as an unchecked exception built from its
                // message, so it can be thrown from an enum constructor during class
                // initialization.
                throw new RuntimeException(e.getMessage());
            }

        }
    }

    /**
     * Создание бандла для компонентов {@link DefaultComponentsBundle}
     *
     * @return бандл с менеджерами компонентов
     */
    private static ComponentsBundle createBundle() {
        // Map from element name to manager, filled in the loop below and handed to the bundle once
        // at the end.
        Map<String, ComponentManager> extensions = new HashMap<>();

        DefaultComponentsBundle bundle = new DefaultComponentsBundle();
        // One parser is shared by all the components in this bundle. The namespace and schema
        // settings below apply to every custom element.
        DefaultComponentXmlParser xmlParser = new DefaultComponentXmlParser();
        // Must match the namespace under which MelriniaComponentsXmlDigesterConfigurer registers the
        // rules, or those elements will not be matched.
        xmlParser.setNamespace("http://www.melrinia.com/jasperreports");
        // Schema URI that report templates refer to publicly. Schema files are read from the
        // classpath resource on the next line.
        xmlParser.setPublicSchemaLocation("http://www.melrinia.com/jasperreports/components.xsd");
        // Classpath path of the XSD that the parser validates against, so it must be packaged at
        // exactly this location.
        xmlParser.setInternalSchemaResource("com/melrinia/ibank/print/components/components.xsd");

        // Plugs in the rules that create component objects from elements. Each element name those
        // rules match must also be a `componentName` below.
        xmlParser.setDigesterConfigurer(new MelriniaComponentsXmlDigesterConfigurer());
        bundle.setXmlParser(xmlParser);

        // Iterates the constants in declaration order, building a separate
        // `DefaultComponentManager` for each one.
        for (MelriniaComponents component : MelriniaComponents.values()) {
            DefaultComponentManager manager = new DefaultComponentManager();
            manager.setComponentCompiler(component.compiler);
            manager.setComponentXmlWriter(component.xmlWriter);
            manager.setComponentFillFactory(component.fillFactory);
            // `HashMap.put` replaces an existing key, so an entry sharing a name with an earlier
            // one would silently take its place.
            extensions.put(component.componentName, manager);
        }
        // Called after the loop so that the bundle receives the fully filled map.
        bundle.setComponentManagers(extensions);
        return bundle;
    }
}
