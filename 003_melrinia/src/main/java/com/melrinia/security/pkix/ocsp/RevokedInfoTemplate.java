/*
 * Decodes a sequence of a time followed by an optional reason enumeration under context tag 0 into
 * a RevokedInfo. The constructor adds them to the inherited schema in that order, and decode reads
 * them back by those same positions.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.ext.CRLReasonKey;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.ASN1Enumerated;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;

import java.io.InputStream;

final class RevokedInfoTemplate extends BaseDecoder {
    public RevokedInfoTemplate() {
        schema.add(DateValue.DECODER);
        schema.addOptional(TaggedValue.template(Asn1Tag.valueOf(0L), ASN1Enumerated.DECODER));
    }
    
    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence seq = parseElements(tag, in);
        DateValue time = (DateValue) seq.get(0);
        TaggedValue reasonValue = (TaggedValue) seq.get(1);
        RevokedInfo result = new RevokedInfo(time);
        // When the optional reason is missing, index 1 is expected to be null, and the reason is
        // then stored as null instead of being converted.
        result.setReason(reasonValue == null
                ? null : CRLReasonKey.fromASN1Enumerated((ASN1Enumerated) reasonValue.getValue()));
        return result;
    }
}
