/*
 * Singleton JasperReports scriptlet factory. On each call it creates a new CurrencyScriptlet,
 * returns it as the only scriptlet and also stores it in the report parameter values under
 * GLOBAL_SCRIPTLET.
 */
package com.melrinia.sinker.export.scriptlet;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactory;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactoryContext;

/**
 * Расширение фабрики скриптлетов
 */
public class GlobalScriptletFactory implements ScriptletFactory {

    private final static GlobalScriptletFactory INSTANCE = new GlobalScriptletFactory();

    private GlobalScriptletFactory() {}

    public static GlobalScriptletFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List getScriplets(ScriptletFactoryContext context) throws JRException {
        final List result = new ArrayList();

        final CurrencyScriptlet currencyScriptlet = new CurrencyScriptlet();
        result.add(currencyScriptlet);
        // Storing the same instance as a parameter lets report expressions reach it as
        // $P{GLOBAL_SCRIPTLET} as well as through the scriptlet list.
        context.getParameterValues().put("GLOBAL_SCRIPTLET", currencyScriptlet);

        return result;
    }
}
