/*
 * Evaluates expressions from NashornCompiledData. Each expression id maps to three packed indexes:
 * default, estimated and old. An index is split into a script index and an expression id. The id
 * is stored in the scope variable _jreid, and then the selected script runs in a
 * NashornEvaluatorScope. customizedInit creates that scope, so it must run before any evaluate
 * call.
 */
package com.melrinia.sinker.export.compilers;

import java.util.Map;

import javax.script.ScriptEngine;

import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.fill.JRFillField;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.fill.JRFillVariable;
import net.sf.jasperreports.engine.fill.JasperReportsContextAware;

public class NashornCompiledEvaluator extends JREvaluator implements JasperReportsContextAware {

    /**
     * Name of a NashornEvaluator's scope variable holding the current expression
     * id.
     *
     * @see NashornEvaluatorScope
     */
    static final String EXPRESSION_ID_VAR = "_jreid";

    private final NashornCompiledData compiledData;
    private NashornEvaluatorScope evaluatorScope;
    /**
     * This is the engine owned by the compiler that created this evaluator.
     */
    private ScriptEngine engine;

    NashornCompiledEvaluator(ScriptEngine engine,
                             NashornCompiledData compiledData) {
        this.engine = engine;
        this.compiledData = compiledData;
    }

    /**
     * The context is not used.
     */
    @Override
    public void setJasperReportsContext(JasperReportsContext jasperReportsContext) {
    }

    @Override
    protected void customizedInit(Map<String, JRFillParameter> parametersMap,
                                  Map<String, JRFillField> fieldsMap, Map<String, JRFillVariable> variablesMap) {
        // Each init builds a fresh scope bound to this evaluator and to the current parameter,
        // field and variable maps.
        evaluatorScope = new NashornEvaluatorScope(engine, this);
        evaluatorScope.init(parametersMap, fieldsMap, variablesMap);
    }

    @Override
    protected Object evaluate(int id) throws Throwable {
        // evaluate, evaluateEstimated and evaluateOld differ only in which of the three packed
        // indexes they pass on.
        return evaluateExpression(getExpression(id).getDefaultExpressionIndex());
    }

    @Override
    protected Object evaluateEstimated(int id) throws Throwable {
        return evaluateExpression(getExpression(id).getEstimatedExpressionIndex());
    }

    @Override
    protected Object evaluateOld(int id) throws Throwable {
        return evaluateExpression(getExpression(id).getOldExpressionIndex());
    }

    private NashornCompiledData.ExpressionIndexes getExpression(int id) {
        return compiledData.getExpression(id);
    }

    private Object evaluateExpression(int expressionIndex) {
        // One packed int decodes through the static helpers into both the script to run and the id
        // to expose to it.
        int scriptIndex = NashornCompiledData.scriptIndex(expressionIndex);
        String script = compiledData.getCompileSources().getScripts().get(scriptIndex);

        int expressionId = NashornCompiledData.expressionId(expressionIndex);
        // Set before evaluating so that the script sees the right expression id when it runs.
        evaluatorScope.setScopeVariable(EXPRESSION_ID_VAR, expressionId);

        return evaluatorScope.evaluateExpression(script);
    }
}
