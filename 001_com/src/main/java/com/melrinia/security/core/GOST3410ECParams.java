package com.melrinia.security.core;

import java.math.BigInteger;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;

/**
 * GOST R 34.10-2001 curve parameters (256-bit): DEFAULT_1 is the test set (1.2.643.2.2.35.0),
 * DEFAULT_2..4 CryptoPro A..C, DEFAULT_5 NIST P-256. The named curves come from Bouncy Castle.
 * All values are unsigned big-endian bytes of {@link #getNbyte()} length.
 */
public final class GOST3410ECParams {
    private static final int NBYTE = 32;

    public static final GOST3410ECParams DEFAULT_1 = new GOST3410ECParams(
            new BigInteger("8000000000000000000000000000000000000000000000000000000000000431", 16),
            BigInteger.valueOf(7),
            new BigInteger("5FBFF498AA938CE739B8E022FBAFEF40563F6E6A3472FC2A514C0CE9DAE23B7E", 16),
            new BigInteger("8000000000000000000000000000000150FE8A1892976154C59CFC193ACCF5B3", 16),
            BigInteger.valueOf(2),
            new BigInteger("08E2A8A0E65147D4BD6316030E16D19C85C97F0A9CA267122B96ABBCEA7E8FC8", 16));
    public static final GOST3410ECParams DEFAULT_2 = of(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-A"));
    public static final GOST3410ECParams DEFAULT_3 = of(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-B"));
    public static final GOST3410ECParams DEFAULT_4 = of(ECGOST3410NamedCurves.getByNameX9("GostR3410-2001-CryptoPro-C"));
    public static final GOST3410ECParams DEFAULT_5 = of(SECNamedCurves.getByName("secp256r1"));

    private final BigInteger p, a, b, q, px, py;

    private GOST3410ECParams(BigInteger p, BigInteger a, BigInteger b, BigInteger q, BigInteger px, BigInteger py) {
        this.p = p;
        this.a = a;
        this.b = b;
        this.q = q;
        this.px = px;
        this.py = py;
    }

    static GOST3410ECParams of(ECDomainParameters d) {
        return new GOST3410ECParams(d.getCurve().getField().getCharacteristic(), d.getCurve().getA().toBigInteger(),
                d.getCurve().getB().toBigInteger(), d.getN(), d.getG().getAffineXCoord().toBigInteger(),
                d.getG().getAffineYCoord().toBigInteger());
    }

    private static GOST3410ECParams of(X9ECParameters x) {
        return of(new ECDomainParameters(x));
    }

    /** The predefined set with these values, else a new set. */
    public static GOST3410ECParams getParams(byte[] p, byte[] a, byte[] b, byte[] q, byte[] px, byte[] py) {
        GOST3410ECParams params = new GOST3410ECParams(new BigInteger(1, p), new BigInteger(1, a),
                new BigInteger(1, b), new BigInteger(1, q), new BigInteger(1, px), new BigInteger(1, py));
        for (GOST3410ECParams known : new GOST3410ECParams[] {DEFAULT_1, DEFAULT_2, DEFAULT_3, DEFAULT_4, DEFAULT_5})
            if (known.equals(params))
                return known;
        return params;
    }

    /** Length of each value in bytes. */
    public static int getNbyte() {
        return NBYTE;
    }

    public byte[] getP() { return toBytes(p, NBYTE); }
    public byte[] getA() { return toBytes(a, NBYTE); }
    public byte[] getB() { return toBytes(b, NBYTE); }
    public byte[] getQ() { return toBytes(q, NBYTE); }
    public byte[] getPx() { return toBytes(px, NBYTE); }
    public byte[] getPy() { return toBytes(py, NBYTE); }

    /** Values as big-endian int words, for the int-word curve arithmetic (ui.PointMultiplier). */
    public int[] getModulus() { return Utils.fromByteArray(getP(), NBYTE / 4); }
    public int[] getCoeffA() { return Utils.fromByteArray(getA(), NBYTE / 4); }
    public int[] getCoeffB() { return Utils.fromByteArray(getB(), NBYTE / 4); }
    public int[] getOrder() { return Utils.fromByteArray(getQ(), NBYTE / 4); }
    public CurvePoint getBasePoint() {
        return new CurvePoint(Utils.fromByteArray(getPx(), NBYTE / 4), Utils.fromByteArray(getPy(), NBYTE / 4));
    }

    /** The curve and base point, for the key and signature classes. */
    ECDomainParameters toDomain() {
        ECCurve curve = new ECCurve.Fp(p, a, b, q, BigInteger.ONE);
        return new ECDomainParameters(curve, curve.createPoint(px, py), q);
    }

    static byte[] toBytes(BigInteger v, int len) {
        byte[] raw = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(raw.length, len);
        System.arraycopy(raw, raw.length - n, out, len - n, n);
        return out;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GOST3410ECParams))
            return false;
        GOST3410ECParams o = (GOST3410ECParams) obj;
        return p.equals(o.p) && a.equals(o.a) && b.equals(o.b) && q.equals(o.q) && px.equals(o.px) && py.equals(o.py);
    }

    @Override
    public int hashCode() {
        return p.hashCode() ^ q.hashCode() ^ px.hashCode();
    }
}
