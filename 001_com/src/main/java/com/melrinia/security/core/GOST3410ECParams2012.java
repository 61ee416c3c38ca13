package com.melrinia.security.core;

import java.math.BigInteger;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;

/**
 * GOST R 34.10-2012 curve parameters: DEFAULT_2 and DEFAULT_3 are the 512-bit TC26 sets A and B
 * (1.2.643.7.1.2.1.2.1/2), DEFAULT_5..7 the 256-bit CryptoPro sets A..C. The named curves come
 * from Bouncy Castle. All values are unsigned big-endian bytes of {@link #getNbyte()} length.
 */
public final class GOST3410ECParams2012 {
    public static final GOST3410ECParams2012 DEFAULT_2 = of("Tc26-Gost-3410-12-512-paramSetA");
    public static final GOST3410ECParams2012 DEFAULT_3 = of("Tc26-Gost-3410-12-512-paramSetB");
    public static final GOST3410ECParams2012 DEFAULT_5 = of("GostR3410-2001-CryptoPro-A");
    public static final GOST3410ECParams2012 DEFAULT_6 = of("GostR3410-2001-CryptoPro-B");
    public static final GOST3410ECParams2012 DEFAULT_7 = of("GostR3410-2001-CryptoPro-C");

    private final BigInteger p, a, b, q, px, py;
    private final int nbyte;

    private GOST3410ECParams2012(BigInteger p, BigInteger a, BigInteger b, BigInteger q, BigInteger px,
            BigInteger py) {
        this.p = p;
        this.a = a;
        this.b = b;
        this.q = q;
        this.px = px;
        this.py = py;
        this.nbyte = p.bitLength() > 256 ? 64 : 32;
    }

    private static GOST3410ECParams2012 of(String name) {
        X9ECParameters x = ECGOST3410NamedCurves.getByNameX9(name);
        ECDomainParameters d = new ECDomainParameters(x);
        return new GOST3410ECParams2012(d.getCurve().getField().getCharacteristic(),
                d.getCurve().getA().toBigInteger(), d.getCurve().getB().toBigInteger(), d.getN(),
                d.getG().getAffineXCoord().toBigInteger(), d.getG().getAffineYCoord().toBigInteger());
    }

    /** The predefined set with these values, else a new set. */
    public static GOST3410ECParams2012 getParams(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
        GOST3410ECParams2012 params = new GOST3410ECParams2012(new BigInteger(1, p), new BigInteger(1, a),
                new BigInteger(1, b), new BigInteger(1, q), new BigInteger(1, px), new BigInteger(1, py));
        for (GOST3410ECParams2012 known : new GOST3410ECParams2012[] {DEFAULT_2, DEFAULT_3, DEFAULT_5, DEFAULT_6, DEFAULT_7})
            if (known.equals(params))
                return known;
        return params;
    }

    /** Length of each value in bytes: 32 or 64. */
    public int getNbyte() {
        return nbyte;
    }

    public byte[] getP() { return GOST3410ECParams.toBytes(p, nbyte); }
    public byte[] getA() { return GOST3410ECParams.toBytes(a, nbyte); }
    public byte[] getB() { return GOST3410ECParams.toBytes(b, nbyte); }
    public byte[] getQ() { return GOST3410ECParams.toBytes(q, nbyte); }
    public byte[] getPx() { return GOST3410ECParams.toBytes(px, nbyte); }
    public byte[] getPy() { return GOST3410ECParams.toBytes(py, nbyte); }

    /** Values as big-endian int words, for the int-word curve arithmetic (ui.PointMultiplier). */
    public int getWordCount() { return nbyte / 4; }
    public int[] getModulus() { return Utils.fromByteArray(getP(), nbyte / 4); }
    public int[] getCoeffA() { return Utils.fromByteArray(getA(), nbyte / 4); }
    public int[] getCoeffB() { return Utils.fromByteArray(getB(), nbyte / 4); }
    public int[] getOrder() { return Utils.fromByteArray(getQ(), nbyte / 4); }
    public CurvePoint getBasePoint() {
        return new CurvePoint(Utils.fromByteArray(getPx(), nbyte / 4), Utils.fromByteArray(getPy(), nbyte / 4));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GOST3410ECParams2012))
            return false;
        GOST3410ECParams2012 o = (GOST3410ECParams2012) obj;
        return p.equals(o.p) && a.equals(o.a) && b.equals(o.b) && q.equals(o.q) && px.equals(o.px) && py.equals(o.py);
    }

    @Override
    public int hashCode() {
        return p.hashCode() ^ q.hashCode() ^ px.hashCode();
    }
}
