/*
 * Collects filter conditions and turns them into one ObjectQuery for an ORM class. Callers chain
 * addCriterion for conditions that carry a bound value and criterion for literal condition text,
 * then call build. build joins the value conditions first, then the literal ones, with " && ", and
 * binds each stored value to its placeholder number. The two lists are the only shared state, and
 * build does not clear them.
 */
package com.melrinia.sinker.dao;

import serial.CountersException;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.ObjectQuery;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ObjectQueryBuilder {

    /**
     * Сприсок критериев. Условия фильтрации с значениями
     * например [FORM = 2 && PLACE_ID = 3]
     */
    private List<Criterion> valuesCriteria = new ArrayList<>(5);

    /**
     * Сприсок критериев. Простые условия фильтрации
     * например INCOMINGS.DOCID IN (SELECT DOCID FROM DOCPROP WHERE ...)
     */
    private List<String> simpleCriteria = new ArrayList<>(3);

    ObjectQueryBuilder() {
    }

    /**
     * Adds a value condition described by the filter annotation and returns this for chaining. An
     * empty value (null, empty collection or empty array) adds nothing, but throws
     * IllegalArgumentException when checkRequired is set and the filter is not optional.
     */
    ObjectQueryBuilder addCriterion(Filter filter, Object value, boolean checkRequired) {
        Object filteredValue = adaptValue(value);
        if (filteredValue == null) {
            if (checkRequired && !filter.optional()) {
                throw new IllegalArgumentException("Пустое значение для фильтра " + filter.value() + " не допускается");
            }
            return this;
        }
        // A filter with a fixed index only binds the raw value at that index and adds no condition
        // text.
        if (filter.index() != -1) {
            valuesCriteria.add(new Criterion(filter.index(), null, value));
            return this;
        }
        String filterValue = filter.value();
        // Filter text that already holds a {n} placeholder keeps that number and the unadapted
        // value.
        int idx = extractIndex(filterValue);
        if (idx == -1) {
            value = filteredValue;
            String operation = filter.operation();

            // Several values turn equality into IN: a list [2, 3] adapts to a two-element array,
            // so FORM becomes "FORM IN {k}", while a list [2] adapts to 2 and gives "FORM == {k}".
            if ("==".equals(operation) && filteredValue.getClass().isArray()) {
                operation = "IN";
            }

            // The placeholder number is the list position at the time of adding, so the third
            // condition gets {2}.
            idx = valuesCriteria.size();
            filterValue += " " + operation + " {" + idx + "}";
        }
        valuesCriteria.add(new Criterion(idx, filterValue, value));
        return this;
    }

    /**
     * Collections become arrays, an empty array becomes null and a one-element array becomes its
     * element, so a single value is bound as a scalar.
     */
    private Object adaptValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        Class<?> cls = value.getClass();
        if (cls.isArray()) {
            int length = Array.getLength(value);
            if (length == 0) {
                return null;
            }
            if (length == 1) {
                return Array.get(value, 0);
            }
        }
        return value;
    }

    /**
     * Returns the number between the last '{' and the last '}', or -1 when there is no '{';
     * "PLACE_ID = {3}" gives 3, and non-numeric text makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int extractIndex(String filterValue) {
        int startIdx = filterValue.lastIndexOf('{');
        if (startIdx == -1) {
            return -1;
        }
        int endIdx = filterValue.lastIndexOf('}');
        if (endIdx == -1) {
            throw new IllegalStateException("Некорректное выражение фильтра: '" + filterValue + "'");
        }
        return Integer.valueOf(filterValue.substring(startIdx + 1, endIdx));
    }

    ObjectQueryBuilder criterion(String condition) {
        if (!isEmpty(condition)) {
            simpleCriteria.add(condition);
        }
        return this;
    }

    /**
     * With no conditions the query gets a null filter and nothing is bound; a DocSyncException
     * from creating or binding is rethrown as CountersException.
     */
    ObjectQuery build(boolean readOnly, Class<?> orm) throws CountersException {
        try {
            if (valuesCriteria.isEmpty() && simpleCriteria.isEmpty()) {
                return new ObjectQuery(orm, null, readOnly);
            }
            ObjectQuery query = new ObjectQuery(orm, buildQuery(), readOnly);
            bindParams(query);
            return query;
        } catch (DocSyncException e) {
            throw new CountersException(e.getMessage(), e);
        }
    }

    private String buildQuery() {
        StringBuilder result = new StringBuilder();
        // Conditions with null or empty text, such as fixed-index ones, add no text here but still
        // have their value bound.
        for (Criterion criterion : valuesCriteria) {
            if (!isEmpty(criterion.filter)) {
                if (result.length() != 0) {
                    result.append(" && ");
                }
                result.append(criterion.filter);
            }
        }
        for (String criterion : simpleCriteria) {
            if (!isEmpty(criterion)) {
                if (result.length() != 0) {
                    result.append(" && ");
                }
                result.append(criterion);
            }
        }
        String query = result.toString();
        if (query.isEmpty()) {
            return null;
        }
        return query;
    }

    private void bindParams(ObjectQuery query) throws DocSyncException {
        for (int i = 0; i < valuesCriteria.size(); i++) {
            Criterion criterion = valuesCriteria.get(i);
            query.setParameter(criterion.index, criterion.value);
        }
    }

    private boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Placeholder number, condition text (null when only a parameter is bound) and the value to
     * bind.
     */
    static class Criterion {
        final int index;
        final String filter;
        final Object value;

        Criterion(int index, String filter, Object value) {
            this.index = index;
            this.filter = filter;
            this.value = value;
        }
    }

}
