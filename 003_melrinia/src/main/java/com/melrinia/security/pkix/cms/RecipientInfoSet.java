/*
 * Holds a set of recipient info entries. The public constructor seeds it with one entry, and both
 * removal overrides refuse to empty it; the package constructor wraps a set already parsed by the
 * decoder, with no size check.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.SequenceBase;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;

/**
 * RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo*/
public class RecipientInfoSet extends SequenceBase {

    /** Установленный парсер*/
    public final static Decoder2 DECODER = new RecipientInfoSetParser();


    /**
     * Конструктор класса.*/
    public RecipientInfoSet(RecipientInfo element) {
        super(RecipientInfoSet.class);
        this.addElement(element);
    }


    /**
     * Конструктор класса.*/
    RecipientInfoSet(TaggedValueSet set) {
        super(set, RecipientInfoSet.class);
    }


    /**
     * Always throws, so the set can shrink only one element at a time through removeElementAt.
     */
    @Override
    public void removeAllElements() {
        throw new IllegalStateException("Must contain at least 1 element");
    }


    @Override
    public void removeElementAt(int index) {
        // Removal is refused when one element is left. For example, with two elements, removing
        // index 0 leaves one, and any further removal throws.
        if(elements.size() == 1) {
            throw new IllegalStateException("Must contain at least 1 element");
        }
        elements.removeAt(index);
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("RecipientInfos [");
        builder.append("set=");
        builder.append(super.elements);
        builder.append("]");
        return builder.toString();
    }
}
