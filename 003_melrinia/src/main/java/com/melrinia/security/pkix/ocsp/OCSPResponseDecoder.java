/*
 * Decodes an OCSP response SEQUENCE, made of an enumerated status followed by optional response
 * bytes under context tag 0, into an OCSPResponse.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class OCSPResponseDecoder extends BaseDecoder {

    public OCSPResponseDecoder() {
        schema.add(ASN1Enumerated.DECODER);
        schema.addOptional(TaggedValue.template(
                Asn1Tag.valueOf(0), ResponseBytes.TEMPLATE));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) {
        ASN1Sequence seq = parseElements(tag, input);

        // fromEnumerated throws IllegalArgumentException for a code with no matching
        // ResponseStatus, so an unknown status stops decoding here. Response bytes stay null when
        // the tag-0 element is absent.
        ResponseStatus status = ResponseStatus.fromEnumerated((ASN1Enumerated) seq.get(0));
        TaggedValue taggedResponseBytes = (TaggedValue) seq.get(1);
        ResponseBytes responseBytes = taggedResponseBytes == null ? null : (ResponseBytes) taggedResponseBytes.getValue();

        OCSPResponse resp = new OCSPResponse(status);
        resp.setResponseBytes(responseBytes);

        return resp;
    }
}
