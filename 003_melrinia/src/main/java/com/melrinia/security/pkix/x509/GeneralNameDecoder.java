/*
 * Decodes an X.509 GeneralName, a choice among context tags 0 to 8. The constructor registers one
 * decoder per tag in the inherited template. decode lets the template pick the alternative by the
 * tag it reads, maps that tag to a GeneralNameType and wraps the value in a GeneralName.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Asn1Value;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1ChoiceValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.BinaryDocument;
import com.melrinia.security.pkix.primitive.SequenceBasedParser;

import java.io.IOException;
import java.io.InputStream;

public final class GeneralNameDecoder extends SequenceBasedParser {
    public GeneralNameDecoder() {
        template.addChoice( Asn1Tag.valueOf( 0L), OtherName.DECODER);
        template.addChoice( Asn1Tag.valueOf( 1L), BinaryDocument.DECODER);
        template.addChoice( Asn1Tag.valueOf( 2L), BinaryDocument.DECODER);
        template.addChoice( Asn1Tag.valueOf( 3L), Asn1Value.DECODER);
        // Tag 4 is registered through a TaggedValue template because a directory name is
        // explicitly tagged, with the Name nested inside. The other tags map straight to their
        // value decoders.
        template.addChoice( 
            TaggedValue.template( 
                Asn1Tag.valueOf( 4L),
                Name.DECODER
            )
        );
        template.addChoice( Asn1Tag.valueOf( 5L), Asn1Value.DECODER);
        template.addChoice( Asn1Tag.valueOf( 6L), BinaryDocument.DECODER);
        template.addChoice( Asn1Tag.valueOf( 7L), OctetStringValue.DECODER);
        template.addChoice( Asn1Tag.valueOf( 8L), PolicyOid.DECODER);
        
    }

    @Override
    public final TaggedEncodable decode( InputStream is) throws DecodingException,
    IOException 
    {
        Asn1ChoiceValue value = (Asn1ChoiceValue) template.decode( is);
        // The tag of the alternative that matched selects the name type stored alongside the
        // value.
        GeneralNameType type = GeneralNameType.fromTag( value.getTag());
        // a directory name is explicitly tagged, so unwrap the inner Name
        TaggedEncodable code = type == GeneralNameType.DIRECTORY_NAME
                ? ((TaggedValue) value.getValue()).getValue() : value.getValue(); 
        return new GeneralName(
            type,
            code
        );
    }

}
