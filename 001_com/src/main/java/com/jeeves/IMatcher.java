package com.jeeves;

/**
 * Условие "match" запроса к базе: решает, подходит ли значение поля (или строка выборки).
 */
public interface IMatcher extends com.melrinia.util.Predicate {
    boolean match(Object data);

    /** The object query's "match" condition calls this. */
    default boolean matches(Object data) {
        return match(data);
    }
}
