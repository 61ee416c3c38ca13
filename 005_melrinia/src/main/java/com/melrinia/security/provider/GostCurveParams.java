/*
 * Holds elliptic-curve signature parameters around a curve object and links it to a string
 * identifier through a fixed static table of five entries. Building from an alias looks the curve
 * up in that table, and building from six byte arrays creates the curve first. Every path ends in
 * the curve constructor, which searches the table back for the matching key and derives the
 * parameter set id from it. Accessors return the curve's byte values, and the key size comes from
 * a shared byte length.
 */
package com.melrinia.security.provider;

import com.melrinia.security.core.GOST3410ECParams;
import com.melrinia.security.GostAlgParams;
import com.melrinia.security.GostOids;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Параметры ГОСТ-ЭП через эллиптическую кривую.
 */
public class GostCurveParams
    implements GostAlgParams
{
    /**
     * Filled once by the static initializer and only read afterwards; keys are identifier strings,
     * values are curves.
     */
    private static final Hashtable oidToCurve = new Hashtable();

    private GOST3410ECParams curve;
    private String curveName;
    private String curveOid;

    static {
        // Алиасы
        oidToCurve.put("1.2.643.2.2.35.0", GOST3410ECParams.DEFAULT_1);
        oidToCurve.put("1.2.643.2.2.35.1", GOST3410ECParams.DEFAULT_2);
        oidToCurve.put("1.2.643.2.2.35.2", GOST3410ECParams.DEFAULT_3);
        oidToCurve.put("1.2.643.2.2.35.3", GOST3410ECParams.DEFAULT_4);

        oidToCurve.put("1.2.840.10045.3.1.7", GOST3410ECParams.DEFAULT_5);
    }

    public GostCurveParams(String alias) {
        // An unknown alias yields a null curve, which leaves both identifiers null and getKeySize
        // at zero.
        this((GOST3410ECParams)oidToCurve.get(alias));
    }

    public GostCurveParams
        (byte []p, byte []q, byte []a, byte []b, byte []x, byte []y)
    {
        this(GOST3410ECParams.getParams(p, q, a, b, x, y));
    }

    public GostCurveParams(GOST3410ECParams curve) {
        this.curve = curve;
        if (curve != null) {
            // Holds the table key whose curve equals this one, or null if none matches.
            curveName = findOidByCurve(curve);
            curveOid = GostOids.getNameByOid(curveName);
        }
    }

    public GOST3410ECParams getCurve() {
        return curve;
    }

    @Override
    public String getCurveName() {
        return curveName;
    }

    /**
     * The byte accessors dereference curve, so they require a non-null curve.
     */
    public byte [] getP() {
        return curve.getP();
    }

    public byte [] getQ() {
        return curve.getQ();
    }

    public byte [] getA() {
        return curve.getA();
    }

    public byte [] getB() {
        return curve.getB();
    }

    public byte [] getX() {
        return curve.getPx();
    }

    public byte [] getY() {
        return curve.getPy();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (! (obj instanceof GostCurveParams))
            return false;

        // Equality is delegated to the wrapped curves.
        return curve.equals(((GostCurveParams)obj).curve);
    }

    /**
     * Проверить, является ли набор тестовым; обязательный атрибут из
     * интерфейса.
     */
    @Override
    public boolean isTestSet() {
        return false;
    }

    /**
     * Вернуть объектный идентификатор в виде строки; обязательный
     * метод интерфейса.
     */
    @Override
    public String getOid() {
        return "1.2.643.2.2.19";
    }

    private static String findOidByCurve(GOST3410ECParams curve) {
        for (Enumeration keys = oidToCurve.keys();
             keys.hasMoreElements(); )
        {
            String oid = (String)keys.nextElement();
            GOST3410ECParams curve2 = (GOST3410ECParams)oidToCurve.get(oid);

            if (curve2.equals(curve))
                return oid;
        }

        return null;
    }

    /**
     * Вернуть размер ключа, требуемый для алгоритма, имеющего
     * эти параметры; обязательный метод интерфейса.
     * @return размер ключа, бит
     */
    @Override
    public int getKeySize() {
        // Bytes are turned into bits by shifting left three places; for example a 32-byte length
        // gives 256.
        return (curve != null)
            ? (GOST3410ECParams.getNbyte() << 3)
            : 0;
    }

    /**
     * Вернуть символьный идентификатор набора параметров,
     * ассоциированный с данными параметрами.
     * @return символьный идентификатор набора параметров,
     *      либо <code>null</code>, если параметры не заданы.
     */
    @Override
    public String getParamSetId() {
        return curveOid;
    }
}
