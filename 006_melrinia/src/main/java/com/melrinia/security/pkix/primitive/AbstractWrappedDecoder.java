package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.DecoderAdapter;

import java.io.InputStream;

/**
 * Base for decoders that hand work to another ASN1Decoder through a DecoderAdapter and expect the
 * AbstractSequence tag.
 */
public abstract class AbstractWrappedDecoder implements ASN1Decoder {

    protected final DecoderAdapter delegate;

    protected AbstractWrappedDecoder(ASN1Decoder delegate) {
        // The given decoder is wrapped rather than stored directly. Subclasses reach it only
        // through the adapter.
        this.delegate = new DecoderAdapter(delegate);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.asn1.ASN1Decoder#supports(com.melrinia.security.
     * asn1.ASN1Tag)
     */
    @Override
    public boolean supports(ASN1Tag tag) {
        // Only the AbstractSequence tag is accepted, unlike AbstractPrimitiveDecoder, which
        // expects TaggedPrimitive.TAG.
        return AbstractSequence.TAG.equals(tag);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.asn1.ASN1Decoder#decode(java.io.InputStream)
     */
    @Override
    public ASN1Parameters decode(InputStream input) {
        // With no explicit tag, input is treated as tagged with AbstractSequence.TAG.
        return decode(AbstractSequence.TAG, input);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.asn1.ASN1Decoder#decode(com.melrinia.security.asn1
     * .ASN1Tag, java.io.InputStream)
     */
    @Override
    public abstract ASN1Parameters decode(ASN1Tag tag,
                                          InputStream contents);
}
