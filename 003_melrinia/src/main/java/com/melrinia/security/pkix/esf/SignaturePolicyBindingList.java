package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A list of SignaturePolicyBinding entries, encoded inside an outer SEQUENCE.
 */
public class SignaturePolicyBindingList extends PrimitiveBase {
    /**
     * The contained SignaturePolicyBinding objects
     */
    ASN1Sequence entries = new ASN1Sequence();

    public static final Decoder2 DECODER = new SingleValueParser();

    public SignaturePolicyBindingList() {
        super(SignaturePolicyBindingList.class);
    }

    /**
     * Adds the specified SignaturePolicyBinding to the list.
     *
     * @param binding the binding
     */
    public void add(SignaturePolicyBinding binding) {
        entries.add(binding);
    }

    /**
     * Decodes the given data with this list's decoder.
     *
     * @param data the binary data to decode from
     *
     * @return the decoded list
     *
     * @throws PKIXException when the data cannot be decoded
     */
    public static SignaturePolicyBindingList decode(byte[] data) throws PKIXException {
        try {
            return (SignaturePolicyBindingList) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    /**
     * Returns the size of this SignaturePolicyBindingList.
     *
     * @return the size
     */
    public int size() {
        return entries.size();
    }

    /**
     * Returns the element at the specified position in this SignaturePolicyBindingList, or null
     * when the element does not exist.
     *
     * @param index  index of element to return
     *
     * @return the element at the specified position in this list, or null if it does not exist
     */
    public SignaturePolicyBinding get(int index) {
        // An index past the end gives null instead of an exception, but only if the sequence's get
        // throws ArrayIndexOutOfBoundsException.
        try {
            return (SignaturePolicyBinding) entries.get(index);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return null;
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        ASN1Sequence values = new ASN1Sequence();
        // The whole entries sequence is added as one element, so the result nests one SEQUENCE
        // inside another.
        values.add(entries);
        values.encode(tag, dest);
    }
}
