package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class XmlElementTest {
    private static final String ANSWER = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n"
        + "<!-- server answer -->\n"
        + "<response>\n"
        + "  <header><clientId>42</clientId></header>\n"
        + "  <body>\n"
        + "    <answ>\n"
        + "      <ref name=\"recipients\" version=\"3\"><item id=\"1\"/><item id=\"2\"/></ref>\n"
        + "      <ref name=\"budget\"/>\n"
        + "    </answ>\n"
        + "    <client><attr NAME=\"NAME\" VAL=\"ООО &quot;Ромашка&quot;\"/></client>\n"
        + "  </body>\n"
        + "</response>";

    @Test
    void parsesCp1251AnswerReadsPathsEditsAndWritesBack() throws Exception {
        XmlElement root = new XmlElement();
        root.parse(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ANSWER.getBytes("Cp1251")), "Cp1251")));

        assertEquals("response", root.getName());
        assertEquals("42", root.getSingleNode("header/clientId").getContent());
        assertEquals("ООО \"Ромашка\"", root.selectNode("body/client/attr[@NAME=NAME]").getAttribute("VAL"));
        XmlElement ref = root.child("body/answ/ref[@name=recipients]");
        assertEquals(3, ref.getIntAttribute("version", 0));
        assertEquals(2, ref.getChildCount());
        Enumeration refs = root.getNodes("body/answ/ref");
        assertEquals("recipients", ((XmlElement) refs.nextElement()).attr("name"));
        assertEquals("budget", ((XmlElement) refs.nextElement()).attr("name"));
        assertFalse(refs.hasMoreElements());
        Vector items = ref.getChildren();
        assertEquals("2", ((XmlElement) items.elementAt(1)).getAttribute("id"));
        assertSame(ref, root.getElement("body/answ/*"));

        ref.removeChild((XmlElement) items.elementAt(0));
        XmlElement added = new XmlElement("item");
        added.setAttribute("id", 3);
        added.setText("a < b & c");
        ref.addChild(added);
        root.selectNode("header").setAttribute("version", "1");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutputStreamWriter w = new OutputStreamWriter(out, "Cp1251");
        root.write(w);
        w.flush();
        XmlElement back = new XmlElement().read(new InputStreamReader(new ByteArrayInputStream(out.toByteArray()), "Cp1251"));

        assertEquals(root.toString(), back.toString());
        assertEquals("a < b & c", back.getElement("body/answ/ref/item[@id=3]").getText());
        assertEquals("1", back.getChild("header").getStringAttribute("version"));
        assertEquals(1, back.selectNodes("body/answ/ref/item[@id=2]").size());
    }

    @Test
    void defaultsMissingValuesAndEscaping() {
        XmlElement e = XmlElement.makeFromString("<field name=\"a\" required=\"0\" odd=\"yes\" size=\"7\"><x/></field>");

        // absent attributes: null, or the default given
        assertNull(e.getAttribute("desc"));
        assertEquals("", e.getAttribute("desc", ""));
        assertEquals("a", e.getAttribute("name", "b"));
        assertEquals(0, e.getIntAttribute("width"));
        assertEquals(5, e.getIntAttribute("width", 5));
        assertEquals(7, e.getIntAttribute("size", 5));
        assertFalse(e.getBooleanAttribute("required", "1", "0", true));
        assertTrue(e.getBooleanAttribute("restrict-chars", "1", "0", true));
        assertTrue(e.getBooleanAttribute("odd", "no", "never", true));
        assertEquals("a", e.getAttributeValue("NAME"));

        // missing children: null for one, an empty list for many
        assertNull(e.getChild("y"));
        assertNull(e.selectNode("x/z"));
        assertFalse(e.getChildren("y").hasMoreElements());
        assertNull(e.getText());
        assertEquals("x", ((XmlElement) e.getValue("x")).getName());

        // special characters in attribute values and text survive a write and a parse
        XmlElement s = new XmlElement("s");
        s.setAttribute("v", "<\"a\" & 'b'>\n\tc");
        s.setAttribute("absent", null);
        s.setText("1 < 2 && 3 > 2 \"q\"");
        String xml = s.toString();
        assertFalse(xml.contains("absent"));
        XmlElement r = XmlElement.fromString(xml);
        assertEquals("<\"a\" & 'b'>\n\tc", r.getAttribute("v"));
        assertEquals("1 < 2 && 3 > 2 \"q\"", r.getText());
        assertEquals("<t a=\"1\">x&#13;</t>", new XmlElement().parse("<t a='1'>x&#13;</t>").toString());
        XmlElement k = new XmlElement("k");
        k.setAttribute("data", new byte[] {1, 2, -1});
        assertEquals("<k data=\"AQL/\"/>", k.toString());

        // a stored document handed to an unnamed element becomes that element; a named one keeps text
        XmlElement map = new XmlElement();
        map.setContent("<map><service id=\"a\"/></map>");
        map.addChild(new XmlElement("offline"));
        assertEquals("<map><service id=\"a\"/><offline/></map>", map.toString());
        XmlElement named = new XmlElement("purpose");
        named.setText("<none>");
        assertEquals("<purpose>&lt;none&gt;</purpose>", named.toString());

        assertThrows(XmlTypeException.class, () -> new XmlElement().parse("<a><b></a>"));
        assertThrows(XmlTypeException.class, () -> new XmlElement().parse("<a x=1/>"));
    }
}
