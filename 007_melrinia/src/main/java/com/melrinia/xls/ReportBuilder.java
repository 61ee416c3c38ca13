/*
 * Builds the context for a report. The header merges the left side of a TermPair, or a Hashtable's
 * "HEADER" content, with the caller's params. Each row is a plain copy of a KeyValueContent under
 * upper-cased keys, with a running index.
 */
package com.melrinia.xls;

import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.TermPair;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class ReportBuilder extends AbstractBuilder {

    public ReportBuilder(Object source, Map params) {
        super(source, params);
    }

    @Override
    protected Store buildHeader() {
        KeyValueContent kvc;
        if (source instanceof TermPair) {
            kvc = ((TermPair) source).getLeft();
        } else if (source instanceof Hashtable) {
            // A Hashtable source must carry "HEADER", since kvc is dereferenced right below.
            kvc = (KeyValueContent) ((Hashtable) source).get("HEADER");
        } else {
            kvc = new KeyValueContent("Cp1251");
        }

        Map m = new HashMap();
        Enumeration keys = kvc.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            m.put(k.toUpperCase(), orEmpty(kvc.get(k)));
        }


        // Params come last, so a param overrides a header field with the same upper-cased name,
        // e.g. param "title" replaces field "TITLE".
        if (null != params) {
            Iterator iter = params.keySet().iterator();
            while (iter.hasNext()) {
                Object k = iter.next();
                if ((k instanceof String)) {
                    m.put(((String) k).toUpperCase(), orEmpty(params.get(k)));
                }
            }
        }
        // Unlike DoclistBuilder, a header Store is returned even when params is null.
        return new Store(m);
    }

    @Override
    public void processContent(KeyValueContent data) {
        Map m = new HashMap();
        Enumeration keys = data.keys();
        while (keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            m.put(k.toUpperCase(), orEmpty(data.get(k)));
        }
        items.add(new Store(m, nextIndex()));
    }
}
