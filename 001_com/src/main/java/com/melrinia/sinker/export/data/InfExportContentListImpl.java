/*
 * Presents one list-valued field of a record as an indexed sequence of InfExportContent without
 * copying. size, get and the iterator each ask contentMeta for the record count, or for a record's
 * meta and values, on every call. Each access builds a new InfExportContentImpl in createContent,
 * so two get(i) calls give distinct objects over the same values.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.sinker.content.ContentMeta;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @see InfExportContentList
 */
public class InfExportContentListImpl implements InfExportContentList {

    private ContentMeta contentMeta;
    private String listFieldName;
    private Object[] content;

    /**
     * Package-private: instances come from InfExportContentImpl.getList.
     */
    InfExportContentListImpl(ContentMeta contentMeta, String listFieldName, Object[] content) {
        this.contentMeta = contentMeta;
        this.listFieldName = listFieldName;
        this.content = content;
    }

    @Override
    public int size() {
        return contentMeta.getRecordCount(listFieldName, content);
    }

    @Override
    public InfExportContent get(int index) {
        return createContent(index);
    }

    @Override
    public List<Map<String, Object>> toList() {
        // Returns the field's exported form, assumed to be a list of maps. The cast is unchecked
        // and fails only when an element is used as a map.
        return (List<Map<String, Object>>)
                contentMeta.getExportedValue(listFieldName, content);
    }

    @Override
    public Iterator<InfExportContent> iterator() {
        return new Iterator<InfExportContent>() {
            int currentIndex = 0;

            @Override
            public boolean hasNext() {
                // Equivalent to currentIndex < size(), with size() read again on each call. With
                // size 2, indices 0 and 1 are returned, then hasNext gives false.
                if ( (currentIndex+1) <= size() ) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public InfExportContent next() {
                return createContent(currentIndex++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException(
                        "Метод remove не поддерживается данной реализацией итератора");
            }
        };
    }

    /**
     * Record meta and values are looked up per index. Nothing is cached between elements.
     */
    private InfExportContent createContent(int index) {
        ContentMeta recordMeta = contentMeta.getRecordMeta(listFieldName);
        Object[] recordValues = contentMeta.getRecordValues(listFieldName, index, content);
        return new InfExportContentImpl(recordMeta, recordValues);
    }
}
