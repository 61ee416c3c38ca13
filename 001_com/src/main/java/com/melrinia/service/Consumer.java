package com.melrinia.service;

/**
 * Получатель данных транспорта: ответы и уведомления передаются ему через push; по имени
 * потребитель регистрируется в TransportEngine.
 */
public interface Consumer {
    String getName();

    void push(Object data);
}
