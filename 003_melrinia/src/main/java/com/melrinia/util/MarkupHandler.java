package com.melrinia.util;

import java.util.List;

/**
 * Returns values used in layout generation.
 * 
 */
public interface MarkupHandler {

    /**
     * Returns a value designated by the symbolic name <b>name</b> and the
     * current record counters <b>rc</b>, which are the counters of records
     * encountered in a layout so far.
     */
    Object lookupValue(String name, int[] rc);

    /**
     * Returns the context associated with this handler.
     */
    ListSelectionListener2 getContext();

    /** Collects a list of records into a single cell. */
    LayoutCell2 createFromList(List list);

}
