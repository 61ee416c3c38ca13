package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The client card as the sync's client-info step converts the bank's answer. */
class ClientInfoTransformerTest {
    @Test
    void bankWithoutContactInfoIsConverted() {
        String json = ClientInfoTransformer.clientXmlToJson("<client><attr NAME=\"ID\" VAL=\"1001\"/><ContactInfo/>"
                + "<Bank><attr NAME=\"NAME\" VAL=\"ACME\"/><BIC TYPE=\"BIC\" CODE=\"044525000\"/></Bank></client>");
        assertTrue(json.contains("\"BIC_CODE\":\"044525000\""), json);
    }
}
