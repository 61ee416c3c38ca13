package com.melrinia.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melrinia.util.XmlElement;
import org.junit.jupiter.api.Test;

/** A document checked against its definition's field rules (FieldFormatter formats). */
class DocumentDataValidationTest {
    private static final String DEFINITION = "<document type=\"doc/payment\" desc=\"Payment\">"
        + "<field name=\"NUM\" id=\"1\" formater=\"text\" formater-rule=\"6;!0123456789\"/>"
        + "<field name=\"DATE\" id=\"2\" formater=\"specialdate\" formater-rule=\".\"/>"
        + "<field name=\"SUM\" id=\"3\" formater=\"number\" formater-rule=\"%.2d;15\"/>"
        + "</document>";

    private static DocumentData document(String num, String date, String sum) {
        DocumentData data = new DocumentData(new XmlElement().parse(DEFINITION), "Cp1251");
        data.setValueById("1", num);
        data.setValueById("2", date);
        data.setValueById("3", sum);
        return data;
    }

    @Test
    void wellFormedDocumentPassesAndEachBrokenRuleNamesItsField() {
        assertNull(document("123", "01.02.2024", "12.50").findFirstInvalid());
        assertEquals("1", document("12a", "01.02.2024", "12.50").findFirstInvalid());
        assertEquals("1", document("1234567", "01.02.2024", "12.50").findFirstInvalid());
        assertEquals("2", document("123", "01.0a.2024", "12.50").findFirstInvalid());
        assertEquals("3", document("123", "01.02.2024", "12.5").findFirstInvalid());
        assertEquals("1", document("", "01.02.2024", "12.50").findFirstInvalid());
    }
}
