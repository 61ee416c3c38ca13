package com.melrinia.pc_banking.engine.bridge;

/**
 * Коммутируемое соединение с банком для страницы.
 */
@Bridge
public class DialupTransportBridge {
}
