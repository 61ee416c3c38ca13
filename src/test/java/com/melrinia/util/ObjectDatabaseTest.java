package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The object database job: create a file, store objects, query them back, reopen and read again,
 * then DatabaseUtils check and copy on it.
 */
class ObjectDatabaseTest {

    public static class Payment {
        public String name;
        public int amount;
        public BigDecimal sum;
        public Date date;
        public String[] tags;
        public Payment() {
        }
        Payment(String name, int amount) {
            this.name = name;
            this.amount = amount;
            this.sum = new BigDecimal(amount + ".50");
            this.date = new Date(1000L * amount);
            this.tags = new String[] {name, "t" + amount};
        }
    }

    @TempDir
    Path dir;

    @Test
    void storesQueriesReopensChecksAndCopies() throws Exception {
        String file = new File(dir.toFile(), "main.jdb").getPath();
        DatabaseSession db = ObjectDatabase.createDatabase(file);
        db.initialize();
        db.addSchema(Payment.class);
        Long first = null;
        for (int i = 1; i <= 300; i++) {
            Long id = db.insert(new Payment("p" + (i % 3), i));
            if (first == null) first = id;
        }
        ((ObjectDatabase) db).createIndex("docNumber", 10, 1);
        assertEquals(10, ((ObjectDatabase) db).getIndexSize("docNumber"));
        db.close();

        db = ObjectDatabase.createDatabase(file);
        db.open();
        ObjectQuery query = new ObjectQuery(Payment.class, "name == \"p1\" && amount > {0}", 250);
        SortableObjectSet set = db.query(query);
        assertEquals(16, set.size());
        set.sort("amount", "-");
        assertEquals(298, ((Payment) set.getObject(0)).amount);
        assertEquals(new BigDecimal("298.50"), ((Payment) set.getObject(0)).sum);
        assertEquals("t298", ((Payment) set.getObject(0)).tags[1]);
        assertEquals(11, ((ObjectDatabase) db).getIndexSize("docNumber"));

        Payment p = (Payment) db.load(first);
        p.name = "renamed and longer";
        db.update(first, p);
        db.delete(set.getKey(0));
        assertEquals(2, db.deleteByQuery(new ObjectQuery(Payment.class, "amount == {0} || amount == {1}", 2, 3)));
        db.close();

        db = ObjectDatabase.createDatabase(file);
        db.open();
        assertEquals(297, db.query(new ObjectQuery(Payment.class, null)).size());
        assertEquals("renamed and longer", ((Payment) db.load(first)).name);
        db.close();

        DatabaseUtils.main(new String[] {"check", file});
        String copy = new File(dir.toFile(), "copy.jdb").getPath();
        DatabaseSession dest = ObjectDatabase.createDatabase(copy);
        dest.initialize();
        dest.addSchema(Payment.class);
        dest.close();
        DatabaseUtils.main(new String[] {"copy", file, copy, Payment.class.getName()});
        dest.open();
        assertEquals(297, dest.query(new ObjectQuery(Payment.class, null)).size());
        dest.close();
    }

    @Test
    void sumsWithANegativeScaleReadBackWhole() throws Exception {
        DatabaseSession db = ObjectDatabase.createDatabase(new File(dir.toFile(), "scale.jdb").getPath());
        db.initialize();
        db.addSchema(Payment.class);
        Payment p = new Payment("round", 7);
        p.sum = new BigDecimal("1.2E+3");
        Long id = db.insert(p);
        Payment back = (Payment) db.load(id);
        assertEquals(0, new BigDecimal("1200").compareTo(back.sum));
        assertEquals("t7", back.tags[1]);
        db.close();
    }

    @Test
    void aLongNamedEntryKeepsItsSizeOnReload() throws Exception {
        MetaDatabase catalog = new MetaDatabase(null);
        byte[] header = new CounterStream(catalog, 1, "n".repeat(240)).buildHeader();
        ByteBuffer block = new ByteBuffer(header.length);
        System.arraycopy(header, 8, block.getArray(), 0, header.length - 8);
        assertEquals(header.length, new CounterStream(catalog, 1, header.length, block).buildHeader().length);
    }
}
