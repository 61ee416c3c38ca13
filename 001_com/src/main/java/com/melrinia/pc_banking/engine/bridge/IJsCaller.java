package com.melrinia.pc_banking.engine.bridge;

/**
 * Вызов функций JavaScript модуля страницы.
 */
public interface IJsCaller {
    String callJsFunction(String functionName, Object... args) throws Exception;

    String callAsyncJsFunction(String functionName, Object... args) throws Exception;
}
