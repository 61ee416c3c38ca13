/*
 * Decodes a two-way ASN.1 CHOICE into a DistributionPointName. Tag 0 selects GeneralNames and tag
 * 1 selects RelativeDistinguishedName. An AsnChoice delegate handles tag matching and decoding.
 * This class then wraps whichever alternative was decoded, and any other value type becomes a
 * DecodingException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.log.LogField;
import com.melrinia.security.pkix.log.LogKey;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.InputStream;

final class ChoiceDecoder implements Decoder2 {

    private final AsnChoice delegate;

    /**
     * Each alternative is keyed by its tag value. A tag of 0 is handed to GeneralNames.TEMPLATE
     * and a tag of 1 to RelativeDistinguishedName.DECODER.
     */
    public ChoiceDecoder() {
        this.delegate = new AsnChoice();
        delegate.addChoice(Asn1Tag.valueOf(0L), GeneralNames.TEMPLATE);
        delegate.addChoice(Asn1Tag.valueOf(1L), RelativeDistinguishedName.DECODER);
    }

    @Override
    public boolean matchesTag(Asn1Tag tag) {
        // Logs every tag probed, and then lets the delegate decide whether any registered
        // alternative accepts it.
        DistributionPointName.logger.debug(LogField.formatFields(new LogField(LogKey.TAG, tag)));

        return delegate.matchesTag(tag);
    }

    @Override
    public TaggedEncodable decode(InputStream in) throws DecodingException, IOException {
        Asn1ChoiceValue value = (Asn1ChoiceValue) delegate.decode(in);

        // The branch is chosen by the runtime type of the decoded alternative. Either type yields
        // a DistributionPointName built from it.
        if (value.getValue() instanceof GeneralNames) {
            GeneralNames name = (GeneralNames) value.getValue();
            return new DistributionPointName(name);
        }
        else if (value.getValue() instanceof RelativeDistinguishedName) {
            RelativeDistinguishedName dn = (RelativeDistinguishedName) value.getValue();
            return new DistributionPointName(dn);
        }

        // Reached when the delegate returns a value of neither registered type.
        throw new DecodingException("Illegal value");
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in)
            throws DecodingException, IOException {
        // A choice carries the tag of its chosen alternative. The supplied tag is therefore only
        // logged, and decoding goes through the untagged path.
        DistributionPointName.logger.warn(LogField.comment("A ASN1Choice cannot be implicitly tagged"));
        return decode(in);
    }
}
