/*
 * Decodes an ESSCertIDv2 followed by an optional SignaturePolicyInfo into a
 * SignaturePolicyBinding. It reads the parsed elements by the positions the constructor gave them
 * in the schema.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class SignaturePolicyBindingParser extends BaseDecoder {
    public SignaturePolicyBindingParser() {
        schema.add(ESSCertIDv2.DECODER);
        schema.addOptional(SignaturePolicyInfo.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream instream) {
        ASN1Sequence values = parseElements(tag, instream);
        SignaturePolicyBinding binding =
                new SignaturePolicyBinding((ESSCertIDv2) values.get(0));

        // Index 1 holds the optional policy info. It is set after construction because the
        // constructor takes only the identifier.
        binding.setPolicyInfo((SignaturePolicyInfo) values.get(1));

        return binding;
    }
}
