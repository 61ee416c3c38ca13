/*
 * Builds a single JasperReports components bundle once, at class load, and exposes it through an
 * extension registry. One XML parser serves the whole bundle, set up with the component namespace,
 * schema locations and the digester configurer. Each ComponentType constant supplies its own
 * compiler, XML writer and fill factory to a DefaultComponentManager keyed by its component name.
 * createRegistry ignores its arguments and returns the same registry on every call.
 */
package com.melrinia.ibank.export.components;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.component.ComponentsBundle;
import net.sf.jasperreports.engine.component.DefaultComponentManager;
import net.sf.jasperreports.engine.component.DefaultComponentXmlParser;
import net.sf.jasperreports.engine.component.DefaultComponentsBundle;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

/**
 * Registers the custom report components in a single components bundle.
 */
public class MelriniaComponentsExtensionsRegistryFactory implements ExtensionsRegistryFactory
{
	private static final ExtensionsRegistry REGISTRY;

	static
	{
		Map componentManagers = new HashMap();

		final DefaultComponentsBundle bundle = new DefaultComponentsBundle();

		final DefaultComponentXmlParser xmlParser = new DefaultComponentXmlParser();
		// This namespace URI matches the rule namespace URI the digester configurer selects for
		// the component rules.
		xmlParser.setNamespace("http://www.melrinia.com/jasperreports");
		xmlParser.setPublicSchemaLocation("http://www.melrinia.com/jasperreports/components.xsd");
		xmlParser.setInternalSchemaResource("com/melrinia/ibank/export/components/components.xsd");
		xmlParser.setDigesterConfigurer(new MelriniaComponentsXmlDigesterConfigurer());
		// для каждой компоненты будет работать один парсер ну и хорошо...
		bundle.setXmlParser(xmlParser);

		final ComponentType[] componentTypes = ComponentType.values();
		for ( final ComponentType componentType : componentTypes )
		{
			DefaultComponentManager componentManager = new DefaultComponentManager();
			componentManager.setComponentCompiler(componentType.compiler);
			componentManager.setComponentXmlWriter(componentType.xmlWriter);
			componentManager.setComponentFillFactory(componentType.fillFactory);

			// Managers are keyed by component name in a HashMap, so two constants with the same
			// name would leave only the later one's manager.
			componentManagers.put(componentType.componentName, componentManager);
		}

		bundle.setComponentManagers(componentManagers);

		REGISTRY = new SingletonExtensionRegistry(ComponentsBundle.class, bundle);
	}

	@Override
	public ExtensionsRegistry createRegistry(final String registryId, final JRPropertiesMap properties)
	{
		return REGISTRY;
	}
}
