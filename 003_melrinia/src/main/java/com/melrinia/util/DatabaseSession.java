package com.melrinia.util;

/**
 * Соединение с объектной базой, которое также управляет её схемами.
 *
 * @see ObjectDatabase#createDatabase(String)
 */
public interface DatabaseSession extends DatabaseConnection {

    void addSchema(Class cls) throws DocSyncException;

    void addSchema(String path) throws DocSyncException;

    void removeSchema(String path) throws DocSyncException;
}
