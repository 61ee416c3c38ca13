/*
 * Columns of the SMS event table, each holding its Russian column header.
 */
package com.melrinia.ui;

enum SmsColumn {
    ADDRESS("Телефон/e-mail"),
    STATUS_TIME("Дата"),
    MESSAGE_TYPE("Тип события"),
    BODY("Текст"),
    PARTS("Количество SMS");

    final String label;

    SmsColumn(String label) {
        this.label = label;
    }
}
