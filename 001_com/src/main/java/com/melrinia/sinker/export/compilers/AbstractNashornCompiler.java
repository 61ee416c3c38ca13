/*
 * Acts as a JasperReports compiler that generates and compiles nothing. Expressions are left to
 * the "nashorn" script engine when the report is filled. loadEvaluator picks an evaluator by the
 * type of the compile data and passes it this compiler's single engine instance.
 * ScriptExpressionVisitor turns expression chunks into script text. Parameters, fields and
 * variables become calls on script variables whose names come from getParameterVar, getFieldVar
 * and getVariableVar. Errors collects ScriptException messages into one numbered report.
 */
package com.melrinia.sinker.export.compilers;

import net.sf.jasperreports.compilers.JavaScriptCompileData;
import java.io.File;
import java.io.Serializable;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpressionChunk;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRAbstractCompiler;
import net.sf.jasperreports.engine.design.JRCompilationSourceCode;
import net.sf.jasperreports.engine.design.JRCompilationUnit;
import net.sf.jasperreports.engine.design.JRSourceCompileTask;
import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.util.ExpressionChunkVisitor;
import net.sf.jasperreports.engine.util.JRStringUtil;

/**
 * Abstract report compiler whose expressions are evaluated by the
 * Nashorn script engine.
 */
public abstract class AbstractNashornCompiler extends JRAbstractCompiler {

    /**
     * Message ID constant used when compile data is of an unknown type.
     */
    private final static String EXCEPTION_MESSAGE_KEY_INVALID_COMPILE_DATA_TYPE = "compilers.invalid.data.type";

    /**
     * The engine is looked up once per compiler instance, and every evaluator this compiler
     * creates shares it. ScriptEngineManager returns null when no engine is registered under the
     * name.
     */
    ScriptEngine engine = (new ScriptEngineManager()).getEngineByName("nashorn");

    /**
     * Create a new instance of the compiler.
     *
     * @param jasperReportsContext JasperReport context to use during execution
     */
    AbstractNashornCompiler(JasperReportsContext jasperReportsContext) {
        super(jasperReportsContext, false);
    }

    /**
     * No source code is generated.
     * @param task the compilation task information
     * @return always null
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    protected JRCompilationSourceCode generateSourceCode(JRSourceCompileTask task)
            throws JRException {
        return null;
    }

    /**
     * Units are not compiled.
     *
     * @param units the units to compile
     * @param classpath the report generation classpath
     * @param tempDirFile a temporary folder for generated files
     * @throws net.sf.jasperreports.engine.JRException
     * @return always null
     */
    @Override
    protected String compileUnits(JRCompilationUnit[] units, String classpath, File tempDirFile)
            throws JRException {

        return null;
    }

    /**
     * Left empty, so any expression language passes this check.
     */
    @Override
    protected void checkLanguage(String language) throws JRException {
    }

    /**
     * Creates an evaluator.
     * @param compileData data for the compiled classes
     * @param reportUri the report URI
     * @return a new evaluator instance
     * @throws net.sf.jasperreports.engine.JRException
     */
    @Override
    protected JREvaluator loadEvaluator(Serializable compileData, String reportUri)
            throws JRException {
        // JavaScriptCompileData is tested first and gets a NashornEvaluator. NashornCompiledData
        // gets a NashornCompiledEvaluator.
        if (compileData instanceof JavaScriptCompileData) {
            JavaScriptCompileData compileDataCompiled = (JavaScriptCompileData) compileData;
            return new NashornEvaluator(engine, compileDataCompiled);
        } else if (compileData instanceof NashornCompiledData) {
            NashornCompiledData compiledData = (NashornCompiledData) compileData;
            return new NashornCompiledEvaluator(engine, compiledData);
        }
        // Any other compile data type fails, with its class name passed as the message argument.
        throw new JRException(
                EXCEPTION_MESSAGE_KEY_INVALID_COMPILE_DATA_TYPE,
                new Object[]{compileData.getClass().getName()}
        );
    }

    @Override
    protected String getSourceFileName(String unitName) {
        // For example, unit "MyReport" gets the source file name "MyReport.js".
        return unitName + ".js";
    }

    /**
     * The three creators differ only in the methods called on fields and variables. The estimated
     * visitor reads fields with getValue but variables with getEstimatedValue.
     */
    ScriptExpressionVisitor defaultExpressionCreator() {
        return new ScriptExpressionVisitor("getValue", "getValue");
    }

    ScriptExpressionVisitor oldExpressionCreator() {
        return new ScriptExpressionVisitor("getOldValue", "getOldValue");
    }

    ScriptExpressionVisitor estimatedExpressionCreator() {
        return new ScriptExpressionVisitor("getValue", "getEstimatedValue");
    }

    /**
     * The distinct prefixes keep a parameter, a field and a variable with the same report name
     * from clashing in the script.
     */
    static String getParameterVar(String parameterName) {
        return "param_" + JRStringUtil.getJavaIdentifier(parameterName);
    }

    static String getVariableVar(String variableName) {
        return "var_" + JRStringUtil.getJavaIdentifier(variableName);
    }

    static String getFieldVar(String fieldName) {
        return "field_" + JRStringUtil.getJavaIdentifier(fieldName);
    }

    /**
     * Static helper class for accumulating error messages.
     */
    public static class Errors {
        /**
         * Entries are appended in the order addError is called, and errorCount numbers them from
         * 1.
         */
        private final StringBuilder errors = new StringBuilder();
        private int errorCount;

        /**
         * Prevent external instanciation.
         */
        protected Errors() {
        }

        void addError(ScriptException e) {
            ++errorCount;
            errors.append(errorCount).append(". ");
            errors.append(e.getMessage());
            errors.append(" at column ");
            errors.append(e.getColumnNumber()).append("\n");
            errors.append(" at line ");
            errors.append(e.getLineNumber()).append("\n");
            errors.append("\n");
        }

        boolean hasErrors() {
            if (errorCount > 0) {
                return true;
            }
            return false;
        }

        /**
         * Returns null when nothing was added. Otherwise the entries follow a count header, such
         * as "2 error(s):".
         */
        String errorMessage() {
            String errorMessage = null;
            if (errorCount > 0) {
                errorMessage = errorCount + " error(s):\n" + errors;
            }
            return errorMessage;
        }
    }

    public static class ScriptExpressionVisitor implements ExpressionChunkVisitor {
        /**
         * Accumulates across all visit calls and is never reset, so one visitor builds the script
         * for one expression.
         */
        final StringBuilder script = new StringBuilder();
        private final String fieldMethod;
        private final String variableMethod;

        ScriptExpressionVisitor(String fieldMethod, String variableMethod) {
            this.fieldMethod = fieldMethod;
            this.variableMethod = variableMethod;
        }

        String getScript() {
            // An expression with no chunks becomes the script literal null.
            if (script.length() == 0) {
                return "null";
            }
            return script.toString();
        }

        public void visitTextChunk(JRExpressionChunk chunk) {
            script.append(chunk.getText());
        }

        public void visitParameterChunk(JRExpressionChunk chunk) {
            String varName = getParameterVar(chunk.getText());
            script.append(varName);
            // Parameters always use getValue, whichever creator built this visitor.
            script.append(".getValue()");
        }

        public void visitFieldChunk(JRExpressionChunk chunk) {
            String varName = getFieldVar(chunk.getText());
            script.append(varName).append('.').append(fieldMethod).append("()");
        }

        public void visitVariableChunk(JRExpressionChunk chunk) {
            String varName = getVariableVar(chunk.getText());
            script.append(varName).append('.').append(variableMethod).append("()");
        }

        @Override
        public void visitResourceChunk(JRExpressionChunk chunk) {
            String key = chunk.getText();
            // A resource key becomes a call such as _jreval.str('key'), so the script relies on a
            // variable named _jreval being defined when it runs. Escaping the key keeps a quote
            // inside it from ending the string literal.
            script.append("_jreval");
            script.append(".str('");
            script.append(JRStringUtil.escapeJavaScript(key));
            script.append("')");
        }
    }

}
