package com.melrinia.security.token.melrinia.integra;

/**
 * [ru] Класс Dstu4145Params хранит сведения об эллиптической кривой, используемой
 * для работы с алгоритмом ДСТУ 4145.<br>
 *
 * [en] The Dstu4145Params class contains info about elliptic curve,
 * used for DSTU 4145 algorithms calculations <br>
 */
public final class Dstu4145Params
        extends Dstu4145ParamsBase
        implements ValidationErrors
{

    /**
     * In the raw layout the 64-byte fields and each half of a point table hold wordCount 32-bit
     * words. They are converted by a byte reversal followed by a rotation of wordCount*4 bytes.
     */
    private int fieldDegree; /**< степень поля m */
    private byte curveParamA[] = new byte[64]; /**< биты показателей многочлена поля */
    private int wordCount; /**< количество 32-битных слов в элементе поля */
    private byte orderFlag; /**< режим кривой */
    private byte pointX[] = new byte[64]; /**< младшие разряды: коэффициент b кривой */
    private byte pointP[] = new byte[64]; /**< младшие разряды: x-координата базовой точки */
    private byte pointQ[] = new byte[64]; /**< младшие разряды: y-координата базовой точки */
    private byte pointY[] = new byte[64]; /**< младшие разряды: порядок */
    private int  cofactor; /**< значение кофактора */
    private byte degreeBits[] = new byte[9]; /**< биты (m – 1): элемент [i] - разряд 2^i */
    private byte pointTables[][] = new byte[6][128]; /**< младшие разряды: таблицы точек генератора */
    private byte trace[] = new byte[64]; /**< младшие разряды: след */

    /**
     * [ru] Конструктор, осуществляющий сборку класса из байтового
     * представления данных, описанного в нижеследующей таблице:
     *<table border="1">
     *   <tr>
     *       <td>fieldDegree</td>
     *       <td>4</td>
     *   </tr>
     *   <tr>
     *       <td>curveParamA</td>
     *       <td>64</td>
     *   </tr>
     *   <tr>
     *       <td>wordCount</td>
     *       <td>1</td>
     *   </tr>
     *   <tr>
     *       <td>orderFlag</td>
     *       <td>1</td>
     *   </tr>
     *   <tr>
     *       <td>(reserved)</td>
     *       <td>2</td>
     *   </tr>
     *   <tr>
     *       <td>pointX</td>
     *       <td>64</td>
     *   </tr>
     *   <tr>
     *       <td>pointP</td>
     *       <td>64</td>
     *   </tr>
     *   <tr>
     *       <td>pointQ</td>
     *       <td>64</td>
     *   </tr>
     *   <tr>
     *       <td>pointY</td>
     *       <td>64</td>
     *   </tr>
     *   <tr>
     *       <td>cofactor</td>
     *       <td>4</td>
     *   </tr>
     *   <tr>
     *       <td>degreeBits</td>
     *       <td>9</td>
     *   </tr>
     *   <tr>
     *       <td>(reserved)</td>
     *       <td>3</td>
     *   </tr>
     *   <tr>
     *       <td>pointTables</td>
     *       <td>768 (128*6)</td>
     *   </tr>
     *   <tr>
     *       <td>trace</td>
     *       <td>64</td>
     *   </tr>
     *</table>
     *
     * @param params - [ru] исходные параметры [en] raw parameters
     * @param keyUsage - [ru] не используется [en] unused
     */
    public Dstu4145Params(byte[] params, int keyUsage)
    {

        // This guard throws if DSTU4145_PARAMS is ever assigned a code other than 0x40.
        if (AlgorithmCode.DSTU4145_PARAMS.getCode() != 64) {
            throw new IllegalArgumentException("illegal algorithm code");
        }
        // 1176 is the total of the layout table above: 72 + 4*64 + 4 + 9 + 3 = 344, then 344 + 768
        // = 1112, then 1112 + 64 = 1176.
        if (params.length != 1176) {
            throw new IllegalArgumentException("incorrect params size");
        }


        fieldDegree = BitStringValue.ByteArrays.readInt(params, 0);
        System.arraycopy(params, 4, curveParamA, 0, curveParamA.length);
        // wordCount is a signed byte here. Every later rotation uses wordCount << 2 bytes.
        wordCount = params[68];
        orderFlag = params[69];
        System.arraycopy(params, 72, pointX, 0, pointX.length);
        System.arraycopy(params, 72 + pointX.length, pointP, 0, pointP.length);
        System.arraycopy(params, 72 + pointX.length + pointP.length, pointQ, 0, pointQ.length);
        System.arraycopy(params, 72 + pointX.length + pointP.length + pointQ.length, pointY, 0, pointY.length);
        cofactor = BitStringValue.ByteArrays.readInt(params,
                72 + pointX.length + pointP.length + pointQ.length + pointY.length);
        System.arraycopy(params,
                72 + pointX.length + pointP.length + pointQ.length + pointY.length + 4,
                degreeBits,
                0,
                degreeBits.length);
        // 344 is where degreeBits ends (331 + 9) plus 3 reserved bytes.
        int offset = 344;

        for (int i = 0; i < 6; ++i)
            System.arraycopy(params, offset + i * 64 * 2, pointTables[i], 0, 128);

        System.arraycopy(params, 1112, trace, 0 , trace.length);

        // Переворачиваем порядок байт у полей
        curveParamA = CurveData.reverseByteOrder(curveParamA);
        pointX = CurveData.reverseByteOrder(pointX);
        pointP = CurveData.reverseByteOrder(pointP);
        pointQ = CurveData.reverseByteOrder(pointQ);
        pointY = CurveData.reverseByteOrder(pointY);
        for (int i = 0; i < 6; ++i) {
            pointTables[i] = CurveData.reverseByteOrder(pointTables[i]);
        }
        trace = CurveData.reverseByteOrder(trace);


        // The rotations must run after the byte reversal. toBytes() undoes them in the reverse
        // order: it reverses the bytes first, then rotates right.
        CurveData.rotateLeft(curveParamA, 64, 0, wordCount << 2);
        CurveData.rotateLeft(pointX, 64, 0, wordCount << 2);
        CurveData.rotateLeft(pointP, 64, 0, wordCount << 2);
        CurveData.rotateLeft(pointQ, 64, 0, wordCount << 2);
        CurveData.rotateLeft(pointY, 64, 0, wordCount << 2);
        for (int i = 0; i < 6; ++i) {
            CurveData.rotateLeft(pointTables[i], 64, 0, wordCount << 2);
            // Each 128-byte table is two separate 64-byte halves, X then Y, and each half is
            // rotated on its own.
            CurveData.rotateLeft(pointTables[i], 64, 64, wordCount << 2);
        }
        CurveData.rotateLeft(trace, 64, 0, wordCount << 2);
    }

    /**
     * [ru] Конструктор из класса-предка
     *
     * [en] Constructor from parent
     *
     * @param params [ru] исходные параметры [en] raw parameters
     */
    public Dstu4145Params(final Dstu4145ParamsBase params)
    {
        CurveData curve = (CurveData)params.convert();

        int[] a = curve.getParams();
        byte[] intgParams = new byte[64];
        // установка битов
        fieldDegree = a[0];
        for (int i : a) {
            // Each exponent i sets bit i%8 of byte i/8, counted from the end of the array. For
            // example, exponent 163 sets bit 3 of intgParams[43]. Exponents of 512 or more would
            // index out of range.
            intgParams[intgParams.length - 1 - (i >> 3)] |= 1 << (i & 7);
        }

        curveParamA = intgParams;
        // This is a ceiling division. For example, m = 163 gives 6 words.
        wordCount = (fieldDegree + 31) / 32;
        orderFlag = curve.getMode();

        // Вычисление битового представления m-1
        if (fieldDegree > 512) {
            throw new IllegalStateException("cannot calculate bit representation for (m - 1), m is too big");
        }

        int m = fieldDegree - 1;
        byte r[] = new byte[9];

        r[0] = (byte)((m & 1) != 0 ? 1:0);
        r[1] = (byte)((m & 2) != 0 ? 1:0);
        r[2] = (byte)((m & 4) != 0 ? 1:0);
        r[3] = (byte)((m & 8) != 0 ? 1:0);
        r[4] = (byte)((m & 16) != 0 ? 1:0);
        r[5] = (byte)((m & 32) != 0 ? 1:0);
        r[6] = (byte)((m & 64) != 0 ? 1:0);
        r[7] = (byte)((m & 128) != 0 ? 1:0);
        r[8] = (byte)((m & 256) != 0 ? 1:0);

        degreeBits = r;

        // used is the byte length of a field element, for example 21 for m = 163. B and the order
        // are right-aligned inside the 64-byte fields.
        int used = (fieldDegree + 7) / 8;
        System.arraycopy(curve.getCoefficientB(), 0, pointX, 64 - used, used);
        System.arraycopy(curve.getOrder(), 0, pointY, 64 - used, used);

        // Создание эллиптической кривой
        BinaryEcCurve eCurve = BinaryEcCurve.fromCoefficients(a, orderFlag, pointX, pointY,
                curve.getGeneratorX(), curve.getGeneratorY());
        long[] alpha = buildBasisPoint(a);
        int[] cofactor_ = eCurve.computeSquare();
        int bits = NatModular.bitLength(cofactor_);
        // Only cofactors of 8 bits or fewer are accepted. Just the last int of the value is
        // stored.
        if (bits > 8) {
            throw new IllegalStateException("Integra cannot store cofactor, it's too big");
        }
        this.cofactor = cofactor_[cofactor_.length - 1];

        eCurve.precomputeTable(2);
        byte[] nik = eCurve.compressPoint();
        int p = eCurve.getPointX().length;

        for (int i = 0; i < 6; ++i)
        {
            byte[] NikX = new byte[p];
            byte[] NikY = new byte[p];
            // Entry 0 of nik is skipped. Entries 1..6 each hold X then Y, p bytes apiece, so entry
            // k starts at k*2p.
            System.arraycopy(nik, (i + 1)*p<<1, NikX, 0, p);
            System.arraycopy(nik, ((i + 1) *p<<1) + p, NikY, 0, p);

            // The table points, and then P and Q, are stored multiplied by alpha. convert()
            // multiplies them by the converted basis element to get the coordinates back.
            byte[] RX = mulElement(a, alpha, NikX);
            byte[] RY = mulElement(a, alpha, NikY);

            System.arraycopy(RX, 0, pointTables[i], 0, 64);
            System.arraycopy(RY, 0, pointTables[i], 64, 64);
        }
        // подготовка координат базовой точки
        pointP = mulElement(a, alpha, BitStringValue.ByteArrays.padTo(eCurve.getPointX(), 64));
        pointQ = mulElement(a, alpha, BitStringValue.ByteArrays.padTo(eCurve.getPointY(), 64));

        // посчитаем след
        GF2mField field = new GF2mField(a);
        long[] tmp = new long[field.getWordCount()];
        // tr(a) = a + a^2 + a^(2^2) + .. + a^(2^(m-1))
        field.reduce(buildBasisPoint(a), tmp);
        long[] power = tmp.clone();
        for (int i = 1; i < fieldDegree; ++i) {
            long[] next = new long[tmp.length];
            field.multiply(power, power, next);
            power = next;
            for (int j = 0; j < tmp.length; ++j) {
                tmp[j] ^= power[j];
            }
        }
        trace = BigIntArrays.toBytes(tmp, 64);
    }

    /**
     * [ru] Сохранить конфигурацию в байтовом массиве <br>
     *
     * [en] Get DSTU4145 parameters representation as a byte array <br>
     *
     * @return [ru] Байтовая конфигурация кривой [en] Byte representation of curve
     */
    public final byte[] toBytes()
    {
        byte[] params = new byte[1176];

        // wordCount is written into a single byte, and each rotation spans wordCount*4 bytes of a
        // 64-byte field.
        if (wordCount > 64) {
            throw new IllegalStateException("cannot convert to dstu4145ec_params_t, too long elements");
        }

        // fieldDegree
        BitStringValue.ByteArrays.writeInt(fieldDegree, params, 0);
        // curveParamA
        System.arraycopy(curveParamA, 0, params, 4, curveParamA.length);
        //wordCount
        params[68] = (byte)wordCount;
        //orderFlag
        params[69] = orderFlag;
        //pointX
        System.arraycopy(pointX, 0, params, 72, pointX.length);
        //pointP
        System.arraycopy(pointP, 0, params, 72 + pointX.length, pointP.length);
        //pointQ
        System.arraycopy(pointQ, 0, params, 72 + pointX.length + pointP.length, pointQ.length);
        //pointY
        System.arraycopy(pointY, 0, params, 72  + pointX.length + pointP.length + pointQ.length, pointY.length);
        //cofactor
        BitStringValue.ByteArrays.writeInt(cofactor,
                params,
                72 + pointX.length + pointP.length + pointQ.length + pointY.length);
        //degreeBits
        System.arraycopy(degreeBits,
                0,
                params,
                72 + pointX.length + pointP.length + pointQ.length + pointY.length + 4,
                degreeBits.length);
        int offset = 344;
        //pointTables
        for (int i = 0; i < 6; ++i) {
            System.arraycopy(pointTables[i], 0, params, offset + i*64*2, 128);
        }
        //trace
        System.arraycopy(trace, 0, params,1112, trace.length);


        CurveData.reverseByteOrderInPlace(params, 4, curveParamA.length);
        CurveData.reverseByteOrderInPlace(params, 72, pointX.length);
        // P and Q sit next to each other, so they are reversed as one 128-byte span. Their order
        // then also swaps, which matches the single reverse of each field in the byte-array
        // constructor only if the spans line up that way.
        CurveData.reverseByteOrderInPlace(params, 72 + pointX.length, pointP.length + pointQ.length);
        CurveData.reverseByteOrderInPlace(params, 72 + pointX.length + pointP.length + pointQ.length, pointY.length);
        for (int i = 0; i < 6; ++i) {
            CurveData.reverseByteOrderInPlace(params, offset + i*64*2, 128);
        }
        CurveData.reverseByteOrderInPlace(params, 1112, trace.length);

        // Each right rotation undoes the left rotation done in the byte-array constructor, for
        // that field's offset.
        CurveData.rotateRight(params, 64, 4, wordCount << 2);
        CurveData.rotateRight(params, 64, 72, wordCount << 2);
        CurveData.rotateRight(params, 64, 72 + pointX.length, wordCount << 2);
        CurveData.rotateRight(params, 64, 72 + pointX.length + pointP.length, wordCount << 2);
        CurveData.rotateRight(params, 64, 72 + pointX.length + pointP.length + pointQ.length, wordCount << 2);
        for (int i = 0; i < 6; ++i) {
            CurveData.rotateRight(params, 64, offset + i*64*2, wordCount << 2);
            CurveData.rotateRight(params, 64, offset + i*64*2 + 64, wordCount << 2);
        }
        CurveData.rotateRight(params, 64, 1112, wordCount << 2);

        return params;
    }

    /**
     * [ru] Умножить элемент поля на элемент alpha <br>
     *
     * @param a - [ru] показатели многочлена поля
     * @param alpha - [ru] множитель
     * @param byteValue - [ru] байтовое представление искомого элемента
     */
    private static byte[] mulElement(int[] a, long[] alpha, byte[] byteValue)
    {
        GF2mField field = new GF2mField(a);
        long[] res = new long[field.getWordCount()];
        long[] value = BigIntArrays.fromBytes(byteValue, field.getWordCount());
        field.multiply(value, alpha, res);
        return BigIntArrays.toBytes(res, 64);
    }

    /**
     * The body is identical to mulElement. It is used by convert() with a multiplier in the
     * converted basis.
     */
    private static byte[] mulElementAlt(int[] a, long[] alpha, byte[] byteValue)
    {
        GF2mField field = new GF2mField(a);
        long[] res = new long[field.getWordCount()];
        long[] value = BigIntArrays.fromBytes(byteValue, field.getWordCount());
        field.multiply(value, alpha, res);
        return BigIntArrays.toBytes(res, 64);
    }


    /**
     * [ru] Возвращает представление параметров в виде {@link com.melrinia.security.token.melrinia.integra.CurveData}.
     *
     * [en] Creates a {@link com.melrinia.security.token.melrinia.integra.CurveData} object from the stored parameters.
     */
    @Override
    protected final Object convert()
    {
        byte[] intA = curveParamA;
        final int[] ibits = new int[512];
        int ibitsCount = 0;

        {
            int[] a;
            byte[] abytes = CurveData.reverseByteOrder(intA);

            // The byte-to-int conversion needs whole 4-byte groups. A 64-byte curveParamA gives 16
            // ints.
            if (abytes.length % 4 != 0) {
                throw new IllegalArgumentException("illegal array size for byte order conversion");
            }

            a = new int[abytes.length / 4];

            for (int i = 0; i < a.length; ++i) {
                // Bytes are read little-endian after the reversal. The top byte is not masked,
                // because shifting it left by 24 discards its sign bits.
                a[i] = ((int) abytes[i << 2] & 0xff)
                        | ((int) (abytes[(i << 2) + 1] & 0xff) << 8)
                        | ((int) (abytes[(i << 2) + 2] & 0xff) << 16)
                        | ((int) (abytes[(i << 2) + 3] << 24))
                ;
            }
            int z;
            // Exponents are collected from highest to lowest by clearing the top bit each pass,
            // down to the constant term 0. For example, x^5+x^2+1 gives {5,2,0}.
            do {
                z = NatModular.bitLength(a);
                ibits[ibitsCount++] = z - 1;

                NatModular.clearHighBits(a, z - 1); // clear leading bit
            }
            while (z > 1);
            int[] tmp = new int[ibitsCount];
            System.arraycopy(ibits, 0, tmp, 0, ibitsCount);
            // Предварительно считаем след $\alpha$, точку $P$ из базиса $\alpha$
            GF2mField field = new GF2mField(tmp);
            long[] poly = new long[field.getWordCount()];
            field.convertBasis(buildBasisPoint(tmp), poly);
            byte[] intPointPA = mulElementAlt(tmp, poly, pointP);
            byte[] intPointQA = mulElementAlt(tmp, poly, pointQ);
            // padding is the field element's byte length. Only the low (rightmost) bytes of each
            // 64-byte value are passed to CurveData.
            int padding = (fieldDegree + 7) / 8;
            byte[] pX = new byte[padding];
            byte[] pY = new byte[padding];
            byte[] pPA = new byte[padding];
            byte[] pQA = new byte[padding];

            System.arraycopy(pointX, 64 - padding, pX, 0, padding);
            System.arraycopy(pointY, 64 - padding, pY, 0, padding);
            System.arraycopy(intPointPA, 64 - padding, pPA, 0, padding);
            System.arraycopy(intPointQA, 64 - padding, pQA, 0, padding);

            return new CurveData(tmp, orderFlag, pX, pY, pPA, pQA);
        }

    }

    /**
     * [ru] Постройка базисного элемента поля
     *
     * [en] Build the field's basis element
     * @param ibits - [ru] показатели многочлена поля [en] exponents of the field polynomial
     *
     * @return [ru] результат(базис) [en] base
     */
    private static long[] buildBasisPoint(int[] ibits)
    {
        GF2mField field = new GF2mField(ibits);
        long[] shifted = new long[field.getWordCount() << 1];
        long[] basis = new long[field.getWordCount() << 1];

        // Only the last word is set, to 1.
        basis[(field.getWordCount() << 1) - 1] = 1; // самый младший бит
        // число 128-битных блоков, покрывающих степень поля
        int dolz = ibits[0] % (128) == 0 ? ibits[0] / (128) : ibits[0] / (128) + 1;
        BigIntArrays.shiftLeftInto(
                basis,
                dolz * 128,
                shifted);

        long[] res = new long[field.getWordCount()];
        field.reduceWide(shifted, res);

        return res;
    }
}
