package com.melrinia.util;

import java.util.Vector;

/**
 * Соединение с объектной базой: хранение, выборка и удаление объектов.
 *
 * @see ObjectDatabase#create(String)
 */
public interface DatabaseConnection {

    /** Объекты класса запроса, удовлетворяющие его условию. */
    SortableObjectSet query(ObjectQuery query) throws DocSyncException;

    /** Удаляет объекты, удовлетворяющие запросу; возвращает их число. */
    int deleteByQuery(ObjectQuery query) throws DocSyncException;

    Object load(Long id) throws DocSyncException;

    /** Сохраняет новый объект и возвращает его идентификатор. */
    Long insert(Object obj) throws DocSyncException;

    void update(Long id, Object obj) throws DocSyncException;

    void delete(Long id) throws DocSyncException;

    void addIndex(Class type, String[] path) throws DocSyncException;

    void addIndexUnique(Class type, String[] path, boolean unique) throws DocSyncException;

    void compactIndex(String key) throws DocSyncException;

    Vector listSchemas() throws DocSyncException;

    int getSchemaId(String path) throws DocSyncException;

    /** Номер схемы, которой принадлежит объект с данным идентификатором. */
    int extractSchemaId(Long id);

    void initialize() throws DocSyncException;

    void open() throws DocSyncException;

    void close() throws DocSyncException;

    /** Удаляет файл закрытой базы. */
    void delete() throws DocSyncException;

    boolean isOpen();

    boolean exists();
}
