/*
 * Builds one new GlobalScriptlet per getScriplets call, returns it to JasperReports and puts the
 * same object into the parameter values under GLOBAL_SCRIPTLET. The factory holds no state.
 */
package com.melrinia.ibank.print.scriptlet;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRAbstractScriptlet;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactory;
import net.sf.jasperreports.engine.scriptlets.ScriptletFactoryContext;

public class GlobalScriptletsFactory implements ScriptletFactory {

    private static final GlobalScriptletsFactory INSTANCE = new GlobalScriptletsFactory();

    /**
     * The private constructor makes getInstance the only way to obtain the factory.
     */
    private GlobalScriptletsFactory() {}

    public static GlobalScriptletsFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public List<JRAbstractScriptlet> getScriplets(ScriptletFactoryContext context) throws JRException {
        List<JRAbstractScriptlet> scriptlets = new ArrayList<>();
        // A fresh instance per call keeps formatter settings, which formatRate changes, from
        // carrying over between calls.
        GlobalScriptlet globalScriptlet = new GlobalScriptlet();
        scriptlets.add(globalScriptlet);
        // Добавляем скриптлет по имени "GLOBAL_SCRIPTLET" в параметры JasperReports
        // Это позволяет обращаться к GLOBAL_SCRIPTLET в шаблонах отчетов.
        context.getParameterValues().put(GlobalScriptlet.GLOBAL_SCRIPTLET_PARAMETER_NAME, globalScriptlet);
        return scriptlets;
    }
}
