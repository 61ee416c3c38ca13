/*
 * Wraps a raw array of values together with the ContentMeta that describes it, so that
 * InfExportContent callers can read fields by name. Every method delegates to contentMeta and
 * passes it the stored array. getList returns a view over a nested list field that shares the same
 * array.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportContentList;
import com.melrinia.sinker.content.ContentMeta;

import java.util.Map;
import java.util.Set;

/**
 * @see InfExportContent
 */
public class InfExportContentImpl implements InfExportContent {

    private final ContentMeta contentMeta;
    private final Object[] content;

    public InfExportContentImpl(ContentMeta contentMeta, Object[] content) {
        this.contentMeta = contentMeta;
        this.content = content;
    }

    @Override
    public String getType() {
        return contentMeta.getType();
    }

    @Override
    public <TypedValue> TypedValue get(String property) {
        // The return type is inferred at the call site, so the value is cast to whatever the
        // caller expects. A wrong expectation fails there with ClassCastException.
        return contentMeta.getExportedValue(property, content);
    }

    @Override
    public String getValueByName(String property) {
        return contentMeta.getStringValue(property, content);
    }

    @Override
    public InfExportContentList getList(String property) {
        return new InfExportContentListImpl(contentMeta, property, content);
    }

    @Override
    public Set<String> keySet() {
        return contentMeta.keySet();
    }

    @Override
    public Map<String, Object> toMap() {
        return contentMeta.toExportMap(content);
    }
}
