/*
 * Base for object stores whose 64-bit keys hold a 24-bit schema id in the top bits and an object
 * id in the low 40. Either constructor rejects a schema id wider than 24 bits and keeps it
 * pre-shifted in idPrefix. getKey joins that prefix with lastObjectId, which this class never
 * assigns.
 */
package com.melrinia.util;

import java.io.IOException;

abstract class AbstractObjectStore
{
  static final int   SCHEMA_BITS = 24;
  /**
   * Top 24 bits of a key; LOW_MASK keeps the other 40.
   */
  static final long  HIGH_MASK   = 0xffffffL << 40;
  static final long  LOW_MASK    = ~HIGH_MASK & 0x000000ffffffffffL;

  protected long     idPrefix;
  protected long     lastObjectId;
  protected String   schemaName;

  AbstractObjectStore (CounterStream input) throws DocSyncException, IOException {
    // The name is read before the id, so the stream must hold them in that order.
    String name = input.readString();
    int   schemaId = input.readInt();

    // The unsigned shift rejects any id of 2^24 or more, and every negative id.
    if ( (schemaId >>> SCHEMA_BITS) != 0 )
      throw new DocSyncException("Wrong schema id: "+schemaId);

    schemaName = name;
    idPrefix = (long)schemaId << 40;
  }

  AbstractObjectStore (String schemaName, int schemaId) throws DocSyncException {
    if ( (schemaId >>> SCHEMA_BITS) != 0 )
      throw new DocSyncException("Wrong schema id: "+schemaId);

    if ( schemaName == null )
      throw new DocSyncException("Schema name can not be null");

    this.schemaName = schemaName;
    idPrefix = (long)schemaId << 40;
  }

  int getSchemaId() {
    return (int)(idPrefix >>> 40);
  }

  Long getKey() {
    // For schema id 5 and lastObjectId 7 the key is 0x0000050000000007.
    return new Long(lastObjectId | idPrefix);
  }

  String getSchemaName() {
    return schemaName;
  }

  abstract CounterStream getStore();
  abstract void     close();
  abstract void     drop() throws DocSyncException;
  abstract String   describe();
  abstract void     setPrimaryKey (String[] keyNames, boolean keyDefined) throws DocSyncException;
  abstract void     buildPrimaryKeyIndex (String[] keyNames) throws DocSyncException;
  abstract void     clearPrimaryKey (String[] keyNames);
  abstract Object   getObject (Long key) throws DocSyncException;
  abstract Long     insertObject (Object object) throws DocSyncException;
  abstract void     updateObject (Long id, Object object) throws DocSyncException;
  abstract void     deleteObject (Long id) throws DocSyncException;
  abstract SortableObjectSet selectObject (ObjectQuery query) throws DocSyncException;
  abstract int      deleteObjects (ObjectQuery query) throws DocSyncException;
  abstract void     exportTo (CounterStream targetStore) throws IOException;
}
