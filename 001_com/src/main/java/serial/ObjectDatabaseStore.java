package serial;

import com.jeeves.DatabaseAdmin;
import com.melrinia.util.DocSyncException;
import com.melrinia.util.JeevesInfo;
import com.melrinia.util.ObjectDatabase;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.util.Vector;

/**
 * The store behind {@link CounterStore} and {@link DatabaseAdmin}: the program's object database
 * ({@link ObjectDatabase}, one file per database), whose operations these interfaces name
 * differently (store = insert, put = update, getPage = query, beginTransaction = open,
 * commit = close, isReadOnly = exists, rollback = delete the file, clearAll = create).
 */
public final class ObjectDatabaseStore implements DatabaseAdmin
{
    private final ObjectDatabase db;

    private ObjectDatabaseStore(String fileName)
    {
        db = (ObjectDatabase) ObjectDatabase.createDatabase(fileName);
    }

    public static CounterStore getDatabase(String fileName)
    {
        return new ObjectDatabaseStore(fileName);
    }

    public static DatabaseAdmin getDatabaseAdmin(String fileName)
    {
        return new ObjectDatabaseStore(fileName);
    }

    private static CountersException fail(DocSyncException e)
    {
        return new CountersException(e.getMessage(), e);
    }

    public Vector listCounters() throws CountersException
    {
        try { return db.listSchemas(); } catch (DocSyncException e) { throw fail(e); }
    }

    public int getIndex(String counterName) throws CountersException
    {
        try { return db.getSchemaId(counterName); } catch (DocSyncException e) { throw fail(e); }
    }

    public int hashOf(Long key)
    {
        return db.extractSchemaId(key);
    }

    public SortableObjectSet getPage(ObjectQuery query) throws CountersException
    {
        try { return db.query(query); } catch (DocSyncException e) { throw fail(e); }
    }

    public SortableObjectSet query(ObjectQuery query) throws CountersException
    {
        return getPage(query);
    }

    public Object load(Long key) throws CountersException
    {
        try { return db.load(key); } catch (DocSyncException e) { throw fail(e); }
    }

    public Long store(Object object) throws CountersException
    {
        try { return db.insert(object); } catch (DocSyncException e) { throw fail(e); }
    }

    public void put(Long key, Object object) throws CountersException
    {
        try { db.update(key, object); } catch (DocSyncException e) { throw fail(e); }
    }

    public void update(Long id, Object object) throws CountersException
    {
        put(id, object);
    }

    public void remove(Long key) throws CountersException
    {
        try { db.delete(key); } catch (DocSyncException e) { throw fail(e); }
    }

    public void savePage(ObjectQuery query) throws CountersException
    {
        try { db.deleteByQuery(query); } catch (DocSyncException e) { throw fail(e); }
    }

    public void createCounter(String name, int start, int increment) throws CountersException
    {
        try { db.createIndex(name, start, increment); } catch (DocSyncException e) { throw fail(e); }
    }

    public int incrementCounter(String name) throws CountersException
    {
        try { return db.getIndexSize(name); } catch (DocSyncException e) { throw fail(e); }
    }

    public void resetCounter(String name) throws CountersException
    {
        try { db.dropIndex(name); } catch (DocSyncException e) { throw fail(e); }
    }

    public void removeCounter(String name) throws CountersException
    {
        try { db.compactIndex(name); } catch (DocSyncException e) { throw fail(e); }
    }

    public void clearAll() throws CountersException
    {
        try { db.initialize(); } catch (DocSyncException e) { throw fail(e); }
    }

    public void create() throws CountersException
    {
        clearAll();
    }

    public void beginTransaction() throws CountersException
    {
        try { db.open(); } catch (DocSyncException e) { throw fail(e); }
    }

    public void commit() throws CountersException
    {
        close();
    }

    public void rollback() throws CountersException
    {
        try { db.delete(); } catch (DocSyncException e) { throw fail(e); }
    }

    public boolean isOpen()
    {
        return db.isOpen();
    }

    public boolean isReadOnly()
    {
        return db.exists();
    }

    public void close() throws CountersException
    {
        db.close();
    }

    public DatabaseInfo openCursor() throws CountersException
    {
        try {
            JeevesInfo state = db.exportState();
            DatabaseInfo info = new DatabaseInfo();
            info.version = state.version;
            info.pageSize = state.pageSize;
            info.schemas = state.schemas;
            return info;
        } catch (DocSyncException e) { throw fail(e); }
    }

    public void shrink() throws CountersException
    {
        try { db.shrink(); } catch (DocSyncException e) { throw fail(e); }
    }

    public void deleteCounter(String name) throws CountersException
    {
        try { db.addSchema(name); } catch (DocSyncException e) { throw fail(e); }
    }

    public void createTable(Class objectType) throws CountersException
    {
        try { db.addSchema(objectType); } catch (DocSyncException e) { throw fail(e); }
    }

    public void createSchema(Class type) throws CountersException
    {
        createTable(type);
    }

    public void dropTable(String tableName) throws CountersException
    {
        try { db.removeSchema(tableName); } catch (DocSyncException e) { throw fail(e); }
    }

    public void deleteTable(Class objectType) throws CountersException
    {
        try { db.removeSchema(objectType); } catch (DocSyncException e) { throw fail(e); }
    }

    public void createIndex(Class objectType, String property) throws CountersException
    {
        try { db.addIndex(objectType, new String[]{property}); } catch (DocSyncException e) { throw fail(e); }
    }

    public void rename(String typeName, String property) throws CountersException
    {
        try { db.addIndex(typeName, new String[]{property}); } catch (DocSyncException e) { throw fail(e); }
    }

    public void setIndexed(Class objectType, String property, boolean indexed) throws CountersException
    {
        try { db.addIndexUnique(objectType, new String[]{property}, indexed); } catch (DocSyncException e) { throw fail(e); }
    }

    public void setIndexedFlag(String typeName, String propertyName, boolean indexed) throws CountersException
    {
        try { db.addIndexUnique(typeName, new String[]{propertyName}, indexed); } catch (DocSyncException e) { throw fail(e); }
    }
}
