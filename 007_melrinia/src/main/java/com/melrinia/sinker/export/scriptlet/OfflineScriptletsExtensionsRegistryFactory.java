/*
 * JasperReports extensions registry factory that offers the shared GlobalScriptletFactory as the
 * ScriptletFactory extension, which brings in the currency scriptlet.
 */
package com.melrinia.sinker.export.scriptlet;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactory;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

/**
 * Реализация фабрики для библиотечных скриптлетов.
 */
public class OfflineScriptletsExtensionsRegistryFactory implements ExtensionsRegistryFactory {
    @Override
    public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
        // registryId and properties are ignored; each call wraps the same singleton factory in a
        // new registry.
        return new SingletonExtensionRegistry(ScriptletFactory.class, GlobalScriptletFactory.getInstance());
    }
}
