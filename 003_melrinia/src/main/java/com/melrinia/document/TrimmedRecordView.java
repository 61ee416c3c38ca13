/*
 * A record view over DocumentData that adds iteration over the field descriptions and two
 * comparisons: one by type and full string form, and one by trimmed field values.
 */
package com.melrinia.document;

import com.melrinia.util.XmlElement;

import java.util.Iterator;

public class TrimmedRecordView extends DocumentData {

    public TrimmedRecordView(DocumentData dc) {
        super(dc);
    }

    public TrimmedRecordView(TrimmedRecordView trv) {
        super(trv);
    }

    public TrimmedRecordView(XmlElement schema, String encoding) {
        super(schema, encoding);
    }

    /**
     * Перебирает описания полей записи.
     *
     * @return итератор по описаниям полей
     */
    public Iterator iterateFields() {
        return fieldEntries.iterator();
    }

    public boolean equals(Object arg0) {
        if (this == arg0)
            return true;
        if (!(arg0 instanceof TrimmedRecordView))
            return false;
        TrimmedRecordView otherTrv = (TrimmedRecordView) arg0;
        // Equality rests on the type and on toString matching exactly, so differences only in
        // spacing make two views unequal.
        if (!type.equals(otherTrv.type))
            return false;
        return toString().equals(otherTrv.toString());
    }

    public boolean equalsIgnoringSpaces(TrimmedRecordView otherTrv) {
        // Only this view's ids are checked, with null taken as an empty string, so fields present
        // only in the other view are never compared.
        String ids[] = getIds();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            String s1 = getStringById(id) == null ? "" : getStringById(id).trim();
            String s2 = otherTrv.getStringById(id) == null ? "" : otherTrv
                    .getStringById(id).trim();
            if (!s1.equals(s2))
                return false;
        }

        return true;
    }

    public int hashCode() {
        return super.hashCode();
    }

}
