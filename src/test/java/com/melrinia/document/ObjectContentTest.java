package com.melrinia.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Contents compared and trimmed as the document readers do (equals, remove). */
class ObjectContentTest {

    private static ObjectContent content(String... keys) {
        ObjectContent content = new ObjectContent();
        for (String key : keys) {
            content.add(key, key.toLowerCase(), "String");
        }
        return content;
    }

    @Test
    void aContentEqualsOneWithTheSameFieldsLeftAfterARemoval() {
        ObjectContent trimmed = content("A", "B", "C");
        trimmed.remove("C");
        assertTrue(content("A", "B").equals(trimmed));
    }

    @Test
    void removingAnIndexPastTheFieldsKeepsEveryField() {
        ObjectContent content = content("A", "B");
        content.remove(2);
        content.remove(5);
        assertEquals(2, content.getNumKeys());
        assertEquals("b", content.getFieldValue(1));
    }
}
