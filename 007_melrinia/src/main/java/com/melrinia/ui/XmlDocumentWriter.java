package com.melrinia.ui;

import com.melrinia.ibank.export.machine.counteragents.ThesaurusType;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.ClientRef;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.util.ObjectQuery;
import com.melrinia.util.SortableObjectSet;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the chosen counteragents (beneficiaries or recipients) of the client database in the
 * reference export format.
 */
class XmlDocumentWriter {

    private ThesaurusType type;
    /**
     * Object ids of the counteragents to write; an empty list writes all of them.
     */
    private List<Long> ids;

    XmlDocumentWriter(ThesaurusType type, List<Long> ids) {
        this.type = type;
        this.ids = ids;
    }

    void write(OutputStream os) throws Exception {
        SortableObjectSet set = SinkerServer.getClientDb().query(new ObjectQuery(refClass(), null));
        List records = new ArrayList();
        for (int i = 0; i < set.size(); i++) {
            if (!ids.isEmpty() && !ids.contains(set.getKey(i))) {
                continue;
            }
            // ReferenceExporter reads each record as a map of field id to text
            DefaultContent content = ((ClientRef) set.getObject(i)).toDefaultContent();
            Map record = new HashMap();
            for (Enumeration keys = content.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                record.put(key, StringUtils.nullToEmpty(content.getValue(key)));
            }
            records.add(record);
        }
        new ReferenceExporter(os, type).write(records.iterator());
    }

    private Class refClass() {
        if (type == ThesaurusType.BENEFICIARIES) {
            return BenInfo.class;
        } else if (type == ThesaurusType.RECIPIENTS) {
            return RcptInfo.class;
        }
        throw new RuntimeException("Неизвестный тип экспортируемого справочника " + type);
    }
}
