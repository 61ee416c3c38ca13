package com.melrinia.ui;

import com.melrinia.security.core.GOST3410ECParams2012;
import com.melrinia.security.core.MultiPrecisionMath;

import com.melrinia.security.core.CurvePoint;

/**
 * Открытый ключ на эллиптической кривой.
 * Содержит описание кривой и пару координат, определяющих открытый ключ.
 */
public final class EcPublicKey2 {

    /**
     * Эллиптическая кривая.
     */
    private final GOST3410ECParams2012 curve;
    /**
     * Точка на эллиптической кривой.
     */
    private final CurvePoint publicPoint;

    /**
     * Конструирует открытый ключ на основе сжатого кодирования координаты X и четности координаты Y.
     * @param curve описание кривой.
     * @param encodedKey сжатое кодирование открытого ключа.
     */
    public EcPublicKey2(GOST3410ECParams2012 curve, byte[] encodedKey) {
        int wordCount = curve.getWordCount();

        MontgomeryField mField = new MontgomeryField(curve.getModulus());

        // The first byte must be the Y parity bit (0 or 1). At most 64 bytes of X may follow.
        if (encodedKey.length > 64 + 1 || !(encodedKey[0] == 0 || encodedKey[0] == 1)) {
            // длина слишком велика или указан неправильный бит четности
            throw new IllegalArgumentException
                    ("invalid compressed public key specified");
        }

        byte[] coordX = new byte[encodedKey.length - 1];
        System.arraycopy(encodedKey, 1, coordX, 0, encodedKey.length - 1);

        int[] qx = ByteCodec2.bytesToInts(coordX, wordCount);

        // X must satisfy 0 < X < p.
        if (MultiPrecisionMath.bitLength(qx) == 0 || MultiPrecisionMath.compareMagnitude(qx, mField.getModulus()) >= 0) {
            // координаты выходят за пределы допустимого диапазона
            throw new IllegalArgumentException
                    ("invalid compressed public key specified");
        }

        int[] qy = new int[wordCount]; // вычисленный Y
        int[] a = curve.getCoeffA();
        int[] b = curve.getCoeffB();

        // вычисляем y^2 = x^3 + ax + b
        mField.montSqr(qx, qy); // y = x^2
        mField.modAdd(qy, a, qy); // y = x^2 + a
        mField.montMul(qx, qy, qy); // y = (x^2 + a)x
        mField.modAdd(qy, b, qy); // y =(x^2 + a)x + b

        // в y сейчас значение x^3 + ax + b

        // извлекаем корень
        boolean sqrtExists = mField.modSqrt(qy, qy);
        // If x^3+ax+b has no square root, X is not on the curve.
        if (!sqrtExists) {
            throw new IllegalArgumentException
                    ("invalid compressed public key specified");
        }

        // Of the two roots, the one whose low bit matches the encoded parity is chosen.
        if (MultiPrecisionMath.testBit(qy, 0) != (encodedKey[0] & 1)) {
            // необходимо инвертирование Y
            mField.modSub(mField.getZero(), qy, qy);
        }

        this.publicPoint = new CurvePoint(qx, qy);
        this.curve = curve;
    }

    /**
     * Конструирует открытый ключ по кодированию x и y-координат.
     * Длина кодирования каждой координаты не должна превышать 64 байта.
     * @param curve описание кривой.
     * @param bytesX x-координата.
     * @param bytesY y-координата открытого ключа.
     */
    public EcPublicKey2(GOST3410ECParams2012 curve, byte[] bytesX, byte[] bytesY) {
        int wordCount = curve.getWordCount();

        MontgomeryField mField = new MontgomeryField(curve.getModulus());

        int[] qx = ByteCodec2.bytesToInts(bytesX, wordCount);
        int[] qy = ByteCodec2.bytesToInts(bytesY, wordCount);

        this.curve = curve;
        this.publicPoint = new CurvePoint(qx, qy);

        // The range checks run after the fields are set, but a failure still throws, so no object
        // is returned.
        if (MultiPrecisionMath.bitLength(qx) == 0 || bytesX.length > 64
                || MultiPrecisionMath.compareMagnitude(qx, mField.getModulus()) >= 0) {
            // координаты выходят за пределы допустимого диапазона
            throw new IllegalArgumentException
                    ("condition 0 < Qx < p is not met");
        }

        if (MultiPrecisionMath.bitLength(qy) == 0 || bytesY.length > 64
                || MultiPrecisionMath.compareMagnitude(qy, mField.getModulus()) >= 0) {
            // координаты выходят за пределы допустимого диапазона
            throw new IllegalArgumentException
                    ("condition 0 < Qy < p is not met");
        }

        // Both coordinates are in range but may still be off the curve, so that is checked
        // separately.
        if (!(new PointMultiplier(curve).isValidPoint(this.publicPoint))) {
            throw new IllegalArgumentException
                    ("public key is not a point on the elliptic curve");
        }
    }

    /**
     * Конструирует открытый ключ по описанию кривой и точки, в которой находится ключ.
     * @param curve описание кривой.
     * @param point точка открытого ключа.
     */
    EcPublicKey2(GOST3410ECParams2012 curve, CurvePoint point) {
        this.curve = curve;
        this.publicPoint = point;
    }

    /**
     * Возвращает закодированную строку байтов x-координаты открытого ключа.
     * Количество байтов равно байтовой длине кривой.
     * @return закодированная x координата ключа.
     */
    public byte[] getEncodedX() {
        return ByteCodec2.intsToBytes(this.publicPoint.getX(), this.curve.getNbyte());
    }

    /**
     * Возвращает закодированную строку байтов y-координаты открытого ключа.
     * Количество байтов равно байтовой длине кривой.
     * @return закодированная y координата ключа.
     */
    public byte[] getEncodedY() {
        return ByteCodec2.intsToBytes(this.publicPoint.getY(), this.curve.getNbyte());
    }


    /**
     * Возвращает сжатое кодирование открытого ключа: бит четности координаты Y,
     * за которым следует координата X. <br>
     * Длина кодирования X равна байтовой длине кривой.
     *
     * @return сжатое кодирование открытого ключа.
     */
    public byte[] getCompressedEncoding() {
        byte[] encX = ByteCodec2.intsToBytes(this.publicPoint.getX(), this.curve.getNbyte());
        // One parity byte followed by X padded to the curve's byte length.
        byte[] encComp = new byte[this.curve.getNbyte() + 1];

        int yBit = MultiPrecisionMath.testBit(this.publicPoint.getY(), 0);
        encComp[0] = (byte) yBit;

        System.arraycopy(encX, 0, encComp, 1, encX.length);

        return encComp;
    }


    /**
     * Возвращает эллиптическую кривую, над которой построен ключ.
     * @return описание кривой.
     */
    public GOST3410ECParams2012 getCurve() {
        return this.curve;
    }

    /**
     * Возвращает точку, соответствующую открытому ключу.
     * @return точка, соответствующая открытому ключу.
     */
    CurvePoint getPublicPoint() {
        return this.publicPoint;
    }

    /**
     * Ускоряет выполнение операций проверки подписи,
     * производя предвычисления для открытого ключа.
     * @param prec размер окна предвычисления; если он равен нулю, предвычисления удаляются.
     */
    public synchronized void precompute(int prec) {
        // A width that clamps to 0 removes any existing table instead of building one.
        if (ByteCodec2.incrementIfInRange(prec) != 0) {
            CurvePoint[] table = new PointMultiplier(this.curve).buildFixedTable
                    (this.publicPoint, ByteCodec2.incrementIfInRange(prec));
            this.publicPoint.setPrecomputed(table);
        } else {
            // удаляем предыдущие предвычисления
            this.publicPoint.setPrecomputed(null);
        }
    }

    /**
     * Производит восстановление данных предвычисления из байтов. Кодирование
     * данных получается из операции {@link #exportPrecomputation()}.
     * @param data кодирование данных.
     */
    public synchronized void restorePrecomputation(byte[] data) {
        if (data != null) {
            PointMultiplier ecMathx = new PointMultiplier(this.curve);
            CurvePoint[] table = ecMathx.decodeTable(data);

            // Entry 1 of the table is compared with this key. It is stored in Montgomery form, so
            // it is converted back before comparing.
            CurvePoint embeddedBasePoint = new CurvePoint(table[1].getX(), table[1].getY());
            ecMathx.getField().fromMont(embeddedBasePoint.getX(), embeddedBasePoint.getX());
            ecMathx.getField().fromMont(embeddedBasePoint.getY(), embeddedBasePoint.getY());
            if (!(this.publicPoint.equals(embeddedBasePoint))) {
                // предвычисления присланы не для нашего открытого ключа
                throw new IllegalArgumentException
                        ("precomputations are not for current public key");
            }

            this.publicPoint.setPrecomputed(table);
        } else {
            // удаляем данные по предвычислению
            this.publicPoint.setPrecomputed(null);
        }
    }

    /**
     * Возвращает байто-строку с данными по предвычислениям.
     * Предвычисления могут быть сгенерированы либо вызовом процедуры
     * {@link #precompute(int)} либо восстановлены из аналогичной байто-строки
     * {@link #restorePrecomputation(byte[])},
     * @return байто-строка с данными по предвычислениям или <tt>null</tt>,
     * если предвычисления для точки не производилось.
     */

    public synchronized byte[] exportPrecomputation() {
        CurvePoint[] table = this.publicPoint.getPrecomputed();
        // Returns null when no precomputation is attached.
        return (table != null ? new PointMultiplier(this.curve).encodeTable(table) : null);
    }

}
