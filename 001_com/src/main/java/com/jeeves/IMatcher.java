package com.jeeves;

/**
 * Условие "match" запроса к базе: решает, подходит ли значение поля (или строка выборки).
 */
public interface IMatcher extends com.melrinia.util.Predicate {
    boolean match(Object data);

    /** The query's match condition (com.melrinia.util.ObjectQuery) takes its Predicate. */
    default boolean matches(Object obj) {
        return match(obj);
    }
}
