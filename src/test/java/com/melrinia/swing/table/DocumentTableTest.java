package com.melrinia.swing.table;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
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

    @Test
    void dateShownInDateColumnKeepsItsTimeInDatetimeColumn() throws Exception {
        Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("31.01.2020 14:05");
        ValueFormatter formatter = new ValueFormatter();

        assertEquals("31.01.2020", formatter.formatValue(date, "date"));
        assertEquals("31.01.2020 14:05", formatter.formatValue(date, "datetime"));
    }
}
