package com.melrinia.ui;

/**
 * <p>Supplies the value of one record of a table model.</p>
 */
class IndexedValueProvider extends ValueProvider {

    final int index;
    final int option;
    final DocumentTableModel source;

    /**
     * The index is kept, not the record, so the value is read from the current list when it is
     * needed.
     */
    IndexedValueProvider(DocumentTableModel src, int index, int option) {
        this.source = src;
        this.index = index;
        this.option = option;
    }

    @Override
    public Object evaluate() {
        // Throws if the index is outside the list at the time of the call.
        return source.extractValue(source.records.get(index), option);
    }
}
