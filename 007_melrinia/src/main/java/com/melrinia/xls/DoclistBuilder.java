/*
 * Builds the export context for a document list. The header is the caller's params under
 * upper-cased String keys. Each row copies every field of a KeyValueContent under upper-cased
 * keys, then adds named document columns from the short source fields. Finally it resolves the
 * status code to a display name through the "resources" thesaurus.
 */
package com.melrinia.xls;

import com.melrinia.ui.ThesaurusManager;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordSet;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DoclistBuilder extends AbstractBuilder {

    public DoclistBuilder(Object source, Map params) {
        super(source, params);
    }

    @Override
    protected Store buildHeader() {
        // Without params there is no header, so build() leaves out the "header" key; non-String
        // keys are skipped.
        if (null != params) {
            Map m = new HashMap();
            Iterator iter = params.keySet().iterator();
            while (iter.hasNext()) {
                Object k = iter.next();
                if ((k instanceof String)) {
                    m.put(((String) k).toUpperCase(), orEmpty(params.get(k)));
                }
            }
            return new Store(m);
        }
        return null;
    }

    @Override
    public void processContent(KeyValueContent data) {
        Map m = new HashMap();
        Enumeration keys = data.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            m.put(k.toUpperCase(), orEmpty(data.get(k)));
        }
        // Runs after the generic copy, so these columns overwrite any copied field with the same
        // upper-cased name.
        addDocumentFields(m, data);
        items.add(new Store(m, nextIndex()));

    }

    private void addDocumentFields(Map m, KeyValueContent data) {
        m.put("BANK_COMMENT", orEmpty(data.get("C")));
        m.put("CL_COMMENT", orEmpty(data.get("COM")));
        m.put("OWNER_ID", orEmpty(data.get("OWNER_ID")));
        m.put("ID", orEmpty(data.get("ID")));
        m.put("VERSION", orEmpty(data.get("V")));
        // DATE_TIME is the time of the document's last status, the list row's "T" field.
        m.put("DATE_TIME", orEmpty(data.get("T")));
        // ST holds the status code, optionally followed by ";" and a sign part, e.g. "5;ABC" gives
        // code "5" and sign "ABC"; without ";" the whole value is the code.
        Object o = data.get("ST");
        String stcode = null, stname = null, stsign = null;
        if (null != o && (o instanceof String)) {
            String stvalue = (String) o;
            if (0 != stvalue.length()) {
                int pos = stvalue.indexOf(";");
                if (-1 != pos) {
                    stcode = stvalue.substring(0, pos);
                    stsign = stvalue.substring(pos + 1);
                } else {
                    stcode = stvalue;
                }
                // The code is matched against ID in the documentBrowser record's ref/doc-status
                // set, and its VALUE becomes the name; a non-String result leaves the name empty.
                o = ((RecordSet) ThesaurusManager.getInstance().find("resources").getRecord("documentBrowser").getValue("ref/doc-status")).findValue("VALUE", "ID", stcode);
                if (null != o && (o instanceof String)) {
                    stname = (String) o;
                }
            }
        }
        // A missing or empty ST leaves all three status columns as "".
        m.put("STATUS", orEmpty(stname));
        m.put("STATUS_CODE", orEmpty(stcode));
        m.put("STATUS_SIGN", orEmpty(stsign));
    }
}
