package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.melrinia.applet.BufferedTable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Hashtable;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/** Job: a document list the bank returns fills a screen's table (ResponseReader into BufferedTable), then the list's commands change it. */
class BufferedTableFillTest {

    private static KeyValueContent record(String id, String num, String sum) {
        KeyValueContent r = new KeyValueContent("");
        r.putField("ID", id);
        r.putField("num", num);
        r.putField("sum", sum);
        return r;
    }

    private static BufferedTable table() {
        BufferedTable t = new BufferedTable("docs");
        t.addColumn("num", "No", "text", null, 40, 2, false);
        t.addColumn("sum", "Sum", "decimal-number", null, 80, 4, false);
        return t;
    }

    @Test
    void listFromTheBankFillsTheTable() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record("d1", "12", "100.50").writeTo(out);
        record("d2", "7", "3").writeTo(out);
        BufferedTable[] t = new BufferedTable[1];
        SwingUtilities.invokeAndWait(() -> t[0] = table());
        ResponseReader reader = new ResponseReader(new ByteArrayInputStream(out.toByteArray()), null, t[0]);
        reader.run();
        SwingUtilities.invokeAndWait(() -> {
            assertEquals(2, t[0].getItemCount());
            // Cells are typed by the column's type; the row key is the record's ID.
            assertEquals(new BigDecimal("100.50"), t[0].getItem("d1").getProperty("sum"));
            Hashtable criteria = new Hashtable();
            criteria.put("num", "7");
            assertEquals(t[0].getItemModel().indexOfRow(t[0].getItem("d2")),
                    t[0].findRow(criteria, 0, t[0].getItemCount(), true));
            // The reader gave the buffer back, so a later owner can claim it.
            assertEquals(true, t[0].setOwner("next"));
        });
    }

    @Test
    void rowCommandsUpdateStyleAndDeleteRows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            BufferedTable t = table();
            t.push("I\tdocs.d1\tnum=1;sum=5");
            t.push("I\tdocs.d2\tnum=2;sum=6");
            t.push("U\tdocs.d1\tnum=9");
            assertEquals("9", t.getItem("d1").getProperty("num"));
            t.push("F\tdocs.d2\tBold");
            assertEquals(java.awt.Font.BOLD, t.getItem("d2").getKind());
            t.push("D\tdocs.d1");
            assertNull(t.getItem("d1"));
            // Commands from another owner are dropped while one holds the buffer.
            t.setOwner("a");
            t.push("D\tdocs", "b");
            assertEquals(1, t.getItemCount());
            t.push("D\tdocs", "a");
            assertEquals(0, t.getItemCount());
        });
    }

    @Test
    void sortByANumberColumnOrdersFarApartNumbers() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            BufferedTable t = new BufferedTable("docs");
            t.addColumn("id", "Id", "number", null, 80, 4, false);
            t.setSorted(true);
            t.push("I\tdocs.a\tid=3000000000");
            t.push("I\tdocs.b\tid=1");
            t.addIndex("id", false);
            assertEquals(0, t.getItemModel().indexOfRow(t.getItem("b")));
        });
    }

    @Test
    void showingAColumnWhileNoneIsVisibleAddsIt() {
        BufferedTable t = new BufferedTable("docs");
        t.setManaged(true);
        t.addColumn("num", "No", "text", null, 40, 2, false);
        t.addColumn("sum", "Sum", "decimal-number", null, 80, 4, false);
        ColumnMenu menu = new ColumnMenu(t);
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> menu.applyColumnToggle((ActionInfo) t.getColumnData().get("sum"), true));
        assertEquals(0, t.getItemModel().indexOfProperty("sum"));
    }
}
