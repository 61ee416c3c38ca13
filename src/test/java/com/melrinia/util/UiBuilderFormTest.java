package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.StringReader;
import java.time.Duration;
import javax.swing.JComboBox;
import org.junit.jupiter.api.Test;

/**
 * A form's widgets built from their XML description by UiBuilder.
 */
class UiBuilderFormTest {

    private static XmlElement parse(String text) throws Exception {
        XmlElement xml = new XmlElement();
        xml.parse(new BufferedReader(new StringReader(text)));
        return xml;
    }

    @Test
    void choiceReadsItsContentAfterOtherChildren() throws Exception {
        XmlElement xml = parse("<choice id=\"currency\"><menu/><menu/>"
            + "<content><item TEXT=\"RUB\"/></content></choice>");
        JComboBox choice = assertTimeoutPreemptively(Duration.ofSeconds(10),
            () -> (JComboBox) UiBuilder.createWidget(xml, new ComponentEventBinder("$")));
        assertEquals(1, choice.getItemCount());
        assertEquals("RUB", choice.getItemAt(0));
    }
}
