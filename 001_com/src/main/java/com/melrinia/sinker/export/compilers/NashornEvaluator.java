/*
 * Evaluates report expressions at fill time by running the JavaScript texts stored in the compile
 * data on a script engine. customizedInit must run first: it builds the scope that exposes this
 * evaluator and the report's parameters, fields and variables to the engine. The three evaluate
 * methods only look up the default, estimated or old text for an id and pass it to that scope.
 */
package com.melrinia.sinker.export.compilers;

import net.sf.jasperreports.compilers.JavaScriptCompileData;
import net.sf.jasperreports.compilers.JavaScriptExpressions;
import java.util.Map;

import javax.script.ScriptEngine;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.fill.JRFillField;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.fill.JRFillVariable;
import net.sf.jasperreports.engine.fill.JasperReportsContextAware;

public class NashornEvaluator extends JREvaluator implements JasperReportsContextAware {

    private ScriptEngine engine;
    private final JavaScriptCompileData compileData;
    private NashornEvaluatorScope evaluatorScope;

    NashornEvaluator(ScriptEngine engine, JavaScriptCompileData compileData) {
        this.engine = engine;
        this.compileData = compileData;
    }

    /**
     * The context is ignored; nothing here depends on it.
     */
    @Override
    public void setJasperReportsContext(JasperReportsContext jasperReportsContext) {
    }

    @Override
    protected void customizedInit(Map<String, JRFillParameter> parametersMap, Map<String, JRFillField> fieldsMap, Map<String, JRFillVariable> variablesMap) {
        // A new scope is made on each init, and it rebinds the evaluator and all values into the
        // same engine.
        evaluatorScope = new NashornEvaluatorScope(engine, this);
        evaluatorScope.init(parametersMap, fieldsMap, variablesMap);
    }

    @Override
    protected Object evaluate(int expressionId) throws Throwable {
        return evaluateExpression(JavaScriptExpressions.getDefaultExpression(compileData, expressionId));
    }

    @Override
    protected Object evaluateEstimated(int expressionId) throws Throwable {
        String expressionText = JavaScriptExpressions.getEstimatedExpression(compileData, expressionId);
        return evaluateExpression(expressionText);
    }

    @Override
    protected Object evaluateOld(int expressionId) throws Throwable {
        String expressionText = JavaScriptExpressions.getOldExpression(compileData, expressionId);
        return evaluateExpression(expressionText);
    }


    /**
     * Throws a NullPointerException if called before customizedInit has set the scope.
     */
    private Object evaluateExpression(String expressionText) {
        return this.evaluatorScope.evaluateExpression(expressionText);
    }
}
