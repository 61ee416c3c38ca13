package com.jeeves;

/**
 * Условие "match" запроса к базе: решает, подходит ли значение поля (или строка выборки).
 */
public interface IMatcher {
    boolean match(Object data);
}
