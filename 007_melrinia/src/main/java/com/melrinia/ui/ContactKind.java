/*
 * Three contact kinds, each fixed to a Russian label string.
 */
package com.melrinia.ui;

enum ContactKind {

    ADDRESS("Телефон/e-mail"),
    MESSAGES("Количество сообщений"),
    PARTS("Количество SMS");
    final String label;

    ContactKind(String label) {
        this.label = label;
    }

}
