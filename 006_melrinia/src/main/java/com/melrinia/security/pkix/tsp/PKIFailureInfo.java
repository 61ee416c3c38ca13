package com.melrinia.security.pkix.tsp;

import com.melrinia.util.Decoder2;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.asn1.TaggedParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * Failure information of a PKI status, encoded as a bit string.
 *
 */
public class PKIFailureInfo extends TaggedParameters {

	/** BitSet of this object */
	private final BitSet bits;
	
	//-- STATIC FIELDS --------------------------------------------------------

	public final static Asn1Tag OID = BitString.OID;
	
    /** ASN.1 decoder.*/
    public final static Decoder2 DECODER = new PKIFailureInfoDecoder();


	//-- CONSTRUCTORS --------------------------------------------------------

	/**
	 * Creates new PKIFailureInfo object. It will create BitSet and set bits
	 * corresponding to given failure codes.
	 * 
	 * @param codes failure codes to be set up
	 */
	public PKIFailureInfo(PKIFailureKey... codes)
	{
		super();
		// 25 is only the initial capacity. BitSet grows if a key's code is higher.
		bits = new BitSet(25);
		for(PKIFailureKey code : codes) {
			// Each key's code is used as its bit index, and a repeated key just sets the same bit
			// again.
			bits.set(code.getCode());
		}
	}
	
	/**
	 * Creates new PKIFailureInfo object from raw BitSet.
	 * 
	 * @param bits raw BitSet
	 */
	PKIFailureInfo(BitSet bits) {
		super();
		// Stores the given BitSet without copying it, so later changes to either side are shared.
		this.bits = bits;
	}

	/** 
	 * Set bit corresponding given key to given value. 
	 * 
	 * @param bitKey Key to set up
	 * @param bitValue Value to be set up for key
	 */
	public void setBit(PKIFailureKey bitKey, boolean bitValue) {
		bits.set(bitKey.getCode(), bitValue);
	}

	/** 
	 * Get bit corresponding given key. 
	 * 
	 * @param bitKey Key to read
	 * @return Value for given key
	 */
	public boolean getBit(PKIFailureKey bitKey) {
		return bits.get(bitKey.getCode());
	}

    //~ Methods ======================================================================================================================

	@Override
    public void encode(Asn1Tag oid, OutputStream out) throws IOException
    {
        // The length is bits.length(), so trailing clear bits are dropped. For example, bits {0,
        // 2} encode as 3 bits, and an empty set encodes as 0 bits.
        new BitString(bits, bits.length()).encode(oid, out);
    }

	@Override
	public Asn1Tag getTag() {
		return PKIFailureInfo.OID;
	}
	
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("PKIFailureInfo [bits=");
		builder.append(this.bits);
		builder.append("]");
		return builder.toString();
	}
}
