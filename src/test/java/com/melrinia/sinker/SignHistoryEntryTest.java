package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The document's history field: one tab-separated field per number, also when no action time is set. */
class SignHistoryEntryTest {
    @Test
    void entryWithoutTimeKeepsEveryField() {
        SignHistoryEntry entry = new SignHistoryEntry();
        entry.setKeyId("7");
        entry.setSignGroup(1);
        assertEquals("0=7\t1=\t2=1\t3=\t4=0\t5=\t6=0", entry.toDocFieldString());
    }
}
