package com.melrinia.imp.core.exception;

/**
 * Ошибка импорта, используемая типовыми классами импорта.
 *
 * Если вызывающему коду необходимо различить общие ошибки импорта и ошибки, вызванные некорректными
 * данными импортируемого файла, то он может использовать отдельный класс
 * {@link ImportException}.
 *
 */
public class ImportCoreException extends RuntimeException {

    /**
     * Конструктор исключения импорта без вложенной ошибки, с сообщением msg
     * @param msg сообщение ошибки
     */
    public ImportCoreException(String msg) {
        // Unchecked exception, so callers are not forced to declare or catch it.
        super(msg);
    }

    /**
     * Wraps a cause. The message then comes from the cause's toString.
     */
    public ImportCoreException(Throwable e) {
        super(e);
    }

    public ImportCoreException(String msg, Throwable e) {
        super(msg, e);
    }

}
