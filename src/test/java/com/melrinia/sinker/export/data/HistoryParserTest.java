package com.melrinia.sinker.export.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.ibank.print.document.data.InfHistory;

import org.junit.jupiter.api.Test;

/**
 * A document's stored history (attribute "H") is read into the records that export and print use.
 */
class HistoryParserTest {

    @Test
    void historyWithABlankLineIsReadWithAllItsRecords() {
        InfHistory history = HistoryParser.parseHistory("0=77\t3=Ivanov\n\n0=78\t3=Petrov");

        assertEquals("Ivanov", history.getRecord(0).getSubjectName());
        assertEquals("78", history.getRecord(history.getRecordCount() - 1).getKeyId());
    }
}
