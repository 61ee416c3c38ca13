/*
 * Base for storage backends: holds a schema name and a 24-bit schema id, pre-shifted into bits 40
 * to 63 so it can be ORed into 64-bit object ids. Subclasses supply open, store, load, query,
 * update, delete, commit and rollback, plus header reading and writing.
 */
package serial;

import java.io.IOException;

abstract class Schema {
	private static int schemaIdBits = 24;
	// the upper 24 bits of an object id hold the schema id, the lower 40 bits the object number
	private static long highBitsMask = 0xFFFFFF0000000000L;
	/**
	 * Covers the low 40 bits, which hold the object number.
	 */
	private static long lowBitsMask = 0xFFFFFFFFFFL;
	protected long objectId;
	protected long schemaPrefix;
	protected String schemaName;
	
	private Schema(StreamFile header) throws CountersException {
		String name = header.schemaName;
		int id = header.schemaId;
		// The unsigned shift rejects negative ids too; 0xFFFFFF passes, but 0x1000000 fails.
		if ((id >>> schemaIdBits) != 0) {
			throw new CountersException("Wrong schema id: " + id);
		}
		this.schemaName = name;
		// For example, id 3 gives a prefix of 0x30000000000.
		this.schemaPrefix = (long)id << (40);
	}
	
	Schema(String name, int id) throws CountersException {
		if ((id >>> schemaIdBits) != 0) {
			throw new CountersException("Wrong schema id: " + id);
		}
		if (name == null) {
			throw new CountersException("Schema name can not be null");
		}
		this.schemaName = name;
		this.schemaPrefix = (long)id << (40);
	}
	
	final int getSchemaId() {
		// Reverses the shift done in the constructor, giving back the original id.
		return (int)(schemaPrefix >>> (40));
	}
	
	private Long buildObjectId() {
		// Assumes objectId fits in 40 bits; an objectId of 5 under id 3 gives 0x30000000005.
		long result = objectId | schemaPrefix;
		return new Long(result);	
	}

	final String getSchemaName() {
		return schemaName;
	}
	
	
	abstract String getTypeName();
	
	abstract void open(String location) throws CountersException;
	
	abstract void openWithMode(String location, boolean forWrite) throws CountersException;
	
	abstract void close();
	
	abstract Long storeObject(Object object) throws CountersException;
	
	abstract Object loadObject(Long objectID) throws CountersException;
	
	abstract ObjectSet query(ObjectQuery query) throws CountersException;
	
	abstract void updateObject(Long objectId, Object object) throws CountersException;
	
	abstract void deleteObject(Long objectId) throws CountersException;
	
	abstract void deleteByQuery(ObjectQuery query) throws CountersException;
	
	abstract void commit() throws CountersException;
	
	abstract void rollback();

	abstract void writeHeader(StreamFile header) throws IOException;
	
	abstract StreamFile readHeader();
}
