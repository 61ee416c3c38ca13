package serial;

import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.util.Vector;

/**
 * Storage interface whose checked failures are all reported as CountersException.
 */
public interface CounterStore
{
    // ~ Methods ================================================================

    Vector listCounters() throws CountersException;

    int getIndex(String counterName) throws CountersException;

    /**
     * Возвращает по ключу хеш-код объекта, содержащегося в базе.
     */
    int hashOf(Long key);

    /**
     * Возвращает набор объектов, запрошенный через {@link ObjectQuery}.
     */
    SortableObjectSet getPage(ObjectQuery query) throws CountersException;

    /**
     * Загружает объект с заданным ключом из базы.
     */
    Object load(Long key) throws CountersException;

    /**
     * Сохраняет объект в базу и возвращает ключ.
     */
    Long store(Object object) throws CountersException;

    /**
     * Заменяет в базе объект с заданным ключом на новый объект.
     */
    void put(Long key, Object object) throws CountersException;

    /**
     * Удаляет объект с заданным ключом из базы.
     */
    void remove(Long key) throws CountersException;

    void savePage(ObjectQuery query) throws CountersException;

    void createCounter(String name, int start, int increment)
            throws CountersException;

    /**
     * Counters implements this by returning the value before the increment.
     */
    int incrementCounter(String name) throws CountersException;

    void resetCounter(String name) throws CountersException;

    void removeCounter(String name) throws CountersException;

    /**
     * Every method that reads or changes stored data can fail with CountersException. Only isOpen,
     * isReadOnly and hashOf declare no exception.
     */
    void clearAll() throws CountersException;

    void beginTransaction() throws CountersException;

    void commit() throws CountersException;

    void rollback() throws CountersException;

    
    boolean isOpen();

    boolean isReadOnly();

    void close() throws CountersException;

    DatabaseInfo openCursor() throws CountersException;

    void deleteCounter(String name) throws CountersException;

    void createTable(Class objectType) throws CountersException;

    void dropTable(String tableName) throws CountersException;

    void deleteTable(Class objectType) throws CountersException;

    void createIndex(Class objectType, String property)
            throws CountersException;

    void rename(String oldName, String newName) throws CountersException;

    void setIndexed(Class objectType, String property, boolean indexed)
            throws CountersException;

    void setIndexedFlag(String typeName, String propertyName, boolean indexed)
            throws CountersException;
}
