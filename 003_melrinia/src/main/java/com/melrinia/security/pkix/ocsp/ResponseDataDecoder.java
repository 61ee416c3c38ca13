/*
 * Decodes the response data SEQUENCE into a ResponseData. The SEQUENCE holds, in order, a version
 * under tag 0, the responder ID, the production time, the responses and optional extensions under
 * tag 1.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.x509.Version;

import java.io.InputStream;

final class ResponseDataDecoder extends BaseDecoder {

    public ResponseDataDecoder() {
        // The version template is registered together with a v1 value wrapped in tag 0 as its
        // default, which is why decode reads index 0 without a null check.
        TaggedValue versionTmplt = new TaggedValue(Asn1Tag.valueOf(0), Version.v1.toAsn1Integer());
        schema.add(TaggedValue.template(Asn1Tag.valueOf(0), AsnInteger.DECODER), versionTmplt);
        schema.add(ResponderID.DECODER);
        schema.add(DateValue.DECODER);
        schema.add(GoodStatus.DECODER);
        schema.addOptional(TaggedValue.template(Asn1Tag.valueOf(1), com.melrinia.security.pkix.x509.Extensions.TEMPLATE));
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream input) throws DecodingException  {
        ASN1Sequence seq = parseElements(tag, input);
        TaggedValue tmpVersion = (TaggedValue) seq.get(0);

        // Indexes follow the schema order set in the constructor. The optional extensions at index
        // 4 are null when absent and give the data null extensions.
        Version version = Version.fromAsn1Integer((AsnInteger) tmpVersion.getValue());
        ResponderID responderID = (ResponderID) seq.get(1);
        DateValue producedAt = (DateValue) seq.get(2);
        GoodStatus responses = (GoodStatus) seq.get(3);
        TaggedValue tmpRespExts = (TaggedValue) seq.get(4);
        com.melrinia.security.pkix.x509.Extensions respExts = tmpRespExts == null ? null
                : (com.melrinia.security.pkix.x509.Extensions) tmpRespExts.getValue();
        ResponseData data = new ResponseData(version, responderID, producedAt, responses);
        data.setRespExts(respExts);

        return data;
    }
}
