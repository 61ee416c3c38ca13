package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The list loaders' filters ("[n] op value" over a type's fields, DOC_LIST and GET_THESAURUS) as
 * ExpressionBuilder turns them into object database queries, by the kind of each field.
 */
class ExpressionBuilderRulesTest {

    public static class Row {
        public Object[] content;
        public Row() {
        }
        Row(Object[] content) {
            this.content = content;
        }
    }

    @TempDir
    Path dir;

    private int count(ObjectDatabase db, String filter) throws Exception {
        return db.query(new ObjectQuery(Row.class, new ExpressionBuilder("struct/rows", filter, "content").build())).size();
    }

    @Test
    void filtersByFieldKind() throws Exception {
        DocumentTypes.register(new XmlElement().parse("<document type=\"struct/rows\">"
                + "<field id=\"0\" name=\"NAME\"/><field id=\"1\" name=\"D\" formater=\"date\"/>"
                + "<field id=\"2\" name=\"N\" formater=\"number\" formater-rule=\"i\"/></document>"));
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        ObjectDatabase db = (ObjectDatabase) ObjectDatabase.createDatabase(new File(dir.toFile(), "r.jdb").getPath());
        db.initialize();
        db.addSchema(Row.class);
        db.insert(new Row(new Object[] {"abc", df.parse("01.02.2024"), 5L}));
        db.insert(new Row(new Object[] {"xyz", df.parse("01.01.2023"), 10L}));
        db.insert(new Row(new Object[] {null, null, 7L}));

        assertEquals(1, count(db, "[0] == 'abc'"));
        assertEquals(1, count(db, "[1] >= '01.01.2024'"));
        assertEquals(1, count(db, "([2] > 6) && [0] != NULL"));
        assertEquals(2, count(db, "[0] in ('abc','xyz')"));
        assertEquals(1, count(db, "[0] has 'b'"));
        // a date takes no 'has', a lone '&' is no connective
        assertThrows(FormattedSinkerException.class, () -> new ExpressionBuilder("struct/rows", "[1] has '1'", "content"));
        assertThrows(FormattedSinkerException.class, () -> new ExpressionBuilder("struct/rows", "[0] == 'a' & [2] > 1", "content"));
    }
}
