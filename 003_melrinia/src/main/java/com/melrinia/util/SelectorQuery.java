/*
 * Runs a parsed selector query against an element and returns the matching elements. A string
 * query is trimmed, checked as non-empty and parsed by QueryParser. The resulting comparator and
 * the element go to DiffFactory.buildDiff, which collects the matches. selectAll parses the query
 * once and merges the results from several root elements.
 */
package com.melrinia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class SelectorQuery {

    private final ItemComparator query;
    private final Element2 evaluator;

    private SelectorQuery(String query, Element2 evaluator) {
        Preconditions.checkNotNull((Object) query);
        // Trimming happens before the emptiness check, so a query of only whitespace is rejected.
        query = query.trim();
        Preconditions.notEmpty(query);
        Preconditions.checkNotNull(evaluator);
        this.query = QueryParser.parse(query);
        this.evaluator = evaluator;
    }

    private SelectorQuery(ItemComparator query, Element2 evaluator) {
        Preconditions.checkNotNull(query);
        Preconditions.checkNotNull(evaluator);
        this.query = query;
        this.evaluator = evaluator;
    }

    public static ElementList select(String query, Element2 evaluator) {
        return new SelectorQuery(query, evaluator).execute();
    }

    public static ElementList select(ItemComparator query, Element2 evaluator) {
        return new SelectorQuery(query, evaluator).execute();
    }

    public static ElementList selectAll(String query, Iterable evaluators) {
        // Unlike the string select, this path checks and parses the query without trimming it
        // first.
        Preconditions.notEmpty(query);
        Preconditions.checkNotNull(evaluators);
        ItemComparator comp = QueryParser.parse(query);
        ArrayList result = new ArrayList();
        // The identity map removes duplicates by reference, not by equals. An element reached from
        // two roots appears once, at the position where it was first found.
        IdentityHashMap containsMap = new IdentityHashMap();
        for (Iterator it = evaluators.iterator(); it.hasNext();) {
            Element2 evaluator = (Element2) it.next();
            ElementList l = select(comp, evaluator);
            for (Iterator it2 = l.iterator(); it2.hasNext();) {
                Element2 e = (Element2) it2.next();
                if (!containsMap.containsKey(e)) {
                    result.add(e);
                    containsMap.put(e, Boolean.TRUE);
                }
            }
        }
        return new ElementList(result);
    }

    private ElementList execute() {
        ElementList results = DiffFactory.buildDiff(query, evaluator);
        return results;
    }

    /**
     * Returns the elements of a that equal no element of b, in a's order, keeping any duplicates
     * within a. For each element of a it scans all of b, so it costs up to |a| times |b|
     * comparisons.
     */
    static ElementList difference(Collection a, Collection b) {
        ElementList result = new ElementList();
        for (Iterator i = a.iterator(); i.hasNext();) {
            Element2 e = (Element2) i.next();
            boolean c = false;
            for (Iterator j = b.iterator(); j.hasNext();) {
                Element2 ee = (Element2) j.next();
                if (e.equals(ee)) {
                    c = true;
                    break;
                }
            }
            if (!c) {
                result.add(e);
            }
        }
        return result;
    }
}
