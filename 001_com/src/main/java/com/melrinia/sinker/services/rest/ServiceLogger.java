/*
 * Writes log lines for one service method to a TraceLog, each starting with the ServiceMessage
 * message text. params and result fill the annotation's params and result templates through
 * MessageFormat, begin and end write fixed markers, and the error overloads write a description, a
 * throwable or both. The message-writing methods return this so calls can be chained.
 */
package com.melrinia.sinker.services.rest;

import com.melrinia.util.log.TraceLog;

import java.text.MessageFormat;

/**
 * Логгер сервисных функций
 */
public class ServiceLogger {

    private final ServiceMessage serviceMessage;
    private final TraceLog logger;

    public ServiceLogger(final ServiceMessage serviceMessage, final TraceLog logger) {
        this.serviceMessage = serviceMessage;
        this.logger = logger;
    }

    public ServiceLogger begin() {
        return message("Начало");
    }

    public ServiceLogger params(final Object... params) {
        // When the params template is left at its empty default, the arguments are ignored and
        // only the prefix is logged.
        return this.message(serviceMessage.params(), params);
    }

    public ServiceLogger message(final String msg, final Object... params) {
        // With template "[локаль={0}, название={1}]" and arguments ("ru","x"), the line is the
        // message, ". ", then "[локаль=ru, название=x]" and a final period; a single quote in a
        // template is treated as a MessageFormat escape.
        logger.write(serviceMessage.message() + ". " + MessageFormat.format(msg, params) + ".");
        return this;
    }

    public ServiceLogger result(final Object... results) {
        return message(serviceMessage.result(), results);
    }

    public void error(final Throwable e) {
        logger.write(serviceMessage.message() + ". Ошибка.");
        logger.write(e);
    }

    public void error(final String errorDescr) {
        logger.write(serviceMessage.message() + ". Ошибка. " + errorDescr);
    }

    /**
     * Writes two entries: the description line first, then the throwable.
     */
    public void error(final String errorDescr, final Throwable e) {
        error(errorDescr);
        logger.write(e);
    }

    public void end() {
        message("Конец");
    }
}
