package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the object database rests on: query syntax and parameters, missing schemas and
 * records, primary keys, counters, and what a closed or foreign file refuses.
 */
class ObjectDatabaseRulesTest {

    public static class Account {
        public String number;
        public long balance;
        public Object[] notes;
        public Account() {
        }
        Account(String number, long balance) {
            this.number = number;
            this.balance = balance;
        }
    }

    @TempDir
    Path dir;

    private ObjectDatabase fresh(String name) throws DocSyncException {
        ObjectDatabase db = (ObjectDatabase) ObjectDatabase.createDatabase(new File(dir.toFile(), name).getPath());
        db.initialize();
        db.addSchema(Account.class);
        return db;
    }

    @Test
    void querySyntaxAndParameters() throws Exception {
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Account.class, "balance 5"));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Account.class, "balance == 5 & number == \"a\""));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Account.class, "balance == 5 &&"));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Account.class, "number has 5"));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Account.class, "number match \"x\""));
        ObjectQuery q = new ObjectQuery(Account.class, "balance >= {0}");
        assertThrows(DocSyncException.class, () -> q.setParameter(1, 5L));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Account.class, null).setParameter(0, 5L));

        ObjectDatabase db = fresh("q.jdb");
        db.insert(new Account("26001", 10));
        db.insert(new Account("26002", 20));
        Account withNotes = new Account("29091", 30);
        withNotes.notes = new Object[] {"memo", null, 7};
        db.insert(withNotes);
        // a parameter that was never given fails the query
        assertThrows(DocSyncException.class, () -> db.query(q));
        assertEquals(2, db.query(q.setParameter(0, 20L)).size());
        assertEquals(2, db.query(new ObjectQuery(Account.class, "(number has \"260\") && balance < 30")).size());
        assertEquals(2, db.query(new ObjectQuery(Account.class, "number == \"26001\" || (balance > 25 && balance <= 30)"))
                .size());
        SortableObjectSet set = db.query(new ObjectQuery(Account.class, "number in (\"29091\", NULL)"));
        Object[] notes = ((Account) set.getObject(0)).notes;
        assertEquals("memo", notes[0]);
        assertNull(notes[1]);
        assertEquals(7, notes[2]);
        db.close();
    }

    @Test
    void missingSchemasAndRecords() throws Exception {
        ObjectDatabase db = fresh("m.jdb");
        Long id = db.insert(new Account("1", 1));
        assertThrows(DocSyncException.class, () -> db.addSchema(Account.class));
        assertThrows(DocSyncException.class, () -> db.addSchema(String.class));
        assertThrows(DocSyncException.class, () -> db.insert("no schema for strings"));
        assertThrows(DocSyncException.class, () -> db.query(new ObjectQuery(String.class, null)));
        assertThrows(DocSyncException.class, () -> db.load(Long.valueOf(id.longValue() + (1L << 40))));
        db.delete(id);
        assertThrows(DocSyncException.class, () -> db.load(id));
        assertThrows(DocSyncException.class, () -> db.update(id, new Account("1", 2)));
        db.close();
        assertThrows(DocSyncException.class, () -> db.load(id));
        assertThrows(DocSyncException.class, db::initialize);
    }

    @Test
    void primaryKeysAndCounters() throws Exception {
        ObjectDatabase db = fresh("k.jdb");
        db.insert(new Account("1", 1));
        db.addIndexUnique(Account.class, new String[] {"number"}, false);
        Long two = db.insert(new Account("2", 2));
        assertThrows(DocSyncException.class, () -> db.insert(new Account("2", 3)));
        assertThrows(DocSyncException.class, () -> db.update(two, new Account("1", 2)));
        assertEquals(two, db.query(new ObjectQuery(Account.class, "number == \"2\"")).getKey(0));
        assertEquals(1, db.deleteByQuery(new ObjectQuery(Account.class, "number == \"2\"")));
        db.insert(new Account("2", 4));

        assertThrows(DocSyncException.class, () -> db.createIndex("zero", 1, 0));
        assertThrows(DocSyncException.class, () -> db.getIndexSize("unknown"));
        db.createIndex("down", 100, 1);
        db.createIndex("up", 1, 1);
        assertEquals(100, db.getIndexSize("down"));
        assertEquals(101, db.getIndexSize("down"));
        db.compactIndex("down");
        assertThrows(DocSyncException.class, () -> db.getIndexSize("down"));
        assertEquals(1, db.getIndexSize("up"));
        db.createIndex("step", 10, 5);
        assertEquals(10, db.getIndexSize("step"));
        db.close();
        db.open();
        assertEquals(2, db.getIndexSize("up"));
        assertEquals(15, db.getIndexSize("step"));
        db.dropIndex("up");
        assertEquals(1, db.getIndexSize("up"));
        db.close();
    }

    @Test
    void foreignFilesAreRefused() throws Exception {
        File junk = new File(dir.toFile(), "junk.jdb");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[8192]);
        }
        DatabaseSession db = ObjectDatabase.createDatabase(junk.getPath());
        assertTrue(db.exists());
        assertThrows(DocSyncException.class, db::open);
        assertThrows(DocSyncException.class, db::initialize);
        assertThrows(DocSyncException.class, () -> ObjectDatabase.createDatabase(dir.resolve("none.jdb").toString()).open());

        File cut = new File(dir.toFile(), "cut.jdb");
        try (FileOutputStream out = new FileOutputStream(cut)) {
            out.write(new byte[100]);
        }
        ObjectDatabase cutDb = (ObjectDatabase) ObjectDatabase.createDatabase(cut.getPath());
        assertThrows(DocSyncException.class, cutDb::open);
        cutDb.delete();
        assertTrue(!cut.exists());
    }
}
