package com.melrinia.util;

/**
 * Соединение с объектной базой, которое также управляет её схемами.
 *
 * @see ObjectDatabase#createDatabase(String)
 */
public interface DatabaseSession extends DatabaseConnection {

    void addSchema(Class cls) throws DocSyncException;

    void addSchema(String path) throws DocSyncException;

    void removeSchema(Class cls) throws DocSyncException;

    void removeSchema(String path) throws DocSyncException;

    /** Rewrites the database into a fresh file, dropping the space of deleted objects. */
    void shrink() throws DocSyncException;

    JeevesInfo exportState() throws DocSyncException;
}
