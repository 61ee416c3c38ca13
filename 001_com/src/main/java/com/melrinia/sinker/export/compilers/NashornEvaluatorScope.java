/*
 * Prepares a script engine to evaluate report expressions and runs them. The constructor binds the
 * evaluator in engine scope under _jreval. init then runs the bundled javaMappings.js helper
 * script and binds each parameter, variable and field object under the names given by
 * NashornCompiler's naming helpers, so stored expression texts must use those names to reach them.
 * evaluateExpression runs a text against this shared engine state, and setScopeVariable adds or
 * replaces one engine-scope value.
 */
package com.melrinia.sinker.export.compilers;

import com.melrinia.sinker.export.ExportUtils;

import java.io.InputStream;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.fill.JRFillField;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.fill.JRFillVariable;

public class NashornEvaluatorScope {
    static final String EVALUATOR_VAR = "_jreval";
    private ScriptEngine engine;

    NashornEvaluatorScope(ScriptEngine engine, JREvaluator evaluator) {
        this.engine = engine;
        // Existing engine-scope bindings are kept and extended; a new set is created only when the
        // engine has none.
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        if (bindings == null) {
            bindings = engine.createBindings();
        }
        bindings.put(EVALUATOR_VAR, evaluator);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    public void init(Map<String, JRFillParameter> parametersMap, Map<String, JRFillField> fieldsMap, Map<String, JRFillVariable> variablesMap) {
        try {
            // A relative resource name resolves against this class's package, so the script must
            // be packaged alongside this class.
            InputStream scriptResource = getClass().getResourceAsStream("javaMappings.js");
            Throwable closeSuppression = null;
            try {
                if (scriptResource == null) {
                    throw new IllegalStateException("Не найден скрипт javaMappings.js");
                }
                byte[] resourceBytes = ExportUtils.toByteArray(scriptResource);
                // The script bytes are decoded as windows-1251, so the file must be saved in that
                // encoding for any non-ASCII text to read correctly.
                String scriptCode = new String(resourceBytes, "Cp1251");
                this.engine.eval(scriptCode);
            } catch (Throwable closeFailure) {
                closeSuppression = closeFailure;
                throw closeFailure;
            } finally {
                if (scriptResource != null) {
                    if (closeSuppression != null) {
                        try {
                            scriptResource.close();
                        } catch (Throwable closeErr2) {
                            closeSuppression.addSuppressed(closeErr2);
                        }
                    } else {
                        scriptResource.close();
                    }
                }
            }
            Bindings engineScope = engine.getBindings(ScriptContext.ENGINE_SCOPE);
            for (Map.Entry<String, JRFillParameter> entry : parametersMap.entrySet()) {
                String key = entry.getKey();
                JRFillParameter value = entry.getValue();
                engineScope.put(NashornCompiler.getParameterVar(key), value);
            }
            for (Map.Entry<String, JRFillVariable> entry : variablesMap.entrySet()) {
                String key = entry.getKey();
                JRFillVariable value = entry.getValue();
                engineScope.put(NashornCompiler.getVariableVar(key), value);
            }
            // Fields may be absent and are then skipped, while the parameter and variable maps
            // must not be null.
            if (fieldsMap != null) {
                for (Map.Entry<String, JRFillField> entry : fieldsMap.entrySet()) {
                    String key = entry.getKey();
                    JRFillField value = entry.getValue();
                    engineScope.put(NashornCompiler.getFieldVar(key), value);
                }
            }
            this.engine.setBindings(engineScope, ScriptContext.ENGINE_SCOPE);
        } catch (Exception ex) {
            throw new RuntimeException("Ошибка при инициализации окружения компилятора: " + ex.getMessage(), ex);
        }
    }

    Object evaluateExpression(String expressionText) {
        try {
            // Returns whatever the engine yields for the text; script errors become unchecked
            // exceptions.
            return engine.eval(expressionText);
        } catch (ScriptException e) {
            throw new RuntimeException(e);
        }
    }

    void setScopeVariable(String varName, Object value) {
        Bindings bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        bindings.put(varName, value);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }
}
