/*
 * Compiles report expressions like NashornCompiler, but strips Java casts from each text and packs
 * a unit's texts into a few shared switch scripts instead of storing them one by one. Each default
 * text is cleaned and checked with the engine's compile step. While the shared Errors object is
 * empty, its old and estimated texts are built in one pass and cleaned too. All three texts go
 * through CompileSources, which returns an index per text, and those indices are stored under the
 * expression's id. After the last expression, the open script is closed and the sources are
 * attached to the unit's data.
 */
package com.melrinia.sinker.export.compilers;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.Compilable;
import javax.script.ScriptException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRCompilationUnit;
import net.sf.jasperreports.engine.util.CompositeExpressionChunkVisitor;
import net.sf.jasperreports.engine.util.JRExpressionUtil;

public class NashornExpressionCompiler extends AbstractNashornCompiler {

    /**
     * A script holds at most this many cases.
     */
    private static final int EXPRESSIONS_PER_SCRIPT = 32;
    /**
     * Character limit for a script before a new one is started; a single case longer than this
     * still gets a script of its own.
     */
    private static final int SCRIPT_MAX_SIZE = 2048;
    private static final Map<String, String> replaceMap = NashornExpressionCompiler.init();

    public NashornExpressionCompiler(JasperReportsContext jrContext) {
        super(jrContext);
    }

    @Override
    protected String compileUnits(JRCompilationUnit[] units, String classpath, File tempDirFile) throws JRException {
        Errors errors = new Errors();
        for (JRCompilationUnit unit : units) {

            CompileSources compileSources = new CompileSources();

            NashornCompiledData unitData = new NashornCompiledData();

            for (JRExpression expression : unit.getCompileTask().getExpressions()) {
                int expressionId = unit.getCompileTask().getExpressionId(expression);

                ScriptExpressionVisitor defaultExpressionCreator = this.defaultExpressionCreator();
                JRExpressionUtil.visitChunks(expression, defaultExpressionCreator);

                String defaultScriptExpression = defaultExpressionCreator.getScript();
                // Casts are removed before the syntax check, so the check sees the same text that
                // is stored.
                defaultScriptExpression = transformJavaToJs(defaultScriptExpression);

                try {
                    ((Compilable) engine).compile(defaultScriptExpression);
                } catch (ScriptException e) {
                    errors.addError(e);
                }

                if (!errors.hasErrors()) {
                    // нативное выражение с преобразованием java в js

                    ScriptExpressionVisitor oldExpressionCreator = this.oldExpressionCreator();
                    ScriptExpressionVisitor newExpressionCreator = this.estimatedExpressionCreator();
                    JRExpressionUtil.visitChunks(expression, new CompositeExpressionChunkVisitor(oldExpressionCreator, newExpressionCreator));


                    // Indices are passed in the order default, old, estimated, and a repeated text
                    // yields the index it already has.
                    unitData.addExpression(expressionId,
                            compileSources.addExpression(defaultScriptExpression),
                            compileSources.addExpression(transformJavaToJs(oldExpressionCreator.getScript())),
                            compileSources.addExpression(transformJavaToJs(newExpressionCreator.getScript())));

                }
            }

            if (!errors.hasErrors()) {
                compileSources.closeCurrentScript();

                unitData.setCompileSources(compileSources);
                unit.setCompileData(unitData);
            }
        }

        return errors.errorMessage();
    }


    /**
     * @param script java script expression
     * @return ecmascript expression
     */
    private String transformJavaToJs(String script) {
        // Each key is a regular expression applied with replaceAll to the whole text, in the map's
        // iteration order; for example "(java.util.Date)d" becomes "d".
        String replace = script;
        for (String key : replaceMap.keySet()) {
            replace = replace.replaceAll(key, replaceMap.get(key));
        }

        return replace;
    }

    private static Map<String, String> init() {
        // Most entries delete a Java cast together with its parentheses; the last two shorten
        // fully qualified names to simple ones.
        Map<String, String> result = new HashMap<>();
        result.put("\\(String\\)", "");
        result.put("\\(java.lang.String\\)", "");
        result.put("\\(java.util.Date\\)", "");
        result.put("\\(JRMapCollectionDataSource\\)", "");
        result.put("\\(net.sf.jasperreports.engine.data.JRMapCollectionDataSource\\)", "");
        result.put("\\(java.util.List\\)", "");
        result.put("\\(Boolean\\)", "");
        result.put("\\(java.lang.Boolean\\)", "");
        result.put("\\(Date\\)", "");
        result.put("\\(Number\\)", "");
        result.put("\\(Integer\\)", "");
        result.put("\\(java.lang.Integer\\)", "");
        result.put("\\(BigDecimal\\)", "");
        result.put("\\(Collection\\)", "");
        result.put("\\(Collection<Map<String,\\?>>\\)", "");
        result.put("\\(java.util.Collection\\)", "");
        result.put("\\(List\\)", "");
        result.put("\\(Map\\)", "");
        result.put("java.lang.Integer", "Integer");
        result.put("net.sf.jasperreports.engine.data.JRMapCollectionDataSource", "JRMapCollectionDataSource");
        return result;
    }



    /**
     * Собирает выражения в switch-скрипты по _jreid, ограничивая число выражений и размер каждого скрипта.
     */
    static class CompileSources implements java.io.Serializable {
        /**
         * Maps an expression text to its index, so identical texts share one case and one index.
         */
        private final Map<String, Integer> expressionIndexes = new HashMap<>();
        private final List<String> scriptSources = new LinkedList<>();

        private int currentScriptIndex;
        private int currentExpressionId;
        private StringBuilder currentScriptSource = initScriptSource();

        private StringBuilder initScriptSource() {
            StringBuilder scriptSource = new StringBuilder(SCRIPT_MAX_SIZE / 2);
            scriptSource.append("switch(_jreid").append("){\n");
            return scriptSource;
        }

        /**
         * Returns the cached index for a repeated text. Otherwise it builds the case with the next
         * case number. If the current script already holds a case and either has 32 cases or would
         * pass 2048 characters with this one, that script is closed and the case is rebuilt as
         * case 0 of the next script. Example: the 33rd distinct text in a unit finds
         * currentExpressionId at 32, so it becomes case 0 of script 1.
         */
        int addExpression(String expressionText) {
            Integer index = expressionIndexes.get(expressionText);
            if (index != null) {
                return index;
            }

            String caseSource = new StringBuilder()
                    .append("case ").append(currentExpressionId).append(":\n")
                    .append(expressionText)
                    .append("\nbreak\n")
                    .toString();
            if (currentExpressionId > 0 && (currentExpressionId >= EXPRESSIONS_PER_SCRIPT || ((currentScriptSource.length() + caseSource.length()) > SCRIPT_MAX_SIZE))) {
                addScriptSource();

                // Rebuilt because addScriptSource reset the case number to 0.
                caseSource = new StringBuilder()
                        .append("case ").append(currentExpressionId).append(":\n")
                        .append(expressionText)
                        .append("\nbreak\n")
                        .toString();
            }

            currentScriptSource.append(caseSource);
            // The index combines the script number and the case number, which restarts at 0 in
            // each script.
            index = NashornCompiledData.makeExpressionIndex(currentScriptIndex, currentExpressionId);
            currentExpressionId++;
            expressionIndexes.put(expressionText, index);
            return index;
        }

        void addScriptSource() {
            closeCurrentScript();
            currentScriptSource = initScriptSource();
            currentScriptIndex++;
            currentExpressionId = 0;
        }

        void closeCurrentScript() {
            // A script with no cases is not stored, so calling this on a fresh or just-reset
            // builder adds nothing.
            if (currentExpressionId > 0) {
                currentScriptSource.append("}");
                String source = currentScriptSource.toString();
                scriptSources.add(source);
            }
        }

        List<String> getScripts() {
            return scriptSources;
        }
    }
}
