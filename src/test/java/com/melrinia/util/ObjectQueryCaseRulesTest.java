package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The case-insensitive operations the 007 client's queries use (the address search's
 * hasIgnoreCase, DateRangeFilter's equalsIgnoreCase/startsWith/endsWith, the loaders' ignoreCase
 * flag), run on the object database.
 */
class ObjectQueryCaseRulesTest {

    public static class Bank {
        public String name;
        public Bank() {
        }
        Bank(String name) {
            this.name = name;
        }
    }

    @TempDir
    Path dir;

    private int count(ObjectDatabase db, ObjectQuery q) throws DocSyncException {
        return db.query(q).size();
    }

    @Test
    void caseInsensitiveOperations() throws Exception {
        ObjectDatabase db = (ObjectDatabase) ObjectDatabase.createDatabase(new File(dir.toFile(), "b.jdb").getPath());
        db.initialize();
        db.addSchema(Bank.class);
        db.insert(new Bank("Sberbank"));
        db.insert(new Bank("ALFA-BANK"));
        db.insert(new Bank("bank of Kazan"));
        db.insert(new Bank(null));

        // "has" is a prefix of "hasIgnoreCase": the longer operation is read
        assertEquals(3, count(db, new ObjectQuery(Bank.class, "name hasIgnoreCase \"bank\"")));
        assertEquals(2, count(db, new ObjectQuery(Bank.class, "name has \"bank\"")));
        // the ignoreCase flag turns HAS into hasIgnoreCase, and only HAS
        assertEquals(3, count(db, new ObjectQuery(Bank.class, "name has \"BANK\"", true)));
        assertEquals(0, count(db, new ObjectQuery(Bank.class, "name == \"sberbank\"", true)));
        assertEquals(1, count(db, new ObjectQuery(Bank.class, "name equalsIgnoreCase \"sberbank\"")));
        assertEquals(2, count(db, new ObjectQuery(Bank.class, "name startsWith \"b\" || name startsWith \"s\"")));
        assertEquals(2, count(db, new ObjectQuery(Bank.class, "name endsWith \"bank\"")));
        ObjectQuery bound = new ObjectQuery(Bank.class, "name startsWith {0}");
        assertEquals(1, count(db, bound.setParameter(0, "alfa")));

        // a string example is required: null and numbers are refused, an unbound one fails the query
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Bank.class, "name startsWith null"));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Bank.class, "name endsWith 5"));
        assertThrows(DocSyncException.class, () -> new ObjectQuery(Bank.class, "name hasIgnoreCase {0}").setParameter(0, 7L));
        assertThrows(DocSyncException.class, () -> db.query(new ObjectQuery(Bank.class, "name equalsIgnoreCase {0}")));
        db.close();
    }
}
