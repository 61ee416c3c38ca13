package com.melrinia.util;

/**
 * Элемент, содержащий приемник с информацией о его возможном использовании, а так же тег, определяющий границы множества блоков,
 * в результате обработки одного из которых получилось множество его подначений. Т.е. в одном теге может быть указано множество
 * приемников для интерпретации его содержимого.
 */
class ChoiceEntry {
/**
 * The receiver is fixed once set; scope may stay null.
 */
private final Decoder2       node;

private Asn1Tag scope;

public ChoiceEntry(Decoder2 nd) {
    // Without a tag the scope stays null, so getScope callers must allow for null.
    node = nd;
}

public ChoiceEntry(Asn1Tag sc, Decoder2 nd) {
    node  = nd;
    scope = sc;
}

/**
 * Функция доступа к установленным блокам для получения информации об интерпретации.
 */
public Decoder2 getNode() {
    return node;
}

/**
 * Функция доступа к установленному тегу, определяющему границы множества блоков
 */
public Asn1Tag getScope() {
    // Null when the entry was built with the single-argument constructor.
    return scope;
}

}
