package com.melrinia.security.pkix.tsp;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.cms.ContentInfo;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

/**<p>
 * Parses element of schema:
 * SEQUENCE {
 *     status PKIStatusInfo,
 *     timeStampToken TimeStampToken OPTIONAL
 * }
 * by delegation to template of schema:
 * ContentInfo ::= SEQUENCE {
 *     contentType ContentType,
 *     content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
 * </p>
 * <p>
 * Parsed structure returns as {@link TimeStampResp} instance.
 * </p>
 */
final class TimeStampResponseDecoder extends BaseDecoder {

    public TimeStampResponseDecoder(){
        this.schema.add(PKIStatusInfo.PARSER);
        // The token is decoded as a generic ContentInfo, and its content is not interpreted here.
        this.schema.addOptional(ContentInfo.CODEC); // ANY
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence elements = this.parseElements(tag, in);

        PKIStatusInfo statusInfo = (PKIStatusInfo) elements.get(0);
        // The token is optional, so this element can be absent, for example in a rejection
        // response that carries only a status.
        ContentInfo timeStampToken = (ContentInfo) elements.get(1);

        TimeStampResp timeStampResp = new TimeStampResp(statusInfo);
        // Set unconditionally, so a response without a token results in whatever value
        // parseElements supplies for the missing element.
        timeStampResp.setTimeStampToken(timeStampToken);

        return timeStampResp;
    }
}
