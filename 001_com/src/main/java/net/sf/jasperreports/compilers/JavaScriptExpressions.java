package net.sf.jasperreports.compilers;

/**
 * Reads the three texts of one expression of JavaScriptCompileData, whose Expression class is
 * visible only in this package (JasperReports 6.20); used by the export compilers' NashornEvaluator.
 */
public final class JavaScriptExpressions {
    private JavaScriptExpressions() {
    }

    public static String getDefaultExpression(JavaScriptCompileData compileData, int expressionId) {
        return compileData.getExpression(expressionId).getDefaultExpression();
    }

    public static String getOldExpression(JavaScriptCompileData compileData, int expressionId) {
        return compileData.getExpression(expressionId).getOldExpression();
    }

    public static String getEstimatedExpression(JavaScriptCompileData compileData, int expressionId) {
        return compileData.getExpression(expressionId).getEstimatedExpression();
    }
}
