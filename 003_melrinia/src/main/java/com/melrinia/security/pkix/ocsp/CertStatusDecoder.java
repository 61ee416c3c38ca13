/*
 * Decodes a tagged CHOICE into a CertStatus by registering one alternative per CSType and mapping
 * the decoded tag back to its type.
 */
package com.melrinia.security.pkix.ocsp;

import com.melrinia.security.pkix.primitive.SequenceBasedParser;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

final class CertStatusDecoder extends SequenceBasedParser {

    /**
     * Each CSType supplies its own tag and decoder, so the set of accepted alternatives follows
     * the CSType constants.
     */
    public CertStatusDecoder() {
        CSType[] statusTypes;
        int count = (statusTypes = CSType.copyValues()).length;
        for (int i = 0; i < count; i++) {
            CSType certStatusType = statusTypes[i];
            template.addChoice(certStatusType.getTag(), certStatusType.getCoder());
        }
    }

    @Override
    public final TaggedEncodable decode(InputStream input) throws DecodingException, IOException {
        Asn1ChoiceValue value = (Asn1ChoiceValue) template.decode(input);
        CSType status = CSType.fromTag(value.getTag());
        // Only a revoked status carries a RevokedInfo value, and every other status is built with
        // null.
        RevokedInfo revoked = status == CSType.REVOKED ? (RevokedInfo) value.getValue() : null;
        return new CertStatus(status, revoked);
    }
}
