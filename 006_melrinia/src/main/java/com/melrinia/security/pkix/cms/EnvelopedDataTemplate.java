package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Set;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.support.Asserts;

import java.io.InputStream;

/**
 * Decodes a five-element sequence in declaration order: an integer, an optional [0] revocation
 * set, a set of recipient infos, an algorithm info, then an optional [1] attribute set.
 */
final class EnvelopedDataTemplate extends AbstractPrimitiveDecoder {
    public EnvelopedDataTemplate() {
        this.builder.addElement(IntegerValue.TEMPLATE);
        this.builder.addOptionalTaggedElement(ASN1Tag.contextSpecific(0L), CertificateRevocationSet.TEMPLATE);
        this.builder.addElement(ASN1Set.templateOf(RecipientInfo.DECODER));
        this.builder.addElement(OidAlgorithmInfo.decoder);
        this.builder.addOptionalTaggedElement(ASN1Tag.contextSpecific(1L), AttributeSet2.decoder);
    }
    
    @Override
    public final ASN1Parameters decode(ASN1Tag in, InputStream source) {
        ASN1Encoder dec;
        // Optional elements still occupy their slot, so the size is always 5 and absent ones are
        // null.
        Asserts.check((dec = decodeSequence(in, source)).size() == 5);
        return new KeyAgreeRecipientInfo((IntegerValue)dec.elementAt(0), (CertificateRevocationSet)dec.elementAt(1), (ASN1Set)dec.elementAt(2), (OidAlgorithmInfo)dec.elementAt(3), (AttributeSet2)dec.elementAt(4));
    }
}
