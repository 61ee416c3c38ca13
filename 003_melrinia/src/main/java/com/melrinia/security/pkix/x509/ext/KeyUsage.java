package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.security.pkix.x509.Extension;

import java.util.BitSet;

/**<p> Used in key agreement, digital signature, key enc/dec.</p>
 * <p>
 *  <li> This extension has: </li>
 * <pre>
 * - OID            = "2.5.29.15"
 * - extensionValue = KeyUsage ::= BIT STRING
 * </pre>
 *
 */
public class KeyUsage extends AbstractExtension {

    /**
     * Extension OID
     */
    public final static PolicyOid OID = new PolicyOid("2.5.29.15");


    /**
     * Bit i of the set stands for the usage whose getBitIndex() returns i.
     */
    private final BitSet bits;

    /**
     * Convenience constructor: the given bits are set, all others are 'false'
     * @param usages bits to set
     */
    public KeyUsage(UsageBits ...usages) {
	super(KeyUsage.class);
	bits = new BitSet();
	// A new BitSet starts with every bit false already, so this call changes nothing.
	bits.clear();
	for(UsageBits b : usages) {
	    // Setting the same usage twice does no harm; with no arguments, every bit stays false.
	    bits.set(b.getBitIndex(), true);
	}
    }

    /**
     * Create instance from encoded value
     * @param ext
     * @throws DecodingException
     */
    public KeyUsage(Extension ext) throws DecodingException {
	super(ext, KeyUsage.class, OID);

	// Decoded bits beyond the named usages are kept as they are.
	bits = BitString.decode(ext.getExtnValueBytes()).toBitSet();
    }

    /**
     * Start 'fluent' creation style for this extension
     */
    public KeyUsage() {
	super(KeyUsage.class);

	// The 9 is only a size hint; setBit can still set higher indexes.
	bits = new BitSet(9);
	bits.clear();

    }

    /**
     * Set bit defined by specified value
     * @param what
     * @param state
     */
    public void setBit(UsageBits what, boolean state) {
	debug("bit = "+ what + ", state = "  + state);

	bits.set(what.getBitIndex(), state);
    }

    /**
     * Get value of specified bit
     * @param what
     * @return
     */
    public boolean getBit(UsageBits what) {
	debug("bit = "+ what);
	return bits.get(what.getBitIndex());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Extension toExtension(boolean critical) {
	// BitSet.length() is the highest set bit plus one, so trailing zero bits are dropped: with
	// only bits 0 and 2 set, 3 bits are encoded, and with none set, 0 bits are.
	BitString bitsToEncode = new BitString(bits, bits.length());

	return createExtension(OID, critical, bitsToEncode.encode());
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((bits == null) ? 0 : bits.hashCode());
	return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	KeyUsage other = (KeyUsage) obj;
	if (bits == null) {
	    if (other.bits != null)
		return false;
	} else if (!bits.equals(other.bits))
	    return false;
	return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
	return "KeyUsage [bitset=" + bits + "]";
    }

}
