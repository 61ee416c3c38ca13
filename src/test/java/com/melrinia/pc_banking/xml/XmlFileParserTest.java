package com.melrinia.pc_banking.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.util.XmlElement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A sync answer read with a handler on a list (children not loaded) and one on its items. */
class XmlFileParserTest {
    @TempDir
    Path dir;

    @Test
    void firstChildAfterHandledParentIsHandled() throws Exception {
        Path file = dir.resolve("answer.xml");
        Files.writeString(file, "<answ><list><item>1</item><item>2</item></list></answ>", StandardCharsets.UTF_8);
        List<String> seen = new ArrayList<>();
        XmlFileParser parser = new XmlFileParser(file.toFile(), "UTF-8");
        parser.addNodeListener("list", new AbstractNodeHandler(false) {
            public void handle(XmlElement node, Enumeration<XmlElement> child) {
                seen.add("list");
            }
        });
        parser.addNodeListener("list/item", new AbstractNodeHandler(false) {
            public void handle(XmlElement node, Enumeration<XmlElement> child) {
                seen.add(node.getContent());
            }
        });
        parser.parse();
        assertEquals(List.of("list", "1", "2"), seen);
    }
}
