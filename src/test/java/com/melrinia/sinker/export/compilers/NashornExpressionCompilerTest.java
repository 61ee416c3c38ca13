package com.melrinia.sinker.export.compilers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The export's expression compiler packs a form's expressions into switch scripts; the index it
 * stores for each expression must name the script that holds that expression's case.
 */
class NashornExpressionCompilerTest {

    @Test
    void longFirstExpressionIsStoredInTheScriptItsIndexNames() {
        NashornExpressionCompiler.CompileSources sources = new NashornExpressionCompiler.CompileSources();
        String longExpression = "\"" + "x".repeat(2100) + "\"";
        int first = sources.addExpression(longExpression);
        int second = sources.addExpression("\"short\"");
        sources.closeCurrentScript();

        List<String> scripts = sources.getScripts();
        assertTrue(scripts.get(NashornCompiledData.scriptIndex(first)).contains(longExpression));
        assertTrue(scripts.get(NashornCompiledData.scriptIndex(second)).contains("\"short\""));
    }
}
