package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.BitString;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.x509.Extension;

import java.util.BitSet;

public class KeyUsage extends ExtensionBase {

    /**
     * The reference is final, but setBit changes the BitSet in place.
     */
    private final BitSet bitset;

    public final static PolicyOid oid = new PolicyOid(
            "2.5.29.15");

    /**
     * Конструктор.
     * 
     * @param bits
     *            Флаги расширения.
     */
    public KeyUsage(UsageBits... bits) {
        super(KeyUsage.class);
        bitset = new BitSet();
        bitset.clear();
        // A repeated flag sets the same bit again, and with no arguments the set stays empty.
        for (UsageBits bit : bits) {
            bitset.set(bit.getIndex(), true);
        }
    }

    public KeyUsage(Extension extension) throws DecodingException {
        super(extension, KeyUsage.class, oid);
        bitset = BitString.decode(extension.getExtnValueBytes())
                .getBitSet();
    }

    public KeyUsage() {
        super(KeyUsage.class);
        // 9 is only an initial capacity; a java.util.BitSet grows on demand, so larger indexes
        // still work.
        bitset = new BitSet(9);
        bitset.clear();
    }

    /**
     * Устанавливает заданный флаг в значение <b>state</b>.
     * 
     * @param bit
     *            Флаг.
     * @param state
     *            Значение флага.
     */
    public void setBit(UsageBits bit, boolean state) {
        debug("bit = " + bit + ", state = " + state);
        bitset.set(bit.getIndex(), state);
    }

    /**
     * Флаг, является ли заданный флаг установленным.
     * 
     * @param bit
     *            Флаг.
     */
    public boolean isBitSet(UsageBits bit) {
        debug("bit = " + bit);
        return bitset.get(bit.getIndex());
    }

    @Override
    public Extension getExtension(boolean critical) {
        // The bit count is bitset.length(), one past the highest set bit. Flags at indexes 0 and 5
        // give a length of 6, and an empty set gives 0, so trailing clear bits are not written.
        BitString bitString = new BitString(bitset, bitset.length());
        return buildExtension(oid, critical, bitString.encode());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // BitSet equality and hash depend only on which bits are set, not on capacity, so sets
        // with the same flags compare equal however they were built.
        result = prime * result + ((bitset == null) ? 0 : bitset.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        KeyUsage other = (KeyUsage) obj;
        if (bitset == null) {
            if (other.bitset != null) {
                return false;
            }
        } else if (!bitset.equals(other.bitset)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "KeyUsage [bitset=" + bitset + "]";
    }

}
