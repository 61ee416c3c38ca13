/*
 * Keeps variable-size metadata records inside a DatabaseFile. Page 0 holds a 12-byte header of
 * magic, version and block size, then the saved state of a PagedFile whose contents are the
 * records, each starting with an int id and an int size. open or create must run before the entry
 * methods. The metas list mirrors every record, free ones included, and allocateMeta and freeMeta
 * keep it in step with the file by first-fit splitting and merging of free records.
 */
package com.melrinia.util;

import java.io.IOException;
import java.util.Vector;

class MetaDatabase {

    final static int HEADER_SIZE = 12;
    /**
     * 52 bytes of PagedFile state follow the 12-byte header, so together they fill the 64-byte
     * buffer written by create.
     */
    final static int BLOCK_SIZE = 12 + 8 + 32;

    private final static int FREE_ID = -1;
    private final static int DATA_ID = 0;
    private final static int MAGIC = 0x4A534D43;
    private final static int VERSION = 1504;

    private DatabaseFile file;
    private PagedFile metaFile;
    private CounterStream counters;
    private Vector blocks = new Vector(); // <CounterStream>
    /**
     * One entry per record, free ones included, in position order; the triple holds id, position
     * and size.
     */
    private Vector metas = new Vector(); // <IntTriple>

    MetaDatabase(DatabaseFile file) {
        this.file = file;
    }

    DatabaseFile getFile() {
        return file;
    }

    void open() throws DocSyncException {
        try {
            file.open();

            byte[] hd = file.readPage(0);
            ByteBuffer bb = new ByteBuffer(hd, 0, DatabaseFile.PAGE_SIZE);

            int magic = bb.readInt();
            int version = bb.readInt();

            if (magic != MAGIC)
                throw new ChainedException2("Database format error M0001");
            if (version != VERSION)
                throw new ChainedException2("Database format error V0001");

            // skip size
            bb.skip(4);
            bb.setRange(HEADER_SIZE, BLOCK_SIZE);

            metaFile = new PagedFile(file, bb);
            metaFile.setPosition(0);
            byte[] header = new byte[8];
            ByteBuffer headerBuffer = new ByteBuffer(header, 0, 8);
            // Records sit back to back, so pos advances by each size: sizes 40 and 24 place
            // records at 0 and 40, and the loop stops at 64.
            for (int pos = 0; pos < metaFile.getLength(); ) {
                metaFile.read(header, 0, 8);
                // Rewinds the reused 8-byte buffer so the two readInt calls decode the header just
                // read.
                headerBuffer.clear();
                int id = headerBuffer.readInt();
                int size = headerBuffer.readInt();
                ByteBuffer block = new ByteBuffer(size);
                // The id and size were already read, so only size minus 8 payload bytes remain for
                // this record.
                metaFile.read(block.getArray(), 0, block.capacity() - 8);
                if (id == DATA_ID) {
                    if (counters != null)
                        throw new ChainedException2("Database format error E0001");

                    counters = new CounterStream(this, id, size, block);
                }
                else if (id != FREE_ID) {
                    CounterStream lor = new CounterStream(this, id, size, block);
                    blocks.addElement(lor);
                }
                IntTriple rec = new IntTriple(id, pos, size);
                metas.addElement(rec);
                pos += size;
            }

            if (counters == null)
                throw new ChainedException2("Database format error E0002");
        }
        catch (Exception ex) {
            throw new DocSyncException("Can't open database file.", ex);
        }
    }

    void create() throws DocSyncException {
        try {
            file.create();
            file.allocatePages(1); // allocate the first block
            metaFile = new PagedFile(file);
            ByteBuffer bb = new ByteBuffer(64);
            bb.writeInt(MAGIC);
            bb.writeInt(VERSION);
            bb.writeInt(BLOCK_SIZE);
            bb.writeBytes(metaFile.toBytes());
            file.writePage(0, bb.getArray(), 0, 0, 64);
            // listUpdate false keeps the counters record out of blocks, as open does.
            counters = createEntry(DATA_ID, "#counters", false);
        }
        catch (Exception ex) {
            throw new DocSyncException("Can't create database file.", ex);
        }
    }

    void close() {
        // close pages & data
        metaFile.flush();
        file.close();
    }

    void copyTo(MetaDatabase database) throws IOException {
        database.metaFile.setRecordCount(metaFile.getRecordCount());

        for (int i = 0; i < blocks.size(); i++) { // the counters entry is not copied
            CounterStream s = (CounterStream) blocks.elementAt(i);
            // Only each entry's id and name reach the target, which builds and stores fresh
            // headers in its own file.
            database.createEntry(s.getId(), s.getName(), true);
        }
    }

    CounterStream getCountersEntry() {
        return counters;
    }

    Vector getEntries() {
        // Vector.clone is shallow: callers may change the copy's list, but they share the
        // CounterStream objects.
        return (Vector) blocks.clone();
    }

    CounterStream addEntry(String name) throws DocSyncException {
        // create new entry in metadata database
        try {
            // The new id is the record count plus one and also becomes the new count: count 3
            // gives id 4.
            int nextId = metaFile.getRecordCount();
            metaFile.setRecordCount(++nextId);
            return createEntry(nextId, name, true);
        }
        catch (IOException ex) {
            throw new DocSyncException("", ex);
        }
    }

    private CounterStream createEntry(int id, String name, boolean listUpdate) throws IOException {
        CounterStream lor = new CounterStream(this, id, name);
        // open reads each record's first 8 bytes as id and size, so the header built here must
        // begin with them; allocateMeta writes nothing at the allocated position.
        byte[] data = lor.buildHeader();
        int size = data.length;
        IntTriple meta = allocateMeta(id, size);
        metaFile.setPosition(meta.second);
        metaFile.write(data, 0, size);
        file.writePage(0, metaFile.toBytes(), 0, HEADER_SIZE, BLOCK_SIZE);
        if (listUpdate)
            blocks.addElement(lor);
        return lor;
    }

    void updateEntry(CounterStream lor) throws IOException {
        IntTriple meta = findMeta(lor.getId());
        byte[] data = lor.buildHeader();
        int size = data.length;
        // A header of unchanged size is rewritten in place; otherwise the record may move.
        if (meta.third != size) {
            meta = reallocateMeta(meta.first, size);
        }
        metaFile.setPosition(meta.second);
        metaFile.write(data, 0, size);
        file.writePage(0, metaFile.toBytes(), 0, HEADER_SIZE, BLOCK_SIZE);
    }

    void removeEntry(CounterStream lor) throws IOException {
        // free resources in metadata database
        freeMeta(lor.getId());
        blocks.removeElement(lor);
        file.writePage(0, metaFile.toBytes(), 0, HEADER_SIZE, BLOCK_SIZE);
    }

    private IntTriple allocateMeta(int id, int size) throws IOException {
        // Below 8 bytes there is no room for the id and size header.
        if (size < 8)
            throw new ChainedException2("Internal error. Invalid meta size: " + size);
        int count = metas.size();
        for (int i = 0; i < count; i++) {
            IntTriple curr = (IntTriple) metas.elementAt(i);
            if (curr.first != FREE_ID)
                continue;
            // First fit: an exact size is reused, and a larger gap is split only if at least 8
            // bytes remain for the free remainder's header. A 60-byte gap takes a 40-byte record
            // and leaves 20 free bytes at position plus 40, but a 55-byte request skips it.
            if (curr.third == size) {
                curr.first = id;
                return curr;
            }
            else if (curr.third >= size + 8) {
                IntTriple next = new IntTriple(FREE_ID, curr.second + size, curr.third - size);
                metas.insertElementAt(next, i + 1);
                // write free meta info
                metaFile.setPosition(next.second);
                metaFile.writeInt(FREE_ID);
                metaFile.writeInt(next.third);
                metaFile.write(new byte[next.third - 4 - 4], 0, next.third - 4 - 4);
                curr.first = id;
                curr.third = size;
                return curr;
            }
        }
        // With no fitting gap the record is appended at the current end of metaFile.
        IntTriple meta = new IntTriple(id, metaFile.getLength(), size);
        metas.addElement(meta);
        return meta;
    }

    private IntTriple findMeta(int id) {
        for (int i = 0; i < metas.size(); i++) {
            IntTriple curr = (IntTriple) metas.elementAt(i);
            if (curr.first == id)
                return curr;
        }
        throw new ChainedException2("Internal error. Meta id not found: " + id);
    }

    private void freeMeta(int id) throws IOException {
        int count = metas.size();
        for (int i = 0; i < count; i++) {
            IntTriple curr = (IntTriple) metas.elementAt(i);
            if (curr.first != id)
                continue;
            // Adjacent free neighbours are merged: freeing id 5 in [free 20 at 0][id 5, 40 at
            // 20][free 12 at 60] leaves one free record of 72 at 0.
            if (i != 0) {
                IntTriple prev = (IntTriple) metas.elementAt(i - 1);
                if (prev.first == FREE_ID) {
                    prev.third += curr.third;
                    curr = prev;
                    metas.removeElementAt(i);
                    // After a backward merge, i and count are adjusted so the forward check looks
                    // at the merged record's real next neighbour.
                    --i;
                    --count;
                }
            }
            if (i != count - 1) {
                IntTriple next = (IntTriple) metas.elementAt(i + 1);
                if (next.first == FREE_ID) {
                    curr.third += next.third;
                    metas.removeElementAt(i + 1);
                    --count;
                }
            }
            curr.first = FREE_ID;
            // write free meta info
            metaFile.setPosition(curr.second);
            // Only the 8-byte header is rewritten; the old payload bytes stay in the file.
            metaFile.writeInt(FREE_ID);
            metaFile.writeInt(curr.third);
            return;
        }
        throw new ChainedException2("Internal error. Meta id not found: " + id);
    }

    String getVersion() {
        return "1.1";
    }

    private IntTriple reallocateMeta(int id, int size) throws IOException {
        // Freeing first lets the freed gap, merged with free neighbours, be reused if it fits
        // exactly or with 8 spare bytes; otherwise the record is appended.
        freeMeta(id);
        return allocateMeta(id, size);
    }
}
