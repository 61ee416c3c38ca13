/*
 * Keeps a set of AttributeTypeAndValue entries that must never become empty. The public
 * constructor starts with one entry, removeAvaAt refuses to drop the last one, and
 * removeAllElements always throws IllegalStateException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.security.pkix.primitive.SequenceBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

public class RelativeDistinguishedName extends SequenceBase {

    public RelativeDistinguishedName(AttributeTypeAndValue first) {
        super(RelativeDistinguishedName.class);
        PKIXUtils.verifyNotNull(first);
        this.addElement( first );
    }

    /**
     * This package-private constructor does not check that the set has at least one entry.
     */
    RelativeDistinguishedName( TaggedValueSet seq ) {
        super(seq, RelativeDistinguishedName.class);
    }

    public void removeAvaAt( int index ) {
        // Example: with two entries, one removal succeeds, and the next call throws because the
        // size is then 1.
        if ( elements.size() == 1 ) {
            throw new IllegalStateException( "RDN must have at least 1 element." );
        }
        elements.removeAt( index );
    }

    @Override
    public void removeAllElements() {
        throw new IllegalStateException( "Must contain at least 1 element" );
    }

    public static final Decoder2 DECODER = new RdnDecoder();

    @Override
    public String toString() {
        return "RDN [avas=" + this.elements + "]";
    }
}
