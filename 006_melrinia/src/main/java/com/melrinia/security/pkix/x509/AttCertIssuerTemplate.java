/*
 * Decodes an attribute-certificate issuer, which arrives as one of two alternatives: an untagged
 * GeneralNames, or a CertificateTriple under context tag [0]. The tag of the decoded choice
 * selects the AttCertIssuer.Type, and the choice's value is wrapped unchanged.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

final class AttCertIssuerTemplate extends SequenceBasedParser {
    {
        template.addChoice(GeneralNames.TEMPLATE);
        template.addChoice(Asn1Tag.valueOf(0L), CertificateTriple.DECODER);
    }

    @Override
    public final TaggedEncodable decode(final InputStream is) throws DecodingException, IOException {
        final Asn1ChoiceValue choice = (Asn1ChoiceValue) template.decode(is);
        // typeOf maps the tag of whichever alternative matched, so the type and the value come
        // from the same decoded element.
        final AttCertIssuer.Type type = AttCertIssuer.typeOf(choice.getTag());
        final TaggedEncodable value = choice.getValue();
        return new AttCertIssuer(type, value);
    }

}
