package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An iterator for traversing salary employee rows.
 */
class SalaryEmployeeRowIterator implements Iterator {

    /**
     * Rows are read lazily, so the source collection must not change while iterating.
     */
    private Iterator rows;
    private DocumentContent keyMapper;
    final OperationExporter2 owner;

    /**
     * Constructs a {@code SalaryEmployeeRowIterator}.
     * <p>
     * Operates on a reference to the outer {@code OperationExporter2} instance and
     * a collection of rows.
     *
     * @param outer reference to the outer {@code OperationExporter2} instance
     * @param col   collection of {@code ParameterMap} objects
     */
    SalaryEmployeeRowIterator(OperationExporter2 outer, Collection col) {
        owner = outer;
        rows = col.iterator();
        // The key template is loaded once for all rows.
        keyMapper = RecordConverter.getTemplate("salary_employees");
    }

    /**
     * Returns {@code true} if the underlying collection
     * has the next element.
     */
    public boolean hasNext() {
        return rows.hasNext();
    }

    /**
     * Maps the row keys through the "salary_employees" template,
     * keeping the values the same.
     *
     * @return decoded record
     */
    public Map nextRow() {
        // Each element must be a ParameterMap whose keys and values are Strings; any other type
        // fails with ClassCastException.
        ParameterMap record = (ParameterMap) rows.next();
        Set keys = record.keySet();
        Map decoded = new HashMap();
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            // If two keys map to the same name, the later one in the key set's iteration order
            // overwrites the earlier.
            decoded.put(keyMapper.getIdxByFieldName(key), (String) record.get(key));
        }
        return decoded;
    }

    /**
     * Not supported; always throws {@code UnsupportedOperationException}.
     */
    public void remove() {
        throw new UnsupportedOperationException("Итератор не поддерживает удаление");
    }

    /**
     * Returns decoded row as a {@code Map} object.
     */
    public Object next() {
        return nextRow();
    }
}
