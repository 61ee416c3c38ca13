package com.melrinia.imp.core.exception;

import java.util.Locale;

/**
 * Ошибка с данными импортируемого документа или файла.
 * <p>Этот класс ошибки позволяет различные ошибки импорта, которые можно классифицировать как ошибки, вызванные
 * некорректными данными импортируемого файла.
 * <p>Также данный класс предусматривает локализацию сообщения, и позволяет получить его в локации пользователя
 * с помощью метода {@link #getLocalizedMessage(Locale)}.
 * <p>Ошибки импорта могут присходит в самом DEF-шаблоне, при описании тегов несоответствующей структуры, куда
 * нельзя записать значение полей. Такие ошибки, так же как и все прочие ошибки программистского характера,
 * кидаются как basic RuntimeExceptions.
 *
 */
public class ImportException extends RuntimeException {

    public ImportException(String msg) {
        super(msg);
    }

    public ImportException(String msg, Throwable e) {
        super(msg, e);
    }

    /**
     * Возвращает локалихованное сообщение ошибки для указанной локации.
     * Это предназначено для вывода сообщений об ошибках пользователю
     * @param loc локация пользователя
     * @return сообщение ошибки с учётом переданной локации пользователя
     */
    public String getLocalizedMessage(Locale loc) {
        // English locales always get one fixed generic sentence instead of the detail message.
        // Every other language falls back to the default localized message.
        if ("en".equals(loc.getLanguage())) {
            return "An error occurred during the import process";
        }
        // Without an override of getLocalizedMessage(), this returns the message passed to the
        // constructor.
        return getLocalizedMessage();
    }

}
