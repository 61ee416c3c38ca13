package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.melrinia.service.ObjectContent;
import com.melrinia.util.XmlElement;
import org.junit.jupiter.api.Test;

/**
 * How the client reads a resource archive (ProviderLoader.loadArchive, as ContentParser and
 * ResourceRequestHandler call it): the entry table first, then each record's bytes by its type.
 */
class ResourceArchiveTest {

    @Test
    void readsRecordsByType() throws Exception {
        byte[] xml = "<screen id=\"main\"/>".getBytes("UTF-8");
        byte[] raw = {1, 2, 3};
        ObjectContent content = ProviderLoader.loadArchive("", new ByteArrayInputStream(
                archive(new String[] {"main.xml", "blob"}, new int[] {1, 3}, new byte[][] {xml, raw})));
        assertEquals("main", ((XmlElement) content.getFieldValue("main.xml")).getAttribute("id"));
        assertArrayEquals(raw, (byte[]) content.getFieldValue("blob"));
        // a record type the reader does not know stops the read
        assertThrows(RuntimeException.class, () -> ProviderLoader.loadArchive("", new ByteArrayInputStream(
                archive(new String[] {"x"}, new int[] {9}, new byte[][] {raw}))));
    }

    private static byte[] archive(String[] names, int[] types, byte[][] bodies) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x45545459);
        out.write("UTF-8".getBytes("US-ASCII"));
        out.write(0);
        out.writeShort(names.length);
        for (int i = 0; i < names.length; i++) {
            out.write(names[i].getBytes("US-ASCII"));
            out.write(0);
            out.writeInt(types[i]);
            out.writeInt(bodies[i].length);
        }
        for (byte[] body : bodies)
            out.write(body);
        return bytes.toByteArray();
    }
}
