package com.melrinia.sinker.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.util.XmlElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * A document with a list field is written in the numbered key=value form and read back with its
 * description.
 */
class TypedConverterTest {

    @Test
    void listRowsWrittenBySubfieldIdReadBackUnderTheirNames() throws Exception {
        ContentMeta meta = new ContentMetaParser().parseMeta(XmlElement.makeFromString(
                "<doc type=\"doc/test\"><field id=\"0\" name=\"NUM\"/>"
                + "<field id=\"7\" name=\"ITEMS\" formater=\"list\">"
                + "<field id=\"1\" name=\"CODE\"/><field id=\"2\" name=\"SUM\"/></field></doc>"));
        TypedContent content = new TypedContent();
        content.put("NUM", "15");
        content.put("ITEMS.0.CODE", "A");
        content.put("ITEMS.0.SUM", "100");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new TypedConverter().writeTypedContent(meta, content, out);

        TypedContent read = new TypedConverter().parseWithTypeFrom(meta, new ByteArrayInputStream(out.toByteArray()));

        assertEquals("15", read.get("NUM"));
        assertEquals("A", read.get("ITEMS.0.CODE"));
        assertEquals("100", read.get("ITEMS.0.SUM"));
    }
}
