package com.melrinia.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrinia.util.XmlElement;
import org.junit.jupiter.api.Test;

/**
 * How the local server reads a client's attributes (SinkerServer.readClientAttribute): the client
 * record as a resource tree, looked up by path and [@attr=value] conditions.
 */
class ResourceNodeRulesTest {

    @Test
    void lookupByPathAndCondition() {
        XmlElement doc = new XmlElement().parse(
                "<client><attr name=\"NAME\" val=\"Romashka\"/><attr name=\"INN\" val=\"7701\"/>"
                + "<acc><num>1</num><num>2</num></acc></client>");
        ResourceNode root = ParserFactory.getInstance().parse(doc);

        assertEquals("Romashka", root.lookupChild("attr[@name=NAME]").getAttribute("val"));
        assertEquals("7701", root.lookupChild("attr[@name=INN]").getAttribute("val"));
        assertNull(root.lookupChild("attr[@name=KPP]"));
        // a name that stands twice is not a single child
        assertThrows(LookupException.class, () -> root.lookupChild("acc/num"));
        // a missing step on the way, and a condition without '@', are errors
        assertThrows(LookupException.class, () -> root.lookupChild("bank/attr"));
        assertThrows(LookupException.class, () -> root.lookupChild("attr[name=NAME]"));
    }
}
