/*
 * Checks a 64-byte signature (r, s) over a 32-byte hash against a public key. initialize must run
 * first: it binds the key's value and rebuilds the modular contexts only when the domain changes.
 * verify checks the range of r and s and derives u1 and u2 modulo q from the hash. It then
 * combines the generator and public value through the modulus context, reduces the result mod q
 * and compares it with r.
 */
package com.melrinia.security.token.melrinia.integra;

 public final class SignatureVerifier {
    private DomainParams domain;
    private MontgomeryField modContext;
    private MontgomeryField orderContext;
    private int[] publicY;
    private int[][] precomputedTable;
    private final byte[] rBytes;
    private final int[] rInt;
    private final byte[] sBytes;
    private final int[] sInt;
    private final int[] hashInt;
    private final int[] u1;
    private final int[] u2;
    /**
     * The fixed buffers are reused by every verify call, so calls on one instance write into the
     * same arrays.
     */
    private final int[] hashBuf;
    private final int[] zInv;
    private final int[] result;
    private SignatureConstants params;

    public SignatureVerifier() {
        this.params = null;
        this.publicY = null;
        this.precomputedTable = null;

        this.rInt = new int[32];
        this.sInt = new int[32];
        this.hashInt = new int[32];
        this.u1 = new int[32];
        this.u2 = new int[32];
        this.hashBuf = new int[64];
        this.zInv = new int[32];
        this.result = new int[32];
        this.rBytes = new byte[32];
        this.sBytes = new byte[32];
    }

    public final void initialize(PublicKey publicKey) {
        // equals compares by value, so keys on the same domain keep the existing contexts. On the
        // first call domain is null, equals returns false and the contexts are built.
        if(!publicKey.getDomainParams().equals(this.domain)) {
            this.domain = publicKey.getDomainParams();
            this.modContext = new MontgomeryField(this.domain.getModulus());
            this.orderContext = new MontgomeryField(this.domain.getOrder());
        }

        this.publicY = publicKey.getPublicValue();
        this.precomputedTable = publicKey.getPrecomputed();
        this.params = null;
    }

    public final boolean verify(byte[] hash, byte[] signature) {
        NatModular arithmetic;
        // publicY is set only by initialize, so a null here means no key is bound.
        if(this.publicY == null) { throw new IllegalStateException("instance was not initialized"); }

        if(hash.length != 32) { throw new IllegalArgumentException("wrong hash length"); }
        if(signature.length != 64) { throw new IllegalArgumentException("wrong sign length");}

        int partLength = 32;
        int[] generator = this.domain.getGenerator();
        arithmetic = this.modContext.getArithmetic();
        // r is taken from the first 32 signature bytes and s from the last 32.
        System.arraycopy(signature, 0, this.rBytes, 0, partLength);
        BitStringValue.ByteArrays.readWords(this.rBytes, this.rInt);
        System.arraycopy(signature, partLength, this.sBytes, 0, partLength);
        BitStringValue.ByteArrays.readWords(this.sBytes, this.sInt);
        // r and s must both lie in (0, q)
        if(NatModular.compare(this.rInt, this.orderContext.getModulus()) >= 0 || NatModular.compare(this.sInt, this.orderContext.getModulus()) >= 0 || NatModular.compare(this.rInt, arithmetic.getZero()) <= 0 || NatModular.compare(this.sInt, arithmetic.getZero()) <= 0) {
            return false;
        }

        // The 32-byte hash is read into the 64-word buffer and reduced modulo q. A zero result is
        // replaced by one, so the inversion below always gets a nonzero input.
        BitStringValue.ByteArrays.readWords(hash, this.hashBuf);
        this.orderContext.reduce(this.hashBuf, this.hashInt);
        if(NatModular.equal(this.hashInt, arithmetic.getZero())) { BitStringValue.ByteArrays.copyWords(arithmetic.getOne(), this.hashInt); }

        this.orderContext.invert(this.hashInt, this.zInv);
        // u2 = (q - r) / h mod q
        this.orderContext.subtract(this.orderContext.getModulus(), this.rInt, this.u2);
        this.orderContext.multiply(this.zInv, this.u2, this.u2);
        // u1 = s / h mod q, using the inverse computed above.
        this.orderContext.multiply(this.zInv, this.sInt, this.u1);
        // Passes the generator with u1 and the public value with u2, each with its precomputed
        // table, both null for the domains and keys built here. The output is written into result.
        this.modContext.multiplyWindowed(generator, this.u1, this.domain.getPrecomputed(), this.publicY, this.u2, this.precomputedTable, this.result);
        // The product is copied into the 64-word buffer and reduced modulo q; the signature is
        // accepted only if this equals r.
        BitStringValue.ByteArrays.copyWords(this.result, this.hashBuf);
        arithmetic.divideRemainder(this.hashBuf, this.orderContext.getModulus(), null, this.result);
        return NatModular.equal(this.result, this.rInt);
    }
}
