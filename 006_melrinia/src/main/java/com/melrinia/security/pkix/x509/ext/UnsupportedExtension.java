/*
 * Keeps an Extension that has no more specific type here and hands it back unchanged apart from
 * the critical flag. Its value can still be decoded on request with a caller-supplied decoder.
 */
package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.Decoder2;
import com.melrinia.security.asn1.ASN1DecoderUtils;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.x509.Extension;

public class UnsupportedExtension extends ExtensionBase {

    private final Extension wrapped;

    public UnsupportedExtension(Extension wrapped) {
        super(UnsupportedExtension.class);
        // wrapped.toString() runs before the field is set, so a null argument throws
        // NullPointerException here and no object is built.
        debug(wrapped.toString());
        this.wrapped = wrapped;
    }

    public TaggedEncodable decodeValue(Decoder2 decoder) throws DecodingException {
        // Decodes the encoded form of the wrapped value with the given decoder; the wrapped
        // extension itself is not changed.
        return ASN1DecoderUtils.decode(decoder, this.wrapped.getExtnValue().getEncoded());
    }

    /**
     * Returns wrapped extension.
     * 
     * @return Returns the wrapped.
     */
    public Extension getWrapped() {
        return this.wrapped;
    }

    @Override
    public Extension getExtension(boolean critical) {
        // The identifier and value are reused from the wrapped extension, and only the critical
        // flag comes from the argument, so the stored extension's own flag is ignored here.
        return new Extension(this.wrapped.getExtnId() , critical , this.wrapped.getExtnValue());
    }

    /* {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.wrapped == null ? 0 : this.wrapped.hashCode());
        return result;
    }

    /* {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Equality and hash code rest only on the wrapped extension, so two wrappers of equal
        // extensions compare equal.
        UnsupportedExtension other = (UnsupportedExtension) obj;
        if (this.wrapped == null) {
            if (other.wrapped != null)
                return false;
        } else if (!this.wrapped.equals(other.wrapped))
            return false;
        return true;
    }

    /* {@inheritDoc} */
    @Override
    public String toString() {
        return "UnsuppertedExtension [ext=" + this.wrapped + "]";
    }
}
