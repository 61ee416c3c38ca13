package com.melrinia.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Класс <code>ConfigParseException</code> содержит исключения, возникающие во время разбора файла
 * конфигурации и формирования на основании его настроек в блоков в дереве настроек.
 */
public class ConfigParseException extends java.lang.RuntimeException {
    /**
     * This cause is kept apart from Throwable's own, and Throwable.getCause() stays null for these
     * constructors.
     */
    private Exception cause = null;
    private String causePrefix = "";

    /**
     * Создает новый экземпляр <code>ConfigParseException</code>
     */
    public ConfigParseException() {
        super();
    }

    /**
     * Создает новый экземпляр <code>ConfigParseException</code> с указанным текстом
     * @param msg описание исключения
     */
    public ConfigParseException(String msg) {
        super(msg);
    }

    /**
     * Создает новый экземпляр <code>ConfigParseException</code> с указанием вложенного
     * исключения, возникшего при разборе
     * @param e вложенное исключение, возникшее при разборе
     */
    public ConfigParseException(Exception e) {
        // super() is implicit, so the own message is null and all text comes from the cause.
        cause = e;
    }

    /**
     * Создает новый экземпляр <code>ConfigParseException</code> с указанием вложенного
     * исключения, возникшего при разборе и некоторого дополнительного текста
     * @param msg описание исключения
     * @param e вложенное исключение, возникшее при разборе
     */
    public ConfigParseException(String msg, Exception e) {
        // msg goes into the prefix, not the superclass message. For example, msg "bad tag" gives
        // "[ConfigException]: bad tag -" followed by the cause's message.
        cause = e;
        causePrefix = ": " + msg + " -";
    }

    /**
     * Возвращает сообщение, содержащее текст исключения, а также, в случае наличия вложенного исключения,
     * его текст
     * @return сообщение, содержащее текст исключения
     */
    @Override
    public String getMessage() {
        // Without a cause this falls back to the plain message, which may be null.
        if (cause != null)
            return "[ConfigException]" + causePrefix + cause.getMessage();
        else
            return super.getMessage();
    }

    /**
     * Выводит сообщение с текстом "[ConfigException]" и <code>causePrefix</code>
     * и стэк вызовов вложенного исключения в стандартный поток вывода ошибок.
     * Если вложенного исключения нет, выводит стэк данного исключения.
     */
    @Override
    public void printStackTrace() {
        // With a cause, only the header line and the cause's trace are printed, and this
        // exception's own frames are omitted.
        if (cause != null) {
            System.err.println("[ConfigException]" + causePrefix);
            cause.printStackTrace();
        } else
            super.printStackTrace();
    }

    /**
     * Выводит сообщение с текстом "[ConfigException]" и <code>causePrefix</code>
     * и стэк вызовов вложенного исключения в заданный поток.
     * Если вложенного исключения нет, выводит стэк данного исключения.
     * @param s поток вывода, куда будет выведена строковая информация об исключении
     */
    @Override
    public void printStackTrace(PrintStream s) {
        if (cause != null) {
            s.println("[ConfigException]" + causePrefix);
            cause.printStackTrace(s);
        } else
            super.printStackTrace(s);
    }

    /**
     * Выводит сообщение с текстом "[ConfigException]" и <code>causePrefix</code>
     * и стэк вызовов вложенного исключения в заданный поток.
     * Если вложенного исключения нет, выводит стэк данного исключения.
     * @param w поток вывода, куда будет выведена строковая информация об исключении
     */
    @Override
    public void printStackTrace(PrintWriter w) {
        if (cause != null) {
            // "\n" is written explicitly, so the header ends the same way on every platform.
            w.print("[ConfigException]" + causePrefix + "\n");
            cause.printStackTrace(w);
        } else
            super.printStackTrace(w);
    }

    /**
     * Возвращает строковое представление, содержащее <code>cause.toString()</code>,
     * если вложенное исключение существует, иначе - <code>super.toString()</code>
     * @return строковое представление исключения
     */
    @Override
    public String toString() {
        // Unlike getMessage, this text includes the cause's class name through cause.toString().
        if (cause != null)
            return "[ConfigException]" + causePrefix + cause.toString();
        else
            return super.toString();
    }
}
