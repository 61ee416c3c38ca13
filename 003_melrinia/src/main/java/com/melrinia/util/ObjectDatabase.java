/*
 * Stores objects in schema stores and keeps named counters, all inside one database file described
 * by a MetaDatabase catalog. Each schema store sits in one table under two keys, its String class
 * name and its Integer schema id. Inserts and queries find a store by class name. Loads, updates
 * and deletes find it by the schema id held in the top bits of the object id. A new instance
 * starts closed, so initialize() or open() must run before the object, schema or counter methods,
 * and ensureOpen() rejects those calls until then.
 */
package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Every public method that reads or changes state is synchronized, so calls on one instance run
 * one at a time.
 */
public class ObjectDatabase implements DatabaseSession {
	private boolean open = false;
	private DatabaseFile file;

	/**
	 * Holds each store twice, under its String name and under its Integer id, so code that walks
	 * the whole table filters by key type to see each schema once.
	 */
	private Hashtable schemas = new Hashtable();
	private CounterStore index;
	private MetaDatabase catalog;
	private String path;

	static boolean debug = false;

	/**
	 * Only makes the file handle and keeps the path for shrink(); nothing is read or created until
	 * initialize() or open().
	 */
	private ObjectDatabase(String fileName) {
		this.file = new DatabaseFile(fileName);
		this.path = fileName;
	}

	/**
	 * Both factories return a new, unopened instance for the given file.
	 */
	public static synchronized DatabaseConnection create(String fileName) {
		return new ObjectDatabase(fileName);
	}

	public static synchronized DatabaseSession createDatabase(String fileName) {
		return new ObjectDatabase(fileName);
	}

	private AbstractObjectStore getSchema(String name) {
		return (AbstractObjectStore) schemas.get(name);
	}

	private AbstractObjectStore getSchemaById(Long id) {
		// The lookup uses the Integer key, so an id whose top bits match no loaded schema gives
		// null.
		return (AbstractObjectStore) schemas.get(new Integer(extractSchemaId(id)));
	}

	/**
	 * Создает новую схему для класса.
	 * @param cls Класс для которого создается схема
	 * @throws DocSyncException
	 */
	public void addSchema(Class cls) throws DocSyncException {
		this.addSchema(cls.getName());
	}

	/**
	 * Refuses a duplicate name before asking the codec factory, and registers the new store under
	 * both keys, as loadSchemas() does for stored entries.
	 */
	public synchronized void addSchema(String path) throws DocSyncException {
		ensureOpen();
		if (this.schemas.containsKey(path)) 
			throw new DocSyncException("Schema '"+path+"' already exists.");
		ValueCodec c = CodecFactory.getTypeByName(path);
		// Only a PrimitiveTypes codec that reports a nonzero field count gets a catalog entry; any
		// other codec, or one with zero fields, ends in the exception below.
		if (c instanceof PrimitiveTypes && ((PrimitiveTypes)c).fieldCount() != 0) {
				CounterStream s = catalog.addEntry(path);
				AbstractObjectStore schema = new SchemaObjectStore(s);
				schemas.put(schema.getSchemaName(), schema);
				schemas.put(new Integer(schema.getSchemaId()), schema);
			} else
				throw new DocSyncException ("Can't create schema for primitive, array or interface classes" +
				" or class whith no accessible public fields");
	}





	/**
	 * Удаляет схему класса.
	 */
	public synchronized void removeSchema(Class cls) throws DocSyncException{
		removeSchema(cls.getName());
	}
	
	public synchronized void removeSchema(String path) throws DocSyncException {
		ensureOpen();

		// When the name is unknown, schema is null and the next lines throw NullPointerException,
		// not DocSyncException.
		AbstractObjectStore schema = (AbstractObjectStore) this.schemas.get(path);

		// Both keys must go, or a later lookup by id or by name would still find the dropped
		// store.
		this.schemas.remove(path);
		this.schemas.remove(new Integer(schema.getSchemaId()));

		schema.drop();
	}


	/**
	 * Создает индекс для схемы.
	 * @throws DocSyncException
	 */
	public void addIndex(Class type, String[] path) throws DocSyncException {
		addIndex(type.getName(), path);
	}

	public void addIndex(String type, String[] path) throws DocSyncException {
		ensureOpen();
		((AbstractObjectStore) schemas.get(type)).buildPrimaryKeyIndex(path);
	}

	public void addIndexUnique(Class type, String[] path, boolean unique) throws DocSyncException {
		addIndexUnique(type.getName(), path, unique);
	}

	public void addIndexUnique(String type, String[] path, boolean unique) throws DocSyncException {
		ensureOpen();
		((AbstractObjectStore) schemas.get(type)).setPrimaryKey(path, unique);
	}

	/**
	 * Rebuilds the table from the catalog's entries when the database is opened.
	 */
	private void loadSchemas() throws DocSyncException {
		Vector s = catalog.getEntries();

		for (int i=0; i < s.size(); i++) {
			CounterStream stream = (CounterStream)s.elementAt(i);
			String point = stream.getName();
			int id = stream.getId();
			SchemaObjectStore schema = new SchemaObjectStore(stream);
			// Entries whose codec can't be resolved are skipped, so their stored data stays in the
			// file but can't be reached through this session.
			if (schema.getCodec() == null) continue;
			this.schemas.put(point, schema);
			this.schemas.put(new Integer(id), schema);

		}
	}

	/**
	 * Clears the table after closing the stores, so a reopen starts from an empty table.
	 */
	private void closeSchemas() {
		for(Enumeration e = schemas.elements(); e.hasMoreElements();) {
			((AbstractObjectStore) e.nextElement()).close();
		}
			this.schemas.clear();
	}


	public synchronized Vector listSchemas() throws DocSyncException{
		ensureOpen();
		Vector result = new Vector();
		// Only String keys are copied, which gives one name per schema even though each store has
		// two keys.
		for(Enumeration e = schemas.keys(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			if (obj instanceof String)
				result.addElement(obj);
		}

		return result;
	}

	/**
	 * Doesn't call ensureOpen(); on a closed database the table is empty, so any name ends in "not
	 * found".
	 */
	public int getSchemaId(String path) throws DocSyncException {
		AbstractObjectStore schema = getSchema(path);
		if (schema == null)
			throw new DocSyncException("Schema '"+ path +"' not found");
		return schema.getSchemaId();
	}

	// Номер схемы хранится в старших битах идентификатора объекта
	public int extractSchemaId(Long id) {
		// The unsigned shift keeps the top 24 bits. For example, an id of (7L << 40) | 42 gives
		// schema 7, whatever the lower 40 bits hold.
		return (int)(id.longValue() >>> 40);
	}

	/* **************************************************************************
	 * ************************** Методы работы с объектами ********************* 
	 * ************************************************************************* */

    public synchronized SortableObjectSet query(ObjectQuery query) throws DocSyncException {
		ensureOpen();
		AbstractObjectStore schema = getSchema(query.getTargetName());
		
		if (schema == null) 
			throw new DocSyncException("Schema for class '"+query.getTargetName()+"' not found.");
		
		return schema.selectObject(query);
	}

	public synchronized Object load(Long id) throws DocSyncException {

			ensureOpen();
			AbstractObjectStore table = getSchemaById(id);
			if (table == null) throw new DocSyncException("Wrong id. Schema not found.");
			return table.getObject(id);
	}

	public synchronized Long insert(Object obj) throws DocSyncException {

			ensureOpen();
			// Matches the exact runtime class name, so an instance of a subclass needs a schema
			// registered for that subclass.
			AbstractObjectStore table = getSchema(obj.getClass().getName());
			if (table == null) throw new DocSyncException("Schema not found.");
			return table.insertObject(obj);

	}

	public synchronized void update(Long id, Object obj) throws DocSyncException {

			ensureOpen();
			AbstractObjectStore table = getSchemaById(id);
			if (table == null) throw new DocSyncException("Wrong id. Schema not found.");
			table.updateObject(id, obj);

	}

	public synchronized void delete(Long id) throws DocSyncException {

			ensureOpen();
			AbstractObjectStore table = getSchemaById(id);
			if (table == null) throw new DocSyncException("Wrong id. Schema not found.");
			table.deleteObject(id);

	}

	/**
	 * Удаляет все объекты в пределах данной таблицы, удовлетворяющие критерию.
	 */
	public synchronized int deleteByQuery(ObjectQuery query) throws DocSyncException {

			ensureOpen();
			AbstractObjectStore table = getSchema(query.getTargetName());
			if (table == null) throw new DocSyncException("Wrong id. Schema not found.");
			return table.deleteObjects(query);

	}

	/* **************************************************************************
	 * ************************************************************************* */
	/* Методы работы со счетчиками ********************************************** */

	/**
	 * Добавляет счетчик с заданным именем.
	 * @throws DocSyncException
	 */
	public synchronized void createIndex(String key, int n1, int n2) throws DocSyncException {

			ensureOpen();
			// Adds a named counter in the CounterStore. The two ints go to the store as given.
			index.addCounter(key, n1, n2);

	}

	/**
	 * Увеличивает счетчик и возвращает его значение.
	 */
	public synchronized int getIndexSize(String key) throws DocSyncException {

			ensureOpen();
			// Increments the named counter and returns the value it returns. Despite the name,
			// nothing is measured.
			return index.increment(key);

	}

	/**
	 * Сбрасывает счетчик на начальное значение.
	 * @throws DocSyncException
	 */
	public synchronized void dropIndex(String key) throws DocSyncException {

		ensureOpen();
		index.reset(key);
		
	}

	/**
	 * Удаляет счетчик.
	 * @throws DocSyncException
	 */
	public synchronized  void compactIndex(String key) throws DocSyncException {

			ensureOpen();
			index.removeCounter(key);

	}



	/* **************************************************************************
	 * ************************************************************************* */
	/* Дополнительные функции для работы с базой ******************************** */

	/**
	 * Создает базу данных и открывает ее.
	 */
	public synchronized void initialize() throws DocSyncException {
		// Builds a fresh catalog and counter store with no schemas. The open flag is set last, so
		// an exception here leaves the instance closed.
		if (isOpen()) throw new DocSyncException("Database already exists.");
		catalog = new MetaDatabase(this.file);
		catalog.create();
		CounterStream stream = catalog.getCountersEntry();
		index = new CounterStore(stream);
		open = true;
	}

	/**
	 * Открывает базу данных.
	 */
	public synchronized void open() throws DocSyncException {
		if (isOpen()) throw new DocSyncException("Database already open.");
		catalog = new MetaDatabase(this.file);
		catalog.open();
		CounterStream stream = catalog.getCountersEntry();
		index = new CounterStore(stream);
		// Schemas load before the flag is set, so a failed load leaves the instance closed.
		loadSchemas();
		open = true;
	}


	/**
	 * Закрывает базу данных.
	 */
	public synchronized void close() {
		// Calling close() on a closed database does nothing.
		if (!isOpen()) return;

		closeSchemas();
		index.clear();
		catalog.close();

		open = false;
	}


	/**
	 * Удаляет базу данных (закрытую).
	 */
	public synchronized void delete() throws DocSyncException {
		if (isOpen())
			throw new DocSyncException("Can't remove opened database.");

		// Only a closed database may delete its file.
		file.delete();
	}

	private void ensureOpen() throws DocSyncException {
		if (!isOpen()) {
			throw new DocSyncException("Database isn't open.");
		}
	}

	public synchronized boolean isOpen() {
		return open;
	}


	public synchronized boolean exists() {
		if (isOpen()) return true;
		return this.file.exists();
	}
	
	public synchronized void shrink() throws DocSyncException {

		ensureOpen();
		
		System.currentTimeMillis();

		try {
	
			// The copy is built as a second database beside this one, at the same path plus
			// ".tmp".
			ObjectDatabase later = new ObjectDatabase(path + ".tmp");
	
			later.initialize();
			// The copy runs while both are open. Both are then closed before the old file is
			// deleted and the temporary one renamed over it.
			this.copyInto(later);
			later.close();
			this.close();
			File old = new File(path);
			File younger = new File(path + ".tmp");
			old.delete();
			younger.renameTo(old);

		}catch(Exception e) {
			// If the failure comes after this.close(), the open() below is skipped and the
			// database stays closed.
			throw new DocSyncException("Can't shrink database", e);
		}

		// Reopens from the renamed file, which reloads the schemas and counters from the copy.
		this.open();
	}

	private void copyInto(ObjectDatabase later) throws DocSyncException, IOException {
		// The catalog and counters are copied first, so the target catalog already lists each
		// schema's stream by name.
		this.catalog.copyTo(later.catalog);
		this.index.copyTo(later.index);

		Vector stores = later.catalog.getEntries();
		for (int i=0; i < stores.size(); i++) {
			CounterStream s = (CounterStream)stores.elementAt(i);
			AbstractObjectStore store = (AbstractObjectStore)schemas.get(s.getName());
			// A catalog entry with no matching loaded store, such as one skipped in loadSchemas(),
			// gets no data exported.
			if (store != null) {
				store.exportTo(s);
			}
		}
	}

	public JeevesInfo exportState() throws DocSyncException {
		ensureOpen();
		JeevesInfo result = new JeevesInfo();
		result.version = catalog.getVersion();
		// The page size is always reported as 8192, not read from the file.
		result.pageSize = 8192;
		for(Enumeration e = schemas.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			// String keys are skipped so each schema is described once, through its Integer key.
			if (key instanceof String) continue;
			result.schemas.addElement(((AbstractObjectStore)schemas.get(key)).describe());
		}
		return result;
	}
}
