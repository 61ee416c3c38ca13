/*
 * Decodes a single response SEQUENCE into a SingleResponse. The SEQUENCE holds, in order, a
 * certificate ID, a certificate status, a this-update time, an optional next-update time under tag
 * 0 and optional extensions under tag 1.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class SingleResponseDecoder extends BaseDecoder {

    public SingleResponseDecoder() {
        schema.add(CertID.TEMPLATE);
        schema.add(CertStatus.TEMPLATE);
        schema.add(DateValue.DECODER);
        schema.addOptional(TaggedValue.template(
                Asn1Tag.valueOf(0), DateValue.DECODER));
        schema.addOptional(TaggedValue.template(
                Asn1Tag.valueOf(1), com.melrinia.security.pkix.x509.Extensions.TEMPLATE));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input)  {
        // The three required elements sit at indexes 0 to 2. The two optional ones sit at indexes
        // 3 and 4 and are null when absent, which the checks below carry through as null values.
        ASN1Sequence seq = parseElements(tag, input);

        CertID certID = (CertID) seq.get(0);
        CertStatus certStatus = (CertStatus) seq.get(1);
        DateValue thisUpdate = (DateValue) seq.get(2);

        TaggedValue tmpNextUpdate = (TaggedValue) seq.get(3);
        TaggedValue tmpExts = (TaggedValue) seq.get(4);

        DateValue nextUpdate = tmpNextUpdate == null ? null : (DateValue) tmpNextUpdate.getValue();
        com.melrinia.security.pkix.x509.Extensions exts = tmpExts == null ? null
                : (com.melrinia.security.pkix.x509.Extensions) tmpExts.getValue();
        // The constructor takes only the three required values, so the optional ones are passed
        // afterwards through the setters, null included.
        SingleResponse singleResp = new SingleResponse(certID, certStatus, thisUpdate);
        singleResp.setNextUpdate(nextUpdate);
        singleResp.setExtensions(exts);
        return singleResp;
    }
}
