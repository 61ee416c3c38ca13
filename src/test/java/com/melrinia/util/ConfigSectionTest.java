package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** A reference section read from XML, looked up through the application registry. */
class ConfigSectionTest {
    private static final String COUNTRIES = "<country name=\"country\" SIZE=\"2\">"
        + "<item id=\"UA\" CODE=\"UA\" NAME=\"Ukraine\"/>"
        + "<item id=\"PL\" CODE=\"PL\" NAME=\"Poland\"/>"
        + "</country>";

    @Test
    void sectionFromXmlAnswersLookupsAndIsFoundThroughTheRegistry() {
        ConfigSection section = new ConfigSection(new XmlElement().parse(COUNTRIES));
        assertEquals("country", section.getName());
        assertEquals("2", section.getAttribute("SIZE"));
        assertEquals("Ukraine", section.getEntry("UA").getValue("NAME"));
        assertEquals("Poland", section.lookupValue("NAME", "CODE", "PL"));
        assertEquals("", section.lookupValue("NAME", "CODE", "XX"));
        assertEquals(java.util.List.of("PL", "UA"), Collections.list(section.getKeys("CODE", "NAME")));
        assertEquals(java.util.List.of("UA", "PL"), new ArrayList<>(Collections.list(section.getEntryNames())));

        AppContext.getInstance().register(section);
        assertSame(section, AppContext.getInstance().lookup("country"));
        AppContext.getInstance().unregister(section);
        assertNull(AppContext.getInstance().lookup("country"));
    }
}
