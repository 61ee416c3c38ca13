package com.melrinia.sinker.export.compilers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Скомпилированные выражения отчета: для каждого выражения - индексы его вариантов (по умолчанию,
 * старое, оценочное) в скриптах; индекс хранит номер скрипта и номер выражения (case) в нем.
 */
public class NashornCompiledData implements Serializable {

    /**
     * Число разрядов индекса под номер выражения в скрипте.
     */
    private static final int EXPRESSION_ID_BITS = 16;

    private final Map<Integer, ExpressionIndexes> expressions = new HashMap<>();
    private NashornExpressionCompiler.CompileSources compileSources;

    static int makeExpressionIndex(int scriptIndex, int expressionId) {
        return (scriptIndex << EXPRESSION_ID_BITS) | expressionId;
    }

    static int scriptIndex(int expressionIndex) {
        return expressionIndex >>> EXPRESSION_ID_BITS;
    }

    static int expressionId(int expressionIndex) {
        return expressionIndex & ((1 << EXPRESSION_ID_BITS) - 1);
    }

    public void addExpression(int expressionId, int defaultIndex, int oldIndex, int estimatedIndex) {
        expressions.put(expressionId, new ExpressionIndexes(defaultIndex, oldIndex, estimatedIndex));
    }

    public ExpressionIndexes getExpression(int expressionId) {
        ExpressionIndexes indexes = expressions.get(expressionId);
        if (indexes == null) {
            throw new IllegalStateException("Выражение " + expressionId + " не найдено");
        }
        return indexes;
    }

    NashornExpressionCompiler.CompileSources getCompileSources() {
        return compileSources;
    }

    void setCompileSources(NashornExpressionCompiler.CompileSources compileSources) {
        this.compileSources = compileSources;
    }

    public static class ExpressionIndexes implements Serializable {
        private final int defaultExpressionIndex;
        private final int oldExpressionIndex;
        private final int estimatedExpressionIndex;

        ExpressionIndexes(int defaultExpressionIndex, int oldExpressionIndex, int estimatedExpressionIndex) {
            this.defaultExpressionIndex = defaultExpressionIndex;
            this.oldExpressionIndex = oldExpressionIndex;
            this.estimatedExpressionIndex = estimatedExpressionIndex;
        }

        public int getDefaultExpressionIndex() {
            return defaultExpressionIndex;
        }

        public int getOldExpressionIndex() {
            return oldExpressionIndex;
        }

        public int getEstimatedExpressionIndex() {
            return estimatedExpressionIndex;
        }
    }
}
