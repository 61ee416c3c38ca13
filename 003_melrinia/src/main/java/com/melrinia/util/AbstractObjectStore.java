package com.melrinia.util;

import java.io.IOException;

abstract class AbstractObjectStore
{
  /**
   * A key packs the schema id into the top 24 bits (bits 40 to 63) and the index into the low 40
   * bits.
   */
  static final int   SCHEMA_BITS = 24;
  static final long  HIGH_MASK   = 0xffffffL << 40;
  static final long  LOW_MASK    = ~HIGH_MASK & 0x000000ffffffffffL;

  protected long     schemaField;
  protected long     index;
  protected String   schemaName;

  AbstractObjectStore (CounterStream input) throws DocSyncException {
    // The name is read before the id, so the stream must hold them in that order.
    String name = input.readString();
    int   schemaId = input.readInt();

    // The unsigned shift also rejects negative ids; e.g. 0x1000000 needs 25 bits and fails.
    if ( (schemaId >>> SCHEMA_BITS) != 0 )
      throw new DocSyncException("Wrong schema id: "+schemaId);

    schemaName = name;
    schemaField = (long)schemaId << 40;
  }

  AbstractObjectStore (String schemaName, int schemaId) throws DocSyncException {
    if ( (schemaId >>> SCHEMA_BITS) != 0 )
      throw new DocSyncException("Wrong schema id: "+schemaId);

    if ( schemaName == null )
      throw new DocSyncException("Schema name can not be null");

    this.schemaName = schemaName;
    schemaField = (long)schemaId << 40;
  }

  int getSchemaId() {
    return (int)(schemaField >>> 40);
  }

  Long getKey() {
    // E.g. schema id 3 and index 5 give 0x0000030000000005; an index of 2^40 or more would overlap
    // the schema bits.
    return new Long(index | schemaField);
  }

  String getSchemaName() {
    return schemaName;
  }

  abstract String   getTypeName();
  abstract void     parse (String[] names) throws DocSyncException;
  abstract void     parseWithFlag (String[] names, boolean useSpecialFormat) throws DocSyncException;
  abstract void     storeValues (String[] values);
  abstract Long     lookupKey (Object value) throws DocSyncException;
  abstract Object   fetchValue (Long key) throws DocSyncException;
  abstract SortableObjectSet createCursor (ObjectQuery query) throws DocSyncException;
  abstract void     putValue (Long key, Object value) throws DocSyncException;
  abstract void     removeKey (Long key) throws DocSyncException;
  abstract int      countOf (ObjectQuery query) throws DocSyncException;
  abstract void     flush() throws DocSyncException;
  abstract void     reset();
  abstract void     writeTo (CounterStream output) throws IOException;
  abstract CounterStream newStream();
}
