/*
 * Keeps one schema's objects in a single stream file as back-to-back records, each an 8-byte
 * object id, a 3-byte header field holding the payload length, then the serialized payload. A
 * deleted record keeps its bytes but has its id overwritten with zero, so every scan still steps
 * over it. An in-memory map from id to payload location is rebuilt from the file on construction
 * and kept in step by every insert, update and delete. An optional primary key adds a second map
 * from key value to id. That map is built by a full scan, either at open time or lazily before the
 * first insert, update, query or query delete.
 */
package serial;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** Schema data file: a sequence of records, each an 11-byte header (object id and length) followed by the serialized object. */
final class RecordStore extends Schema {
    /**
     * Set to null by rollback and commit, after which the store can no longer be used.
     */
    private StreamFile dataFile;
    private TypeDescriptor serializer;

    /**
     * Maps each live object id (Long) to the RecordLocation of its payload; records with id zero
     * never appear here.
     */
    private Hashtable offsets;
    /**
     * Maps primary key value to object id; only meaningful while primaryKey is non-null.
     */
    private Hashtable keyIndex;
    private FieldPath primaryKey;
    /**
     * When true, the key index is built on first need from pendingKeyName instead of at open time.
     */
    private boolean keysPending=false;
    private String pendingKeyName;
    /**
     * Scratch space for one 11-byte record header, shared by every scan and write in this class.
     */
    private byte[] headerBuffer = new byte[1+8+2];
    private long pendingOffset=0, pendingCount, pendingBytes;

    /* CREATE */
    RecordStore(StreamFile fh) throws CountersException {
        super(fh.name, fh.id);
        try {
            dataFile = fh;
            serializer = TypeRegistry.forName(schemaName);
            long objectId = fh.timestamp;
            // The stored last id must carry this schema's prefix in the bits above the low 40.
            // With a prefix of 0x30000000000 and a stored value of 0x30000000005, the check passes
            // and the counter becomes 5.
            if ((objectId & ~0xffffffffffL) != schemaPrefix) {
                throw new CountersException("Wrong last_object_id " + Long.toHexString(objectId) + " in schema '"+schemaName+"' file header.");
            }
            this.objectId = objectId & ~schemaPrefix;
            offsets = new Hashtable();
            loadOffsets();
        }
        catch (Exception e) {
            // Every failure, including the CountersException above, is rewrapped here with an
            // empty message.
            throw new CountersException("", e);
        }
    }
    final StreamFile readHeader() { return dataFile; }
    /**
     * A second call returns at once because dataFile is already null.
     */
    final void rollback() {
        if (dataFile==null) return;
        if (pendingOffset!=0) {
            pendingOffset=0;
            pendingBytes=0;
            pendingCount=0;
        }
        offsets=null;
        primaryKey=null;
        keyIndex=null;
        dataFile=null;
    }
    /**
     * The in-memory map is dropped first. dataFile is cleared in finally, so the store is unusable
     * even when the header write fails.
     */
    final void commit() throws CountersException {
        offsets=null;
        try {
            StreamFile fm = dataFile;
            Database fb = fm.container;
            fb.removeSchema(fm.id);
            fb.streams.removeElement(fm);
            // Rewrites the start of the container's storage from its freshly serialized header, so
            // the removal of the schema is persisted.
            fb.storage.writeAt(0, fb.header.toBytes(), 0, 12, 52);
        } catch (IOException e) {
            throw new CountersException("Can't remove schema", e);
        }
        finally {
            dataFile=null;
        }
    }
    /**
     * Builds a summary line from the in-memory locations only. For live payloads of 20 and 30
     * bytes it reports 2 objects, min 20, max 30 and used 82, because each record adds an 11-byte
     * header.
     */
    final String getTypeName() {
        StringBuffer nm = new StringBuffer();
        nm.append('[').append(getSchemaId()).append("] ").append(getSchemaName());
        Enumeration e = offsets.elements();
        int maxsize = 0, minsize = Integer.MAX_VALUE, used = 0, objects = 0;
        while (e.hasMoreElements()) {
            RecordStore.RecordLocation l = (RecordStore.RecordLocation) e.nextElement();
            if (l.length < minsize) minsize = l.length;
            if (l.length > maxsize) maxsize = l.length;
            used+=(8 + 3+ l.length); // record header plus payload
            objects++;
        }
        // No live objects leaves minsize at its sentinel, so it is reported as 0.
        if (minsize == Integer.MAX_VALUE) minsize = 0;
        nm.append(", objects: ").append(objects).append(", min len: ").append(minsize).append(", max len: ").append(maxsize);
        nm.append(", schema size: ").append(dataFile.size).append(", used bytes: ").append(used);
        return nm.toString();
    }
    final void openWithMode(String key, boolean delayKeys) throws CountersException {
        keysPending=delayKeys;
        if (delayKeys) pendingKeyName=key;
        else {
            open(key);
        }
    }
    /**
     * Called at the start of insert, update, query and query delete, so a delayed key is parsed
     * and indexed exactly once, on the first such call.
     */
    private void ensureKeysLoaded() throws CountersException {
        if (primaryKey==null && keysPending) {
            open(pendingKeyName);
        }
    }
    /**
     * keyIndex and primaryKey are assigned only after the scan succeeds. A null or duplicate key
     * value in the data makes the scan throw, and the key is then not set by this call.
     */
    final void open(String key) throws CountersException {
        FieldPath keyPath = FieldPath.parse(key);
        try {
            keyIndex = buildKeyIndex(keyPath);
            primaryKey = keyPath;
        } catch (Exception e) {
            throw new CountersException("Can't create primary key", e);
        }
    }
    /**
     * Drops the key and any delayed key request. Later inserts then skip uniqueness checks.
     */
    final void close() {
        primaryKey = null;
        keyIndex=null;
        keysPending=false;
    }

    final Object loadObject(Long key) throws CountersException {
        RecordLocation loc = (RecordLocation) offsets.get(key);
        if (loc == null) throw new CountersException("Invalid object key.");
        try {
            return readObject(loc);
        } catch (Exception e) {
            throw new CountersException("Can't get object", e);
        }
    }
    /**
     * With a primary key, the key is extracted and checked for null and duplicates before anything
     * is written. A rejected insert therefore leaves the file untouched.
     */
    final Long storeObject(Object obj) throws CountersException {
        ensureKeysLoaded();
        try {
            if (primaryKey == null) {
                return appendRecord(obj);
            } else {
                Object keyValue = serializer.getField(obj, primaryKey);
                if (keyValue == null) throw new CountersException("Primary key can't be NULL");
                if (keyIndex.containsKey(keyValue))
                    throw new CountersException("Primary key constraint failed, value: " + keyValue);
                Long lid = appendRecord(obj);
                keyIndex.put(keyValue, lid);
                return lid;
            }
        } catch (Exception e) {
            throw new CountersException("Can't insert object.", e);
        }
    }

    final void updateObject(Long key, Object obj) throws CountersException {
        ensureKeysLoaded();
        RecordLocation loc = (RecordLocation) offsets.get(key);
        if (loc == null) throw new CountersException("Invalid object key.");
        try {
            if (primaryKey == null) {
                writeObject(key, loc, obj);
            } else {
                // The old key is decoded from the stored bytes, not taken from the index, so it
                // reflects what is on disk.
                Object oldKeyValue = readKey(loc, primaryKey);
                Object keyValue = serializer.getField(obj, primaryKey);
                if (keyValue==null) throw new CountersException("Primary key can't be NULL");
                // Only a changed key needs the uniqueness check and re-indexing. The index is
                // updated after the write succeeds.
                if (keyValue.equals(oldKeyValue)==false) {
                    // Key value changed, need to recalculate key
                    if (keyIndex.containsKey(keyValue)) throw new CountersException("Primary key constraint failed, value: " + keyValue);

                    writeObject(key, loc, obj);
                    keyIndex.remove(oldKeyValue);
                    keyIndex.put(keyValue, key);
                } else {
                    writeObject(key, loc, obj);
                }
            }
        } catch (Exception e) {
            throw new CountersException("Can't update object", e);
        }
    }

    final void deleteObject(Long key) throws CountersException {
        RecordLocation loc = (RecordLocation) offsets.get(key);
        if (loc == null) throw new CountersException("Invalid object key.");
        try {
            // Deleting the last live object truncates the whole file instead of leaving a single
            // dead record.
            if (offsets.size()==1) clearAll();
            else {
                if (primaryKey == null) {
                    markDeleted(loc);
                    offsets.remove(key);
                } else {
                    // The key must be decoded from the payload while the location is still known,
                    // so the matching index entry can be removed.
                    Object keyValue = readKey(loc, primaryKey);
                    markDeleted(loc);
                    keyIndex.remove(keyValue);
                    offsets.remove(key);
                }
            }
        } catch (Exception e) {
            throw new CountersException("Can't delete object", e);
        }
    }

    /* Queries */
    final ObjectSet query(ObjectQuery q) throws CountersException {
        ensureKeysLoaded();
        try {
            q.checkForPrepare();
            // An equality condition on the primary key is answered from the index with at most one
            // result. Any other query falls back to a full file scan.
            if (primaryKey != null) {
                Object o = q.getEqualsValue(primaryKey);
                if (o != null) {
                    long time = System.currentTimeMillis();
                    Long lc = (Long) keyIndex.get(o);
                    ObjectSet c = new ObjectSet();
                    if (lc!=null) {
                        c.add(lc, readObject((RecordLocation) offsets.get(lc)));
                    }
                    time = System.currentTimeMillis() - time;
                    return c;
                }
            }
            return scanMatching(q);
        } catch (Exception e) {
            throw new CountersException("Can't select object", e);
        }
    }

    final void deleteByQuery(ObjectQuery q) throws CountersException {
        ensureKeysLoaded();
        try {
            // A query reporting isClosed removes every object at once.
            if (q.isClosed()) {
                clearAll();
                return;
            }
            q.checkForPrepare();
            // The labelled block lets a key-equality delete skip the full scan and still fall
            // through to the truncation check below.
            scanForDelete: {
                if (primaryKey != null) {
                    Object keyValue = q.getEqualsValue(primaryKey);
                    if (keyValue != null) {
                        Long obj = (Long) keyIndex.get(keyValue);
                        // An unknown key returns immediately, so the empty-file truncation is not
                        // attempted on this path.
                        if (obj == null) return; // no key found
                        RecordLocation loc = (RecordLocation) offsets.get(obj); // lookup location
                        markDeleted(loc);
                        keyIndex.remove(keyValue);
                        offsets.remove(obj);
                        break scanForDelete;
                    }
                }
                deleteScan(q);
            }
            // Once no live records remain, the file is truncated so that dead records do not keep
            // occupying space.
            if (offsets.size() == 0) dataFile.clear();
        } catch (Exception e) {
            throw new CountersException("Can't delete object", e);
        }
    }

    /**
     * Flushes the database first so the file contents read here include pending writes. Reads then
     * run straight through the file, header then payload. offset only tracks progress against the
     * size captured at the start.
     */
    private ObjectSet scanMatching(ObjectQuery q) throws Exception, CountersException {
        dataFile.database.flush();
        dataFile.setPosition(0);
        ObjectSet c = new ObjectSet();
        byte[] preloadBuff = new byte[100];
        ByteBuffer readBuffer = new ByteBuffer(preloadBuff, 0, preloadBuff.length);
        long fileSize = dataFile.size;
        long offset = 0;

        FieldNode rec = q.getQueryFields();
        while (offset < fileSize) {
            dataFile.read(headerBuffer, 0, 1+8+2);
            long objectId = ByteCodec.readLong(headerBuffer);
            int sz = ByteCodec.readInt(headerBuffer);
            // Payloads larger than the 100-byte starting buffer get a new buffer of exactly that
            // size. The buffer is kept for later records, which can only be smaller or grow it
            // again.
            if (sz > preloadBuff.length) {
                preloadBuff = new byte[sz];
                readBuffer.wrap(preloadBuff, 0, sz);
            }
            dataFile.read(preloadBuff, 0, sz);
            if (objectId != 0) {
                // Without query fields, every live object matches.
                if (rec==null) {
                    readBuffer.setRange(0, sz);
                    c.add(objectId, serializer.readFrom(readBuffer));
                }
                else {
                    rec.reset();
                    readBuffer.setRange(0, sz);
                    // Only the query's fields are decoded into rec for the test. A matching
                    // payload is then decoded again from its start into a full object.
                    serializer.writeTo(rec, readBuffer);
                    if (q.isSuitable(rec)) {
                        readBuffer.setRange(0, sz);
                        c.add(objectId, serializer.readFrom(readBuffer));
                    }
                }
            }
            offset += (1 + 8 + 2 + sz);
        }
        return c;
    }

    /**
     * Unlike scanMatching, this seeks to each record's offset explicitly, because zeroing a header
     * moves the file position to the middle of that record.
     */
    private void deleteScan(ObjectQuery q) throws IOException, CountersException {
        long time=System.currentTimeMillis();
        byte[] preloadBuff = new byte[100];
        ByteBuffer readBuffer = new ByteBuffer(preloadBuff, 0, preloadBuff.length);
        dataFile.setPosition(0);
        int offset = 0;
        int fileSize = dataFile.size;
        FieldNode rec = q.getQueryFields();
        // Ensures the key field is decoded along with the query fields, so a matched record's
        // index entry can be found and removed.
        if (primaryKey != null) rec.ensurePath(primaryKey);
        while (offset < fileSize) {
            dataFile.setPosition(offset);
            dataFile.read(headerBuffer, 0, 1+8+2);
            long objectId = ByteCodec.readLong(headerBuffer);
            int sz = ByteCodec.readInt(headerBuffer);
            if (sz > preloadBuff.length) {
                preloadBuff = new byte[sz];
                readBuffer.wrap(preloadBuff, 0, sz);
            }
            dataFile.read(preloadBuff, 0, sz);
            if (objectId != 0) {
                rec.reset();
                readBuffer.setRange(0, sz);
                serializer.writeTo(rec, readBuffer);
                if (q.isSuitable(rec)) {
                    dataFile.setPosition(offset);
                    // Deletion zeroes only the 8-byte id. The length field stays intact, so later
                    // scans can still step over the dead record.
                    ByteCodec.writeLong(0, headerBuffer);
                    dataFile.write(headerBuffer, 0, 8);
                    offsets.remove(new Long(objectId));
                    if (primaryKey != null) {
                        keyIndex.remove(rec.lookup(primaryKey));
                    }
                }
            }
            offset += (1 + 8 + 2 + sz);
        }
    }
    /**
     * The key index is reset only when a key is active, matching how it is populated.
     */
    private void clearAll() throws IOException {
        offsets = new Hashtable();
        if (primaryKey != null) keyIndex = new Hashtable();
        dataFile.clear();
    }
    private Long appendRecord(Object obj) throws IOException {
        // Pre-increments the counter and ORs in the schema prefix. A counter at 5 yields id
        // prefix|6, and the counter stays at 6.
        long objectId = (++this.objectId) | schemaPrefix;
        ByteBuffer writeBuffer = new ByteBuffer(256);
        writeBuffer.writeLong(objectId);
        // Reserves the 3 header bytes before the payload; the length is written into them at
        // position 8 once the payload size is known.
        writeBuffer.skip(3);
        serializer.setValue(obj, writeBuffer);
        writeBuffer.markLimit();
        int objectLength = writeBuffer.position - 8 - 3;
        writeBuffer.setPosition(8);
        writeBuffer.writeShort(objectLength);
        // Storing the newest id in the file's timestamp is what the constructor reads back to
        // restore the counter.
        dataFile.timestamp=objectId;
        int appendOffset = dataFile.size;
        dataFile.setPosition(appendOffset);
        writeBuffer.setPosition(0);
        dataFile.writeBuffer(writeBuffer);
        Long lid = new Long(objectId);
        // The location points past the 11-byte header. Appending a 40-byte payload to a 200-byte
        // file records offset 211 and length 40.
        offsets.put(lid, new RecordLocation(appendOffset + 8 + 3, objectLength));
        dataFile.flushMeta();
        return lid;
    }
    /**
     * Decodes only the given path from the stored payload, not the whole object.
     */
    private Object readKey(RecordLocation loc, FieldPath path) throws IOException {
        dataFile.setPosition(loc.offset);
        int len = loc.length;
        byte[] buff = new byte[len];
        dataFile.read(buff, 0, len);
        FieldNode rec = new FieldNode();
        rec.ensurePath(path);
        serializer.writeTo(rec, new ByteBuffer(buff, 0, len));
        return rec.lookup(path);
    }

    private Object readObject(RecordLocation loc) throws IOException {
        final int len=loc.length;
        dataFile.setPosition(loc.offset);
        byte[] buff = new byte[len];
        dataFile.read(buff, 0, len);
        return serializer.readFrom(new ByteBuffer(buff, 0, len));
    }
    /**
     * The id is kept across rewrites. The RecordLocation object is updated in place, so the
     * offsets map entry follows a relocated record without being re-put.
     */
    private void writeObject(Long id, RecordLocation loc, Object obj) throws IOException {
        ByteBuffer writeBuffer = new ByteBuffer(loc.length + 8 + 3);
        long objectId = id.longValue();
        writeBuffer.writeLong(objectId);
        writeBuffer.skip(3);
        serializer.setValue(obj, writeBuffer);
        int objectLength = writeBuffer.position - 8 - 3;
        writeBuffer.markLimit();
        writeBuffer.setPosition(8);
        writeBuffer.writeShort(objectLength);
        // Same length: only the payload is overwritten, starting after the 11 header bytes in the
        // buffer, so the existing header stays valid.
        if (objectLength == loc.length) {
            dataFile.setPosition(loc.offset);
            writeBuffer.setPosition(8 + 3);
            dataFile.writeBuffer(writeBuffer);
        } else
        if (offsets.size()==1) {
            dataFile.clear();
            dataFile.setPosition(0);
            writeBuffer.setPosition(0);
            dataFile.writeBuffer(writeBuffer);
            loc.offset = 8 + 1 + 2;
            loc.length = objectLength;
        } else {
            // Otherwise the old record is marked dead through its header start (payload offset
            // minus 11), and the new version is appended at the end of the file.
            dataFile.setPosition(loc.offset - 3 - 8);
            // mark old object as deleted
            ByteCodec.writeLong(0, headerBuffer);
            dataFile.write(headerBuffer, 0, 8);
            int appendOffset = dataFile.size;    // append object
            dataFile.setPosition(appendOffset);
            writeBuffer.setPosition(0);
            dataFile.writeBuffer(writeBuffer);
            loc.offset = appendOffset + 8 + 3;
            loc.length = objectLength;
        }
        dataFile.flushMeta();
    }
    private void markDeleted(RecordLocation loc) throws IOException {
        dataFile.setPosition(loc.offset - 3 - 8);
        ByteCodec.writeLong(0, headerBuffer);
        dataFile.write(headerBuffer, 0, 8);
    }
    /**
     * Rebuilds the id-to-location map by walking every header. Dead records are skipped but still
     * stepped over using their length.
     */
    private void loadOffsets() throws IOException {
        try {
            int fileSize = dataFile.size;
            int offset = 0;
            while (offset < fileSize) {
                dataFile.setPosition(offset);
                dataFile.read(headerBuffer, 0, 1+8+2);
                long objectId = ByteCodec.readLong(headerBuffer);
                int sz = ByteCodec.readInt(headerBuffer);
                if (objectId != 0) offsets.put(new Long(objectId), new RecordLocation(offset + 8 + 3, sz));
                offset += (1 + 8 + 2 + sz);
            }
        } catch (RuntimeException e) {
            System.out.println("ERROR: CacheKeys in ["+getSchemaId()+"] "+schemaName);
            e.printStackTrace();
            // In verbose mode the error is printed and swallowed, leaving the map with only the
            // records read before the failure.
            if (DatabaseOptions.verbose) return;
            throw e;
        } catch (IOException e) {
            System.out.println("ERROR: CacheKeys in ["+getSchemaId()+"] "+schemaName);
            e.printStackTrace();
            if (DatabaseOptions.verbose) return;
            throw e;
        }
    }


    /**
     * Copies only the live records into fHandle, compacting away dead ones. The timestamp and
     * flags are carried over so the id counter survives the copy.
     */
    final void writeHeader(StreamFile fHandle) throws IOException {
        fHandle.timestamp=dataFile.timestamp;
        fHandle.flags=dataFile.flags;
        ByteCodec.writeLong(objectId | schemaPrefix, headerBuffer);
        fHandle.setPosition(0);

        dataFile.setPosition(0);
        int offset = 0;
        int fileSize = dataFile.size;
        byte[] buff = new byte[1024];
        int length=0;
        while (offset < fileSize) {
            dataFile.read(headerBuffer, 0, 1+8+2);
            long objectId = ByteCodec.readLong(headerBuffer);
            length = ByteCodec.readInt(headerBuffer);
            if (objectId != 0) {  // copy only non deleted objects
                if (buff.length < length) {
                    buff = new byte[length];
                }
                dataFile.read(buff, 0, length);
                fHandle.write(headerBuffer, 0, 1+8+2);
                fHandle.write(buff, 0, length);
            } else dataFile.setPosition(offset + 1 + 8 + 2 + length);
            offset += (1 + 8 + 2 + length);
        }
        fHandle.flushMeta();
    }



    /**
     * Builds a key-to-id table from every live record, pre-sized to the known live count. It
     * throws if any key is null or appears twice; a duplicate is detected when put returns an
     * earlier id.
     */
    private Hashtable buildKeyIndex(FieldPath keyPath) throws Exception {
        dataFile.database.flush();

        dataFile.setPosition(0);
        byte[] preloadBuff = new byte[100];
        long objectId;

        long fileSize = dataFile.size;

        Hashtable cacheKeys = offsets.isEmpty() ? new Hashtable() : new Hashtable(offsets.size());
        int sz;

        FieldNode rec = new FieldNode();
        rec.ensurePath(keyPath);

        long offset = 0;
        ByteBuffer readBuffer = new ByteBuffer(preloadBuff, 0, preloadBuff.length);
        while (offset < fileSize) {
            dataFile.read(headerBuffer, 0, 1+8+2);
            objectId = ByteCodec.readLong(headerBuffer);
            sz = ByteCodec.readInt(headerBuffer);
            if (sz > preloadBuff.length) {
                preloadBuff = new byte[sz];
                readBuffer.wrap(preloadBuff, 0, sz);
            }
            dataFile.read(preloadBuff, 0, sz);
            if (objectId != 0) {
                readBuffer.setRange(0, sz);
                rec.reset();
                serializer.writeTo(rec, readBuffer);
                Object o = rec.lookup(keyPath);
                if (o == null) throw new CountersException("Primary key can't be NULL");
                Object old = cacheKeys.put(o, new Long(objectId));
                if (old != null) throw new CountersException("Primary key constraint failed, value: " + o);
            }
            offset += (1 + 8 + 2 + sz);
        }
        return cacheKeys;
    }





    /**
     * Mutable payload position and length of one live record; offset is the byte after its 11-byte
     * header.
     */
    static final class RecordLocation {
        public int offset;
        public int length;
        public RecordLocation(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }
        public final String toString() {
            return "offset: "+offset+", len: "+length;
        }
    }



}
