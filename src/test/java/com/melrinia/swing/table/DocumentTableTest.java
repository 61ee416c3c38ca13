package com.melrinia.swing.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.awtx.LabeledItem;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.Test;

/** A record table fed by insert and update commands, as the registration wizard's connection log feeds it. */
class DocumentTableTest {
    @Test
    void insertedRowsAreShownAndUpdatedByKey() throws Exception {
        DocumentTable table = new DocumentTable();
        table.addColumn("ACTION", "Action", "color-text", 350, SwingConstants.LEFT);
        table.addColumn("RESULT", "Result", "color-text", 100, SwingConstants.LEFT);

        table.onResult("I\t1.0\tACTION=Connect");
        table.onResult("I\t1.1\tACTION=Load profile");
        table.onResult("U\t1.0\tRESULT=OK;INFO=done");
        SwingUtilities.invokeAndWait(() -> { });

        TableModel model = table.getModel();
        assertEquals(2, table.getRecordCount());
        assertEquals("Connect", String.valueOf(model.getValueAt(0, 0)));
        assertEquals("OK", String.valueOf(model.getValueAt(0, 1)));
        assertEquals("Load profile", String.valueOf(model.getValueAt(1, 0)));
    }

    @Test
    void updateWithAnEmptyValueSetsTheOtherFields() throws Exception {
        DocumentTable table = new DocumentTable();
        table.addColumn("ACTION", "Action", "color-text", 350, SwingConstants.LEFT);
        table.addColumn("RESULT", "Result", "color-text", 100, SwingConstants.LEFT);

        table.onResult("I\t1.0\tACTION=Connect");
        table.onResult("U\t1.0\tINFO=;RESULT=OK");
        SwingUtilities.invokeAndWait(() -> { });

        assertEquals("OK", String.valueOf(table.getModel().getValueAt(0, 1)));
    }

    /** As the wizard's account and key tables add their rows and remove the selected ones. */
    @Test
    void recordsAreAddedAndRemoved() throws Exception {
        DocumentTable table = new DocumentTable();
        table.addColumn("ACCOUNT", "Account", "text", 200, SwingConstants.LEFT);
        LabeledItem a = new LabeledItem("26001", 1);
        LabeledItem b = new LabeledItem("26002", 2);
        LabeledItem c = new LabeledItem("26003", 3);
        LabeledItem d = new LabeledItem("26004", 4);
        table.addRecord(a);
        table.addRecords(new LabeledItem[] {b, c});
        table.addRecords(List.of(d));
        assertArrayEquals(new LabeledItem[] {a, b, c, d}, table.getAllRecords());

        table.removeRecord(b);
        table.removeRecordAt(d, 2);
        assertArrayEquals(new LabeledItem[] {a, c}, table.getAllRecords());
    }

    @Test
    void dateShownInDateColumnKeepsItsTimeInDatetimeColumn() throws Exception {
        Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("31.01.2020 14:05");
        ValueFormatter formatter = new ValueFormatter();

        assertEquals("31.01.2020", formatter.formatValue(date, "date"));
        assertEquals("31.01.2020 14:05", formatter.formatValue(date, "datetime"));
    }
}
