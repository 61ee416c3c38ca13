/*
 * Decodes the sequence written by BinaryField.encode, a degree integer followed by a choice, and
 * rebuilds a BinaryField from the two elements.
 */
package com.melrinia.security.pkix.primitive;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnChoice;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

final class BinaryFieldDecoder extends BaseDecoder
{
    public BinaryFieldDecoder()
    {
        super();
        
        this.schema.add(AsnInteger.DECODER);
        // The second element is either a plain integer or a structure read by
        // Pentanomial.TEMPLATE, and decode receives whichever matched as an Asn1ChoiceValue.
        AsnChoice choice = new AsnChoice();
        choice.addChoice(AsnInteger.DECODER);
        choice.addChoice(Pentanomial.TEMPLATE);
        this.schema.add(choice);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in)
    {
        ASN1Sequence s = parseElements(tag, in);
        AsnInteger degree = (AsnInteger)s.getValue(0);
        Asn1ChoiceValue choice = (Asn1ChoiceValue)s.getValue(1);
        return new BinaryField(degree, choice);
    }
}
