/*
 * Selector built from a single character, plus a flag saying whether matching ignores case; the
 * flag is fixed at construction.
 */
package com.melrinia.support;

public class AttributeSelector extends Selector {

    private boolean caseInsensitive;

    /**
     * The char goes to the parent constructor, and the boolean is only stored.
     */
    public AttributeSelector(char caseInsensitive, boolean val) {
        super( caseInsensitive );

        this.caseInsensitive = val;
    }

    @Override
    public boolean equals(Object o) {
        if( o instanceof  AttributeSelector ){
            return this.key.equals(((DigitFilter)o).key) && this.cost == ((DigitFilter)o).cost;
        }

        return false;
    }

    public boolean isCaseInsensitive() {
        return  this.caseInsensitive;
    }
}
