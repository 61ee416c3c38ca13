/*
 * Gives JasperReports an extensions registry whose single ScriptletFactory extension is the shared
 * GlobalScriptletsFactory, so reports can receive the global scriptlet without declaring it.
 */
package com.melrinia.ibank.print.scriptlet;

import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactory;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

public class GlobalScriptletsExtensionsRegistryFactory implements ExtensionsRegistryFactory {

    @Override
    public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
        // Both registryId and properties are ignored; each call builds a new registry around the
        // same factory instance.
        return new SingletonExtensionRegistry(
                    ScriptletFactory.class,
                    GlobalScriptletsFactory.getInstance()
                );
    }
}
