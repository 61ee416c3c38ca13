/*
 * Keeps flags as a BitSet indexed by each ReasonBits value and writes them as a bit string. Flags
 * come either from a list of ReasonBits or from a decoded BitString. They can be changed with
 * setBit and read with isBitSet. The bit count used in encoding is worked out from the highest set
 * bit.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.AbstractEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.BerUtil;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.log.PkixLogger;
import com.melrinia.security.pkix.log.PkixLoggerFactory;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

public class ReasonFlags extends AbstractEncodable {

    private final BitSet bits;
    public final static Asn1Tag TAG = BitString.TAG;
    public static final Decoder2 DECODER = new BitStringDecoder();
    private static final PkixLogger LOG = PkixLoggerFactory.getLogger( ReasonFlags.class );

    /**
     * Passing no arguments gives an empty set. A repeated bit is simply set twice, with no other
     * effect.
     */
    public ReasonFlags( ReasonBits ... bits ) {
        super();
        this.bits = new BitSet();
        this.bits.clear();
        for ( ReasonBits bit : bits ) {
            this.bits.set( bit.getValue(), true );
        }
    }

    public ReasonFlags( BitString bits ) {
        super();
        LOG.debug( "bits = " + bits );
        PKIXUtils.verifyNotNull( bits );
        this.bits = bits.toBitSet();
    }

    public void setBit( ReasonBits bit, boolean state ) {
        LOG.debug( "bit = " + bit + ", state = " + state );
        this.bits.set( bit.getValue(), state );
    }

    public boolean isBitSet( ReasonBits bit ) {
        LOG.debug( "bit = " + bit );
        // A bit past the highest set index reads as false, because BitSet returns false for unset
        // positions.
        return this.bits.get( bit.getValue() );
    }

    @Override
    public void encode(Asn1Tag type, OutputStream stream) throws IOException {
        // BitSet.length is one past the highest set bit, so trailing clear bits are dropped. For
        // example, with bits 1 and 3 set the length is 4, and with none set it is 0.
        new BitString( bits, bits.length() ).encode( type, stream );
    }

    @Override
    public Asn1Tag getTag() {
        return TAG;
    }

    public static ReasonFlags fromBytes( byte[] der ) throws PKIXException {
        try {
            return (ReasonFlags) BerUtil.decode( DECODER, der );
        } catch ( DecodingException e ) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e );
        }
    }

    @Override
    public String toString() {
        return "ReasonFlags [bits=" + bits + "]";
    }
}
