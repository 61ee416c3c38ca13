package com.melrinia.imp.core.query;

import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.imp.core.utils.ImportUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Класс для построения блока условий фильтрации для запросов к вспомогательным данным при импорте
 */
public class FilterQueryBuilder {
    /**
     * Resolves metadata codes to field ids and formatters; it must know every code passed in,
     * otherwise getFieldInfo results are dereferenced directly.
     */
    private final IFieldMetaSource fieldMetaSource;
    /**
     * Accumulates conditions joined by " && "; the builder is stateful, so one instance builds one
     * query.
     */
    private StringBuilder queryBuilder = new StringBuilder();

    public FilterQueryBuilder(IFieldMetaSource fieldMetaSource) {
        this.fieldMetaSource = fieldMetaSource;
    }

    /**
     * Добавить условие фильтрации с операцией ==
     *
     * @param metaName   код поля в мете
     * @param filterExpr значение в условии
     */
    public FilterQueryBuilder add(String metaName, String filterExpr) {
        return appendExpression(metaName, "==", filterExpr);
    }

    /**
     * Condition text is inserted verbatim between the field id and the value, e.g. "!=" gives
     * [12]!='x'.
     */
    public FilterQueryBuilder add(String metaName, String condition, String filterExpr) {
        return appendExpression(metaName, condition, filterExpr);
    }

    /**
     * Добавить условия фильтрации с операцией == для каждого из указанных полей.
     *
     * @param map          Объект для получения значения
     * @param metaFieldIds Коды полей из меты
     */
    public FilterQueryBuilder andList(Map<?, ?> map, Collection<String> metaFieldIds) {
        // An empty map adds nothing and metaFieldIds is not iterated; a null metaFieldIds with a
        // non-empty map throws.
        if (ImportUtils.isEmpty(map)) {
            return this;
        }

        for (String fieldId : metaFieldIds) {
            // A null value from the map skips this field rather than adding a condition.
            add(fieldId, fieldMetaSource.getStringValue(map, fieldId));
        }
        return this;
    }

    public FilterQueryBuilder andList(Map<String, String> map) {
        // Uses every key of the map as a metadata code, so each key must exist in the metadata.
        return andList(map, map.keySet());
    }

    /**
     * Добавить условие фильтрации с операцией >
     *
     * @param metaName   код поля в мете
     * @param filterExpr значение в условии
     */
    public FilterQueryBuilder gt(String metaName, String filterExpr) {
        return appendExpression(metaName, ">", filterExpr);
    }

    /**
     * Добавить условие фильтрации с операцией <
     *
     * @param metaName   код поля в мете
     * @param filterExpr значение в условии
     */
    public FilterQueryBuilder lt(String metaName, String filterExpr) {
        return appendExpression(metaName, "<", filterExpr);
    }

    /**
     * Добавить условие фильтрации с операцией >=
     *
     * @param metaName   код поля в мете
     * @param filterExpr значение в условии
     */
    public FilterQueryBuilder gte(String metaName, String filterExpr) {
        return appendExpression(metaName, ">=", filterExpr);
    }

    /**
     * Добавить условие фильтрации с операцией <=
     *
     * @param metaName   код поля в мете
     * @param filterExpr значение в условии
     */
    public FilterQueryBuilder lte(String metaName, String filterExpr) {
        return appendExpression(metaName, "<=", filterExpr);
    }

    /**
     * Получить составленное условие фильтрации
     */
    public String build() {
        // Empty string when no condition with a non-null value was added.
        return queryBuilder.toString();
    }

    private FilterQueryBuilder appendExpression(String metaName, String condition, String filterExpr) {
        // Null values are dropped silently, so conditions are optional.
        if (filterExpr != null) {
            // Separator only between conditions, never leading: a then b gives "[1]=='a' &&
            // [2]=='b'".
            if (this.queryBuilder.length() > 0) {
                this.queryBuilder.append(" && ");
            }
            this.queryBuilder.append(getFieldId(metaName));
            this.queryBuilder.append(condition);
            this.queryBuilder.append(getFilterValue(metaName, filterExpr));
        }
        return this;
    }

    private String getFieldId(String metaName) {
        // Codes are upper-cased before lookup, so "amount" and "AMOUNT" resolve the same field.
        return new StringBuilder("[").append(fieldMetaSource.getFieldInfo(metaName.toUpperCase()).getId()).append("]").toString();
    }

    private String getFilterValue(String metaName, String filterExpr) {
        // Number-formatted fields are emitted unquoted, e.g. [5]>100; others get single quotes,
        // e.g. [5]=='100'; a value holding a single quote goes in double quotes, e.g. [5]=="O'Key".
        // Number values that are not numbers, and values holding both quotes, are rejected.
        if ("number".equals(fieldMetaSource.getFieldInfo(metaName.toUpperCase()).getFormatter())) {
            new BigDecimal(filterExpr.trim());
            return filterExpr;
        }
        char quote = filterExpr.indexOf('\'') >= 0 ? '"' : '\'';
        if (filterExpr.indexOf(quote) >= 0) {
            throw new IllegalArgumentException("Filter value must not contain both kinds of quote: " + metaName);
        }
        return new StringBuilder().append(quote).append(filterExpr).append(quote).toString();
    }
}
