package com.melrinia.ui;

/**
 * пустой класс-маркер
 */
class EmptyMarker4 {
}
