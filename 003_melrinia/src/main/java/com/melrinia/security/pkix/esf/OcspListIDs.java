package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

/**
* Class for the OCSPListID ASN.1 object.
*/
public class OcspListIDs extends PrimitiveBase {

    /**
    * The list of the references to OCSP Responses
    */
    ASN1Sequence items;

    public static final Decoder2 DECODER = new SequenceHolderParser();

    /**
    * Basic constructor
    */
    public OcspListIDs() {
        super(OcspListIDs.class);
        // Starts empty, so a new object encodes an empty inner list.
        items = new ASN1Sequence();
    }

    /**
    * Decodes the OcspListIDs object from the byte array
    */
    public static OcspListIDs decode(byte[] data) throws PKIXException {
        try {
            return (OcspListIDs) BerUtil.decode(DECODER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    /**
    * Adds a referense to the OCSP reference to the list
    */
    public void add(SignaturePolicyReference item) {
        items.add(item);
    }

    /**
    * Returns the number of OCSP reference in the list
    */
    public int size() {
        return items.size();
    }

    /**
    * Returns OCSP reference from the particular position, or null if there is none
    */
    public SignaturePolicyReference get(int idx) {
        // An out-of-range index gives null instead of throwing, but only if items.get throws
        // ArrayIndexOutOfBoundsException.
        SignaturePolicyReference ref = null;
        try {
            ref = (SignaturePolicyReference) items.get(idx);
        } catch (ArrayIndexOutOfBoundsException e) {
        }

        return ref;
    }

    /**
    * Data part of OCSPListID ASN.1 object.
    */
    @Override
    public void encode(Asn1Tag tag, OutputStream os) throws IOException {

        // The items are nested as one element of an outer SEQUENCE, so the encoding is two
        // SEQUENCE levels deep.
        ASN1Sequence data = new ASN1Sequence();
        data.add(items);

        data.encode(tag, os);
    }

}
