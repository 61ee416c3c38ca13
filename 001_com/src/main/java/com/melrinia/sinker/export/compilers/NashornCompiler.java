/*
 * Turns each report expression into three JavaScript texts and stores them on its compilation unit
 * for later evaluation. For every expression, one visitor builds the default text, and the
 * engine's compile step is used only to check its syntax. Failures go into a single Errors object
 * shared by all units. While that object is still empty, the old and estimated texts are built
 * together and stored with the default one under the expression's id. A unit receives its compile
 * data only if no error has been recorded, and the collected error text is returned.
 */
package com.melrinia.sinker.export.compilers;

import net.sf.jasperreports.compilers.JavaScriptCompileData;
import java.io.File;
import java.util.List;

import javax.script.Compilable;
import javax.script.ScriptException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.design.JRCompilationUnit;
import net.sf.jasperreports.engine.util.CompositeExpressionChunkVisitor;
import net.sf.jasperreports.engine.util.JRExpressionUtil;

public class NashornCompiler extends AbstractNashornCompiler {

    public NashornCompiler(JasperReportsContext jrContext) {
        super(jrContext);
    }

    /**
     * Accepts any language value without checking it.
     */
    @Override
    protected void checkLanguage(String language) throws JRException {
    }

    @Override
    protected String compileUnits(JRCompilationUnit[] units, String classpath,
                                          File tempDirFile) throws JRException {
        Errors errors = new Errors();
        for (JRCompilationUnit unit : units) {

            JavaScriptCompileData unitData = new JavaScriptCompileData();

            for (JRExpression expression : unit.getCompileTask().getExpressions()) {
                int expressionId = unit.getCompileTask().getExpressionId(expression);

                ScriptExpressionVisitor defaultExpressionCreator = this.defaultExpressionCreator();
                JRExpressionUtil.visitChunks(expression, defaultExpressionCreator);

                String defaultScriptExpression = defaultExpressionCreator.getScript();

                try {
                    ((Compilable) engine).compile(defaultScriptExpression);
                } catch (ScriptException e) {
                    errors.addError(e);
                }

                // The error check covers every unit handled so far, so after the first failure no
                // later expression in any unit is stored.
                if (!errors.hasErrors()) {
                    ScriptExpressionVisitor oldExpressionCreator = this.oldExpressionCreator();
                    ScriptExpressionVisitor newExpressionCreator = this.estimatedExpressionCreator();
                    JRExpressionUtil.visitChunks(expression, new CompositeExpressionChunkVisitor(oldExpressionCreator, newExpressionCreator));


                    // The texts are passed in the order default, estimated, old.
                    unitData.addExpression(expressionId, defaultScriptExpression,
                            newExpressionCreator.getScript(), oldExpressionCreator.getScript());

                }
            }

            if (!errors.hasErrors()) {
                unit.setCompileData(unitData);
            }
        }

        return errors.errorMessage();
    }

}
