/*
 * Holds a set of revocation reason flags as a java.util.BitSet, indexed by each ReasonBits value's
 * getIndex, and writes it out as a BIT STRING. Flags are set at construction, from enum values or
 * a decoded BitString, and can be changed afterwards with setBit. The static decode parses raw BER
 * bytes through TEMPLATE.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.Log;
import com.melrinia.security.pkix.log.LogFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * Set of revocation reason flags, encoded as a BIT STRING.
 */
public class ReasonFlags extends TaggedEncodable {

    /**
     * TAG = BitString
     */
    public final static Asn1Tag TAG = BitString.TAG;

    /**
     * TEMPLATE to decode
     */
    public static final Decoder2 TEMPLATE = new UniqueIdentifierDecoder();

    /**
     * The reference is final but the contents are not: setBit changes this set in place.
     */
    private final BitSet bits;

    private static final Log LOG = LogFactory.getLogger(ReasonFlags.class);

    /**
     * Create new instance of ReasonFlags
     *
     * @param flags possible flags
     */
    public ReasonFlags(ReasonBits... flags) {
        this.bits = new BitSet();
        this.bits.clear();
        // Duplicate flags do no harm because they set the same index twice, and an empty argument
        // list leaves every bit clear.
        for (final ReasonBits b : flags) {
            bits.set(b.getIndex());
        }
    }

    /**
     * Create new instance of ReasonFlags
     *
     * @param value AsnBitString value
     */
    public ReasonFlags(BitString value) {
        LOG.debug("bits = " + value);
        PKIXUtils.verifyNotNull(value);
        this.bits = value.toBitSet();
    }

    public void setBit(ReasonBits bits, boolean flag) {
        LOG.debug("bit = " + bits + ", state = " + flag);
        this.bits.set(bits.getIndex(), flag);
    }

    public boolean isBitSet(ReasonBits bits) {
        LOG.debug("bit = " + bits);
        return this.bits.get(bits.getIndex());
    }

    @Override
    public void encode(final Asn1Tag tag, final OutputStream os) throws IOException {
        // BitSet.length is the highest set index plus one, so with indexes 1 and 3 set the BIT
        // STRING carries 4 bits, and an empty set gives 0 bits; clear bits above the highest set
        // one are not written.
        new BitString(bits, bits.length()).encode(tag, os);
    }

    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    public static ReasonFlags decode(byte[] in) throws PKIXException {
        try {
            return (ReasonFlags) BerUtil.decode(TEMPLATE, in);
        } catch (DecodingException e) {
            throw new PKIXException(2, e);
        }
    }
    
    @Override
    public String toString() {
        return "ReasonFlags [bits=" + bits + "]";
    }
}
