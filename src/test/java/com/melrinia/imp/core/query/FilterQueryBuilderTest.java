package com.melrinia.imp.core.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.imp.core.content.InfField;
import com.melrinia.imp.core.source.IFieldMetaSource;
import com.melrinia.sinker.query.Exp;
import com.melrinia.sinker.query.QueryTranslator;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class FilterQueryBuilderTest {

    /** An imported name with an apostrophe stays one condition with the whole name as its value. */
    @Test
    void valueWithApostropheIsOneCondition() throws Exception {
        IFieldMetaSource meta = (IFieldMetaSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IFieldMetaSource.class}, (proxy, method, args) -> {
                    InfField field = new InfField("AMOUNT".equals(args[0]) ? 5 : 3);
                    field.setFormatter("AMOUNT".equals(args[0]) ? "number" : "string");
                    return field;
                });
        String filter = new FilterQueryBuilder(meta).add("RCPT_NAME", "ООО О'КЕЙ").add("AMOUNT", "100.50").build();

        List<Object> parsed = new QueryTranslator("doc/payment", filter).getParsed();
        assertEquals(3, parsed.size());
        assertEquals("ООО О'КЕЙ", ((Exp) parsed.get(0)).getValue());
        assertEquals(new BigDecimal("100.50"), ((Exp) parsed.get(2)).getValue());
    }
}
