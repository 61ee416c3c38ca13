package com.melrinia.sinker.core;

/**
 * ExtAccountOperation - класс, хранящий данные об операции по счету
 */
public class ExtAccountOperation extends AccountOperation {
}
