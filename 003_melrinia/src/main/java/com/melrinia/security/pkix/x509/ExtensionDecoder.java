/*
 * Decodes an extension sequence of identifier, critical flag and octet-string value into an
 * Extension. It reads the schema's results by position and turns the flag into a plain boolean.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DerBoolean;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.primitive.BaseDecoder;

import java.io.InputStream;

final class ExtensionDecoder extends BaseDecoder {

    public ExtensionDecoder() {
        schema.add(PolicyOid.DECODER);
        // The second argument gives the flag a default of false, matching the DEFAULT FALSE of the
        // critical field in the X.509 extension syntax.
        schema.add(DerBoolean.DECODER, new DerBoolean(false));
        schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence seq = parseElements(tag, in);
        PolicyOid extnID = (PolicyOid) seq.get(0);
        DerBoolean critical = (DerBoolean) seq.get(1);
        OctetStringValue extnValue = (OctetStringValue) seq.get(2);
        return new Extension(extnID, critical.isTrue(), extnValue);
    }
}
