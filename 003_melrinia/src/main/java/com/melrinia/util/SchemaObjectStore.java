/*
 * Keeps one schema's objects as a sequence of records in a CounterStream, each an 8-byte id, a
 * 3-byte length and the codec-encoded payload, and serves insert, update, delete, select and
 * export on top of it. The constructor scans the stream once to map every live id to its payload
 * offset and length in objectIndex. An optional primary key adds keyIndex, which maps a
 * "name=value;name=value" string to an id and is checked on insert and update. Deleted or moved
 * records stay in place with their id zeroed; every scan skips them, and the stream is reset
 * whenever the last live object goes.
 */
package com.melrinia.util;

import com.melrinia.ui.FieldPath;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

final class SchemaObjectStore extends AbstractObjectStore {
 
  /**
   * Backing stream, set to null by close and drop, after which any other method that touches it
   * fails.
   */
  private CounterStream store;
  private ValueCodec codec;
  /**
   * Maps each live object id (Long) to the OffsetLength of its payload, whose offset is 11 bytes
   * past the record start.
   */
  private Hashtable objectIndex;
  /**
   * Maps each primary key string, such as "a=1;b=x" for key fields a and b, to the Long id holding
   * it; null while no key index is built.
   */
  private Hashtable keyIndex;
  private FieldPath[] keyFields;

  protected boolean keyDefined = false;
  protected String[] keyNames;

  /**
   * Shared scratch space for one 11-byte record header, reused by the scans, the tombstone writes
   * and export, so none of them can run interleaved with another.
   */
  private byte[] headerBuffer = new byte[11];

  private long transactionCount = 0;
  private long batchCount = 0;
  private long flushCount = 0;

  SchemaObjectStore(CounterStream store) throws DocSyncException {
    super(store.getName(), store.getId());

    try {
      this.store = store;
      // Wraps any failure, including the header check below, in a DocSyncException.
      codec = CodecFactory.getTypeByName(schemaName);

      long headerId = store.getKey();

      // the high bits of the stored id must carry this schema's prefix
      if ((headerId & ~0xffffffffffL) != idPrefix) {
        throw new DocSyncException("Wrong last_object_id " + Long.toHexString(headerId) + " in schema '"
            + schemaName + "'" + " file header.");
      }
      // Strips the prefix, leaving the counter that appendObject increments for each new id.
      lastObjectId = (headerId & ~idPrefix);

      objectIndex = new Hashtable();
      // Must come after objectIndex is created, since loadKeys fills it.
      loadKeys();

    } catch (Exception e) {
      throw new DocSyncException("", e);
    }
  }

  @Override
  CounterStream getStore() {
    return store;
  }

  ValueCodec getCodec() {
    return codec;
  }

  @Override
  void close() {

    // A second close, or a close after drop, finds store null and does nothing.
    if (store == null) {
      return;
    }

    if (transactionCount + batchCount + flushCount != 0) {
      flushCount = batchCount = transactionCount = 0;
    }

    objectIndex = null;
    keyFields = null;
    keyIndex = null;

    store.flush();
    store = null;
  }

  @Override
  void drop() throws DocSyncException {
    objectIndex = null;
    try {
      store.remove();
    } catch (IOException e) {
      throw new DocSyncException("Can't remove schema", e);
    } finally {
      store = null;
    }
  }

  void logMessage(String message) {
  }

  void logError(String message) {
  }

  @Override
  String describe() {

    StringBuffer buffer = new StringBuffer();
    // Reports entry count, payload length range and used bytes, where each live record counts its
    // payload plus the 11 header bytes; for payloads of 20 and 30 bytes, used bytes is 72.
    buffer.append('[').append(getSchemaName()).append("] ").append(codec.getName());

    Enumeration entries = objectIndex.elements();
    OffsetLength entry;
    int maxLen = 0;
    int minLen = Integer.MAX_VALUE;
    int usedBytes = 0;

    int count = 0;

    while (entries.hasMoreElements()) {
      entry = (OffsetLength) entries.nextElement();

      if (entry.length < minLen) {
        minLen = entry.length;
      }

      if (entry.length > maxLen) {
        maxLen = entry.length;
      }

      usedBytes += entry.length + 8 + 3;
      count++;
    }

    // With no objects the minimum stays at Integer.MAX_VALUE, so it is shown as 0 instead.
    if (minLen == Integer.MAX_VALUE) {
      minLen = 0;
    }

    buffer.append(", objects: ").append(count);
    buffer.append(", min len: ").append(minLen).append(", max len: ").append(maxLen);
    buffer.append(", schema size: ").append(store.getLength()).append(", used bytes: ").append(usedBytes);

    return buffer.toString();
  }

  @Override
  void setPrimaryKey(String[] keyNames, boolean keyDefined) throws DocSyncException {
    // With keyDefined the index is only built later by ensurePrimaryKey; otherwise it is built now
    // and a duplicate or null key value fails the call.
    this.keyDefined = keyDefined;

    if (keyDefined) {
      this.keyNames = keyNames;
    } else {
      buildPrimaryKeyIndex(keyNames);
    }
  }

  /**
   * Builds the deferred key index on the first insert, update, select or bulk delete after
   * setPrimaryKey with keyDefined; deleteObject does not call it.
   */
  private void ensurePrimaryKey() throws DocSyncException {
    if (keyFields == null && keyDefined) {
      buildPrimaryKeyIndex(keyNames);
    }
  }

  @Override
  void buildPrimaryKeyIndex(String[] keyNames) throws DocSyncException {
    FieldPath[] keyCols = null;
    keyCols = new FieldPath[keyNames.length];

    for (int j = 0; j < keyNames.length; j++) {
      keyCols[j] = FieldPath.parse(keyNames[j]);
    }

    try {
      // keyFields is set only after the scan succeeds, so a duplicate or null key leaves the
      // previous key state untouched.
      keyIndex = buildKeyIndex(keyCols);
      keyFields = keyCols;
    } catch (Exception e) {
      throw new DocSyncException("Can't create primary key", e);
    }
  }

  @Override
  void clearPrimaryKey(String[] keyNames) {
    this.keyNames = null;
    keyFields = null;
    keyIndex = null;
    keyDefined = false;
  }

  @Override
  Object getObject(Long key) throws DocSyncException {

    OffsetLength location = (OffsetLength) objectIndex.get(key);
    if (location == null) {
      throw new DocSyncException("Invalid object key.");
    }

    try {
      return readObject(location);
    } catch (Exception e) {
      throw new DocSyncException("Can't get object", e);
    }
  }

  /**
   * Joins each key field as name=value with ";" in keyFields order; a null value for any field
   * fails the call, and the result is the same form buildKeyIndex stores.
   */
  private String primaryKeyString(Object object) throws DocSyncException {

    Object keyValue;

    String keyString = null;

    for (int j = 0; j < keyFields.length; j++) {

      keyValue = codec.getValue(object, keyFields[j]);

      if (keyValue == null) {
        throw new DocSyncException("Value in primary key can't be NULL");
      }

      if (keyString == null) {
        keyString = keyFields[j].getName() + "=" + keyValue.toString();
      } else {
        keyString = keyString + ";" + keyFields[j].getName() + "=" + keyValue.toString();
      }
    }

    return keyString;
  }

  @Override
  Long insertObject(Object object) throws DocSyncException {
    // Without a primary key the object is appended with no uniqueness check.
    ensurePrimaryKey();

    try {
      if (keyFields == null) {
        return appendObject(object);
      }

      String keyString = primaryKeyString(object);

      if (keyString == null) {
        throw new DocSyncException("Primary key can't be NULL");
      }

      if (keyIndex.containsKey(keyString)) {
        throw new DocSyncException("Primary key constraint failed, value: " + keyString);
      }

      // The key is registered only after the append succeeds, so a failed write leaves keyIndex
      // unchanged.
      Long id = appendObject(object);

      keyIndex.put(keyString, id);

      return id;

    } catch (Exception e) {
      throw new DocSyncException("Can't insert object.", e);
    }
  }

  @Override
  void updateObject(Long id, Object object) throws DocSyncException {
    ensurePrimaryKey();

    OffsetLength location = (OffsetLength) objectIndex.get(id);
    if (location == null) {
      throw new DocSyncException("Invalid object key.");
    }

    try {
      if (keyFields == null) {
        writeObject(id, location, object);
      } else {
        // The new key string is built from the incoming object while the old one is rebuilt field
        // by field from the record as stored on disk.
        String newKey = primaryKeyString(object);
        String oldKey = null;

        Object oldValue;
        Object newValue;

        for (int j = 0; j < keyFields.length; j++) {
          oldValue = readField(location, keyFields[j]);
          newValue = codec.getValue(object, keyFields[j]);

          if (newValue == null) {
            throw new DocSyncException("Value in primary key can't be NULL");
          }

          if (oldKey == null) {
            oldKey = keyFields[j].getName() + "=" + oldValue.toString();
          } else {
            oldKey = oldKey + ";" + keyFields[j].getName() + "=" + oldValue.toString();
          }

          if (!newValue.equals(oldValue) && keyIndex.containsKey(newKey)) {
            throw new DocSyncException("Value in primary key constraint failed, value: " + newValue);
          }
        }

        // keyIndex is touched only when the key string changes; writeObject updates location in
        // place, so objectIndex needs no new put.
        if (!newKey.equals(oldKey)) {
          keyIndex.remove(oldKey);
          keyIndex.put(newKey, id);
        }

        writeObject(id, location, object);
      }

    } catch (Exception e) {
      throw new DocSyncException("Can't update object", e);
    }
  }

  @Override
  void deleteObject(Long id) throws DocSyncException {

    OffsetLength location = (OffsetLength) objectIndex.get(id);
    if (location == null) {
      throw new DocSyncException("Invalid object key.");
    }

    try {
      // With one object left, resetIndex empties both indexes and the stream instead of writing a
      // tombstone.
      if (objectIndex.size() == 1) {
        // deleting the last object clears the whole store
        resetIndex();

      } else {

        if (keyFields == null) {
          invalidateRecord(location);
          objectIndex.remove(id);

        } else {
          Object value;
          String key = "";

          // Rebuilds the stored key string from the record on disk so the matching keyIndex entry
          // can be removed.
          for (int j = 0; j < keyFields.length; j++) {
            value = readField(location, keyFields[j]);
            key = key + (key.length() == 0 ? "" : ";") + keyFields[j].getName() + "=" + value.toString();
          }

          invalidateRecord(location);
          keyIndex.remove(key);
          objectIndex.remove(id);
        }
      }

    } catch (Exception e) {
      throw new DocSyncException("Can't delete object", e);
    }
  }

  @Override
  SortableObjectSet selectObject(ObjectQuery query) throws DocSyncException {
    ensurePrimaryKey();

    try {
      Object keyCondition;
      Long id;

      query.refresh();

      // When the query pins every key field by equality, the value it returns is looked up
      // directly in keyIndex, so a hit needs it to equal a key string built here; otherwise every
      // record is scanned.
      if (keyFields != null && (keyCondition = query.getEqualityPairs(keyFields)) != null) {
        long startTm = System.currentTimeMillis();
        id = (Long) keyIndex.get(keyCondition);

        SortableObjectSet queryResult = new SortableObjectSet();
        if (id != null) {
          queryResult.addEntry(id.longValue(), readObject((OffsetLength) objectIndex.get(id)));
        }

        long elapsed = System.currentTimeMillis() - startTm;

        return queryResult;

      } else {
        return scanObjects(query);
      }

    } catch (Exception e) {
      throw new DocSyncException("Can't select object", e);
    }
  }

  @Override
  int deleteObjects(ObjectQuery query) throws DocSyncException {
    ensurePrimaryKey();
    int count = 0;

    try {
      
      // A closed query deletes everything: the count is the number of live objects before the
      // reset.
      if (query.isClosed()) {
        count = objectIndex.size();
        resetIndex();
        return count;
      }

      query.refresh();

      Object keyCondition;

      if (keyFields != null && (keyCondition = query.getEqualityPairs(keyFields)) != null) {
        Long id = (Long) keyIndex.get(keyCondition);
        if (id == null) {
          return 0;
        }

        invalidateRecord((OffsetLength) objectIndex.get(id));
        keyIndex.remove(keyCondition);
        objectIndex.remove(id);

        count = 1;

      } else {
        count = deleteByScan(query);
      }

      // Truncates the stream once no live object remains, dropping all tombstones.
      if (objectIndex.size() == 0) {
        store.reset();
      }

      return count;

    } catch (Exception e) {
      throw new DocSyncException("Can't delete object", e);
    }
  }

  /**
   * Reads records one after another from position 0; payloads of deleted records are read too,
   * which keeps the stream position on the next header.
   */
  private SortableObjectSet scanObjects(ObjectQuery query) throws IOException {
    long readTm = 0;
    long unmarshalTm = 0;
    long queryTm = 0;


    store.setPosition(0);

    SortableObjectSet queryResult = new SortableObjectSet();

    int bufferLen = 100;
    byte[] buffer = new byte[bufferLen];
    DataNode queryData;
    int objectSize;

    long fileLength = store.getLength();
    long filePos = 0;
    ByteBuffer byteBuffer = new ByteBuffer(buffer, 0, buffer.length);

    queryData = query.getResult();

    while (filePos < fileLength) {

      store.read(headerBuffer, 0, 11);
      long recordId = RecordHeader.getId(headerBuffer);
      objectSize = RecordHeader.getLength(headerBuffer);

      if (objectSize > buffer.length) {
        buffer = new byte[objectSize];
        byteBuffer.wrap(buffer, 0, buffer.length);
      }

      store.read(buffer, 0, objectSize);

      if (recordId != 0) {
        // Without query data every live record is returned; otherwise the payload is decoded into
        // queryData for matching and decoded again in full only when it matches.
        if (queryData == null) {
          byteBuffer.setRange(0, objectSize);
          queryResult.addEntry(recordId, codec.decode(byteBuffer));
        } else {
          queryData.reset();
          byteBuffer.setRange(0, objectSize);
          codec.decodeInto(queryData, byteBuffer);

          if (query.matches(queryData)) {
            byteBuffer.setRange(0, objectSize);
            queryResult.addEntry(recordId, codec.decode(byteBuffer));
          }
        }
      }

      // Advances past the 11-byte header and the payload, e.g. a 20-byte record at 0 puts the next
      // header at 31.
      filePos += 11 + objectSize;
    }

    if (readTm + unmarshalTm + queryTm == 0) {
      long done = 1;
    }

    return queryResult;
  }

  private int deleteByScan(ObjectQuery query) throws IOException {
    long startTm = System.currentTimeMillis();

    int count = 0;
    int bufferLen = 100;
    byte[] buffer = new byte[bufferLen];
    ByteBuffer byteBuffer = new ByteBuffer(buffer, 0, buffer.length);

    store.setPosition(0);

    int filePos = 0;
    int objectSize;

    int fileLength = store.getLength();
    DataNode queryData = query.getResult();
    // Adds the key paths to the query data so each matching record's key values are decoded and
    // its keyIndex entry can be rebuilt and removed.
    if (keyFields != null) {
      for (int i = 0; i < keyFields.length; i++) {
        queryData.putPath(keyFields[i]);
      }
    }

    while (filePos < fileLength) {

      // Seeks for every record because the tombstone write below moves the stream position.
      store.setPosition(filePos);

      store.read(headerBuffer, 0, 11);
      long recordId = RecordHeader.getId(headerBuffer);
      objectSize = RecordHeader.getLength(headerBuffer);

      if (objectSize > buffer.length) {
        buffer = new byte[objectSize];
        byteBuffer.wrap(buffer, 0, buffer.length);
      }

      store.read(buffer, 0, objectSize);

      if (recordId != 0) {
        queryData.reset();
        byteBuffer.setRange(0, objectSize);
        codec.decodeInto(queryData, byteBuffer);
        if (query.matches(queryData)) {
          // mark the record as deleted by zeroing its id
          store.setPosition(filePos);
          RecordHeader.putId(0, headerBuffer);
          // Only the 8 id bytes are overwritten; the length stays so later scans can still step
          // over the record.
          store.write(headerBuffer, 0, 8);

          objectIndex.remove(new Long(recordId));

          if (keyFields != null) {
            Object value;
            String key = "";

            for (int k = 0; k < keyFields.length; k++) {
              value = queryData.getPath(keyFields[k]);
              key = key + (key.length() == 0 ? "" : ";") + keyFields[k].getName() + "=" + value.toString();
            }

            keyIndex.remove(key);
          }

          count++;
        }
      }

      filePos += 11 + objectSize;
    }

    return count;
  }

  /**
   * Replaces the indexes rather than clearing them; keyIndex is recreated only if a key is active.
   */
  private void resetIndex() throws IOException {
    objectIndex = new Hashtable();

    if (keyFields != null) {
      keyIndex = new Hashtable();
    }

    store.reset();
  }

  private Long appendObject(Object object) throws IOException {
    // Takes the next counter value and puts the schema prefix back in the high bits, e.g. counter
    // 5 gives counter 6 under the prefix.
    long id = ++lastObjectId | idPrefix;

    ByteBuffer byteBuffer = new ByteBuffer(256);
    byteBuffer.writeLong(id);
    // Leaves 3 bytes for the length, filled in after encoding once the payload size is known.
    byteBuffer.skip(3);

    codec.encode(object, byteBuffer);
    byteBuffer.limitToPosition();

    // Payload size is everything written after the 11-byte header.
    int objectSize = byteBuffer.getPosition() - 8 - 3;

    byteBuffer.setPosition(8);
    byteBuffer.writeMedium(objectSize);

    // Stores the new id as the stream key, which the constructor checks and restores from on the
    // next open.
    store.setKey(id);

    // New records always go at the current end of the stream.
    int offset = store.getLength();

    store.setPosition(offset);

    byteBuffer.setPosition(0);
    store.write(byteBuffer);

    Long idObject = new Long(id);
    // The index keeps the payload offset, i.e. the record start plus the 11 header bytes.
    objectIndex.put(idObject, new OffsetLength(offset + 8 + 3,
        objectSize));

    store.flush();

    return idObject;
  }

  /**
   * Decodes only the requested field path from the stored payload and returns its value, or
   * whatever the codec leaves at that path.
   */
  private Object readField(OffsetLength location, FieldPath column) throws IOException {

    store.setPosition(location.offset);

    int len = location.length;
    byte[] buf = new byte[len];
    store.read(buf, 0, len);

    DataNode result = new DataNode();
    result.putPath(column);
    codec.decodeInto(result, new ByteBuffer(buf, 0, buf.length));

    return result.getPath(column);
  }

  private Object readObject(OffsetLength location) throws IOException {

    store.setPosition(location.offset);

    int len = location.length;
    byte[] buf = new byte[len];
    store.read(buf, 0, len);

    return codec.decode(new ByteBuffer(buf, 0, buf.length));
  }

  private void writeObject(Long id, OffsetLength location, Object object) throws IOException {

    // Sized from the old payload so an encoding of the same size fits without growth.
    ByteBuffer buf = new ByteBuffer(location.length + 8 + 3);
    buf.writeLong(id.longValue());
    buf.skip(3);
    int len;

    codec.encode(object, buf);
    len = buf.getPosition() - 8 - 3;
    buf.limitToPosition();
    buf.setPosition(8);
    buf.writeMedium(len);

    // Same length: the buffer's position is still just past the header, so only the payload is
    // written over the old one at location.offset.
    if (len == location.length) {
      store.setPosition(location.offset);
      store.write(buf);

    } else {
      // A different length cannot fit in place, so the record is either rewritten at offset 0 of
      // an emptied stream or tombstoned and appended at the end.
      if (objectIndex.size() == 1) {
        // if single object -> reset store
        store.reset();
        int offset = 0;
        store.setPosition(offset);

        buf.setPosition(0);
        store.write(buf);

        // Updates the shared OffsetLength object held in objectIndex, so the index follows the
        // move with no new put.
        location.offset = offset + 8 + 3;
        location.length = len;

      } else {
        store.setPosition(location.offset - 3 - 8);
        RecordHeader.putId(0, headerBuffer);
        store.write(headerBuffer, 0, 8);

        int offset = store.getLength();
        store.setPosition(offset);

        buf.setPosition(0);
        store.write(buf);

        location.offset = offset + 8 + 3;
        location.length = len;
      }
    }

    store.flush();
  }

  /**
   * Steps back from the payload offset over the 3 length bytes and 8 id bytes to zero the id.
   */
  private void invalidateRecord(OffsetLength location) throws IOException {

    store.setPosition(location.offset - 3 - 8);
    RecordHeader.putId(0, headerBuffer);
    store.write(headerBuffer, 0, 8);
  }

  /**
   * Walks headers from offset 0, seeking to each one, and indexes every record whose id is not
   * zero.
   */
  private void loadKeys() throws IOException {
    Long recordId;

    try {
      int filePos = 0;
      byte[] tmp = headerBuffer;

      int objectSize;
      int fileLength = store.getLength();

      while (filePos < fileLength) {
        store.setPosition(filePos);

        store.read(tmp, 0, 11);
        recordId = new Long(RecordHeader.getId(tmp));
        objectSize = RecordHeader.getLength(tmp);

        if (recordId.longValue() != 0) {
          objectIndex.put(recordId, new OffsetLength(filePos + 8 +
              3, objectSize));
        }

        filePos += 11 + objectSize;
      }
    } catch (RuntimeException e) {
      System.out.println("ERROR: CacheKeys in [" + getSchemaName() + "] " + schemaName);
      e.printStackTrace();

      // In debug mode the failure is only printed and the partly built index is kept.
      if (!ObjectDatabase.debug) {
        throw e;
      }
    } catch (IOException e) {
      System.out.println("ERROR: CacheKeys in [" + getSchemaName() + "] " + schemaName);
      e.printStackTrace();

      if (!ObjectDatabase.debug) {
        throw e;
      }
    }
  }

  @Override
  void exportTo(CounterStream targetStore) throws IOException {
    targetStore.setKey(store.getKey());
    targetStore.setFlags(store.getFlags());

    RecordHeader.putId(lastObjectId | idPrefix, headerBuffer);

    int filePos = 0;
    targetStore.setPosition(0);
    store.setPosition(0);
    long fileLength = store.getLength();

    int objectSize;
    byte[] buf = new byte[1024];

    long recordId;

    while (filePos < fileLength) {
      store.read(headerBuffer, 0, 11);
      recordId = RecordHeader.getId(headerBuffer);
      objectSize = RecordHeader.getLength(headerBuffer);

      if (recordId != 0) {
        if (buf.length < objectSize) {
          buf = new byte[objectSize];
        }

        store.read(buf, 0, objectSize);

        targetStore.write(headerBuffer, 0, 11);
        targetStore.write(buf, 0, objectSize);
      } else {
        // Deleted records are skipped by seeking past their payload instead of reading it.
        store.setPosition(filePos + 8 + 3 + objectSize);
      }

      filePos += 11 + objectSize;
    }
    targetStore.flush();
  }

  private Hashtable buildKeyIndex(FieldPath[] keyFields) throws DocSyncException, IOException {
    long readTm = 0;
    long queryTm = 0;

    store.setPosition(0);

    byte[] buffer = new byte[100];
    long recordId;

    long filePos = 0;
    long fileLength = store.getLength();
    // Scans every record and builds a fresh key index; a null key value or a key string seen twice
    // fails the whole build.
    Hashtable keyIdx = objectIndex.isEmpty() ? new Hashtable() : new Hashtable(objectIndex.size());
    DataNode queryData = new DataNode();
    for (int i = 0; i < keyFields.length; i++) {
      queryData.putPath(keyFields[i]);
    }
    ByteBuffer byteBuffer = new ByteBuffer(buffer, 0, buffer.length);
    String keyString;
    int objectSize;

    while (filePos < fileLength) {

      store.read(headerBuffer, 0, 11);
      recordId = RecordHeader.getId(headerBuffer);
      objectSize = RecordHeader.getLength(headerBuffer);

      if (objectSize > buffer.length) {
        buffer = new byte[objectSize];
        byteBuffer.wrap(buffer, 0, buffer.length);
      }
      store.read(buffer, 0, objectSize);

      if (recordId != 0) {
        byteBuffer.setRange(0, objectSize);

        queryData.reset();
        // Decodes only the key field paths registered in queryData above, not the whole object.
        codec.decodeInto(queryData, byteBuffer);

        keyString = null;

        for (int j = 0; j < keyFields.length; j++) {

          Object keyValue = queryData.getPath(keyFields[j]);

          if (keyValue == null) {
            throw new DocSyncException("Value in primary key can't be NULL");
          }

          if (keyString == null) {
            keyString = keyFields[j].getName() + "=" + keyValue.toString();
          } else {
            keyString = keyString + ";" + keyFields[j].getName() + "=" + keyValue.toString();
          }
        }

        if (keyString == null) {
          throw new DocSyncException("Primary key can't be NULL");
        }

        // put returns the id already stored for this key string, which means two records share it.
        Object res = keyIdx.put(keyString, new Long(recordId));
        if (res != null) {
          throw new DocSyncException("Primary key constraint failed, value: " + keyString);
        }
      }

      filePos += 11 + objectSize;
    }


    return keyIdx;
  }
}
