package com.melrinia.util;

import java.util.Vector;

/**
 * Client Database API.
 */
public interface ClientDatabase {
    /**
     * Returns the ids of the stored objects.
     */
    Vector getObjectIds() throws DocSyncException;
    
    /**
     * Looks up an id by the given obusi value.
     */
    int findId(String obusi) throws DocSyncException;
    
    /**
     * Returns a size for the object with this id.
     */
    int getSize(Long oid);
    
    /**
     * Returns the objects matching the given query.
     */
    SortableObjectSet query(ObjectQuery query) throws DocSyncException;
    
    /**
     * Returns the object with the specified id.
     */
    Object getObject(Long oid) throws DocSyncException;
    
    /**
     * Returns the id of the specified object.
     */
    Long getId(Object object) throws DocSyncException;
    
    /**
     * Writes an object to the database under the given id.
     */
    void putObject(Long oid, Object object) throws DocSyncException;
    
    /**
     * Delete the given object.
     */
    void deleteObject(Long id) throws DocSyncException;
    
    /**
     * Returns the number of objects matching the given query.
     */
    int count(ObjectQuery query) throws DocSyncException;
    
    /**
     * Restricts later results of the given query to a window of at most limit items, beginning at
     * offset.
     */
    void setRange(String query, int offset, int limit) throws DocSyncException;
    
    /**
     * Counts entries having the given name.
     */
    public int countByName(String name) throws DocSyncException;
    
    /**
     * Open a named table.
     */
    void openTable(String tableName) throws DocSyncException;
    
    /**
     * Close a named table.
     */
    void closeTable(String tableName) throws DocSyncException;
    
    /**
     * Commit all the changes in the current transaction.
     */
    void commit() throws DocSyncException;
    
    /**
     * Rollback all the changes in the current transaction.
     */
    void rollback() throws DocSyncException;
    
    /**
     * Disconnect from Database.
     */
    void disconnect();
    
    /**
     * Connection state and access are reported by isConnected, isReadOnly and refresh.
     */
    void connect() throws DocSyncException;
    
    boolean isConnected();
    
    boolean isReadOnly();
    
    void refresh() throws DocSyncException;
    
    /**
     * Returns information about the database as JeevesInfo.
     */
    JeevesInfo getInfo() throws DocSyncException;
    
    /**
     * Removes the named table.
     */
    void dropTable(String tableName) throws DocSyncException;
    
    /**
     * The register and unregister overloads manage classes stored in the database, either by Class
     * or by name, optionally with index names. The clean flag is passed through as given.
     */
    void register(Class cls) throws DocSyncException;
    
    void unregister(String key) throws DocSyncException;
    
    void unregister(Class cls) throws DocSyncException;
    
    void register(Class cls, String[] indices) throws DocSyncException;
    
    void register(String cls, String[] indices) throws DocSyncException;
    
    void register(Class cls, String[] indices, boolean clean) throws DocSyncException;
    
    void register(String cls, String[] indices, boolean clean) throws DocSyncException;
}
