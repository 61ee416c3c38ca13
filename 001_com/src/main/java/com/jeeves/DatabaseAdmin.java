package com.jeeves;

import serial.CounterStore;
import serial.CountersException;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

/**
 * Администрирование файла базы: создание файла и схем, запись и выборка объектов, сжатие.
 */
public interface DatabaseAdmin extends CounterStore {
    void create() throws CountersException;

    void createSchema(Class type) throws CountersException;

    Long store(Object object) throws CountersException;

    void update(Long id, Object object) throws CountersException;

    SortableObjectSet query(ObjectQuery query) throws CountersException;

    void shrink() throws CountersException;

    void close() throws CountersException;
}
