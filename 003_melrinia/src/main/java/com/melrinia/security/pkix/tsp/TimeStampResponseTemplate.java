/*
 * Decodes a time-stamp token info sequence into a TSTInfo. The constructor registers ten element
 * decoders in sequence order. Accuracy, nonce, the tagged TSA name and the [1] extensions are
 * optional, and the ordering flag defaults to false. decode parses the elements and reads them
 * back by position, so its indexes 0 to 9 must stay aligned with the schema order.
 */
package com.melrinia.security.pkix.tsp;

import com.melrinia.util.DateValue;
import com.melrinia.util.TaggedValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DerBoolean;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.GeneralName;
import com.melrinia.security.pkix.x509.Extensions;

import java.io.IOException;
import java.io.InputStream;

final class TimeStampResponseTemplate extends BaseDecoder {

    public TimeStampResponseTemplate() {

        schema.add(AsnInteger.DECODER);
        schema.add(PolicyOid.DECODER);
        schema.add(MessageImprint.PARSER);
        schema.add(AsnInteger.DECODER);
        schema.add(DateValue.DECODER);
        schema.addOptional(Accuracy.PARSER);
        // When the ordering flag is absent, this default of false fills its slot, keeping later
        // indexes fixed.
        schema.add(DerBoolean.DECODER, new DerBoolean(false));
        schema.addOptional(AsnInteger.DECODER);
        // The TSA name sits inside an explicit [0] wrapper, so decode unwraps it with getValue.
        schema.addOptional(TaggedValue.template(Asn1Tag.valueOf(0L), GeneralName.DECODER));
        schema.addOptional(Asn1Tag.valueOf(1L), Extensions.TEMPLATE);
    }

    @Override
    public TaggedEncodable decode(Asn1Tag tag, InputStream in) throws IOException {
        ASN1Sequence seq = parseElements(tag, in);
        int ver = ((AsnInteger) seq.get(0)).intValue();
        // Throws IOException unless the decoded version equals 1.
        PKIXUtils.compareVersion(1, ver);
        PolicyOid policy = (PolicyOid) seq.get(1);
        MessageImprint imprint = (MessageImprint) seq.get(2);
        AsnInteger number = (AsnInteger) seq.get(3);
        DateValue date = (DateValue) seq.get(4);
        Accuracy acc = (Accuracy) seq.get(5);
        // the ordering flag is read but not used
        seq.get(6);
        AsnInteger noNce = (AsnInteger) seq.get(7);
        TaggedValue tsaValue = (TaggedValue) seq.get(8);
        // An absent optional TSA gives null here, which passes through to setTsa.
        GeneralName tsa = tsaValue == null ? null : (GeneralName) tsaValue.getValue();
        Extensions exts = (Extensions) seq.get(9);
        TSTInfo tst;
         tst = new TSTInfo(policy, imprint, number, date);
        
        tst.setAccuracy(acc);
        tst.setNonce(noNce);
        tst.setTsa(tsa);
       
        tst.setExts(exts);
        return (tst);
    }
}
