package com.melrinia.imp.core.objects;

/**
 * PARTIALLY_IMPORTED sits between full success and ERROR.
 */
public enum ImportResultState {
    OK,
    PARTIALLY_IMPORTED,
    // Ошибка, если субъект не распаршен или не импортировался
    ERROR
}
