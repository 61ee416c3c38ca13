package com.melrinia.sinker.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import org.junit.jupiter.api.Test;

class QueryTranslatorTest {

    @Test
    void documentFilterBecomesContentConditions() throws Exception {
        // the form the import's FilterQueryBuilder and the payment list export write
        assertEquals("content.0 >= '01.02.2023' && content.0 <= '05.02.2023' && content.7 == \"40702\"",
                new QueryTranslator("doc/payment", "[0]>='01.02.2023' && [0]<='05.02.2023' && [7]=='40702'")
                        .getJeevesQueryString());
        assertEquals("content.5 > 100.50 && ( content.3 has \"abc\" || content.4 startsWith \"x\\\"y\" )",
                new QueryTranslator("doc/payment", "[5]>100.50 && ([3]=='%abc%' || [4]=='x\"y%')").getJeevesQueryString());
        assertNull(new QueryTranslator("doc/payment", null).getJeevesQueryString());
    }

    @Test
    void conformityNamesTheFieldsAndParsedValuesAreTyped() throws Exception {
        QueryTranslator tr = new QueryTranslator("claddr", "[1]=='%Tverskaya st%' && [3]==77",
                new String[]{"code", "name", "name", "parent"});
        Exp name = (Exp) tr.getParsed().get(0);
        Exp parent = (Exp) tr.getParsed().get(2);
        assertEquals("name", name.getName());
        assertEquals("Tverskaya st", name.getValue());
        assertEquals(new BigDecimal(77), parent.getValue());
        assertThrows(QueryException.class, () -> new QueryTranslator("claddr", "[4]==1", new String[]{"code"}));
    }

    @Test
    void malformedQueriesAreRefused() {
        assertThrows(QueryException.class, () -> new QueryTranslator("doc/payment", "[0>='01.02.2023'"));
        assertThrows(QueryException.class, () -> new QueryTranslator("doc/payment", "[0]=='open"));
        assertThrows(QueryException.class, () -> new QueryTranslator("doc/payment", "[0] ~ 1"));
        assertThrows(QueryException.class, () -> new QueryTranslator("doc/payment", "[5]>12x"));
    }
}
