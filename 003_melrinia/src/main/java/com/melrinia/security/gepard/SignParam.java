package com.melrinia.security.gepard;

import com.melrinia.util.BigIntUtils;

import java.math.BigInteger;
import java.util.Random;

/**
 * Параметры подписи ГОСТ Р 34.10-94 (P, Q, A).<br>
 * <br>
 * Алгоритм: GOST R 34.10-94 (ГОСТ Р 34.10-94)<br>
 * @see #SignParam(byte[], byte[], byte[])
 */
public class SignParam implements SignParamsSpec {
    /** Название алгоритма */
    public static final String ALGORITHM_NAME = "GOST R 34.10-94";
    /** Первый набор параметров (длина P 512 бит). */
    private static final byte set1P[] = new byte[] {-18, -127, 114, -82, -119, -106, 96, -113, -74, -109, 89, -72, -98, -72, 42, 105, -123, 69, 16, -30, -105, 122, 77, 99, -68, -105, 50, 44, -27, -36, 51, -122, -22, 10, 18, -77, 67, -23, 25, 15, 35, 23, 117, 57, -124, 88, 57, 120, 107, -80, -61, 69, -47, 101, -105, 110, -14, 25, 94, -55, -79, -61, 121, -29};
    /**
     * Q is 256 bits (32 bytes), half the size of the 512-bit P in this set; all three arrays are
     * big-endian magnitudes and are read as non-negative numbers.
     */
    private static final byte set1Q[] = new byte[] {-104, -111, 94, 126, -56, 38, 94, -33, -51, -93, 30, -120, -14, 72, 9, -35, -80, 100, -67, -57, 40, 93, -43, 13, 114, -119, -16, -84, 111, 73, -35, 45};
    private static final byte set1A[] = new byte[] {-98, -106, 3, 21, 0, -56, 119, 74, -122, -107, -126, -44, -81, -34, 33, 39, -81, -83, 37, 56, -76, -74, 39, 10, 111, 124, -120, 55, -75, 13, 80, -14, 6, 117, 89, -124, -92, -98, 80, -109, 4, -42, 72, -66, 42, -75, -86, -79, -114, -66, 44, -44, 106, -61, -40, 73, 91, 20, 42, -90, -50, 35, -30, 28};

    /** Второй набор параметров (длина P 1024 бит). */
    private static final byte set2P[] = new byte[] {-43, 0, 17, 104, -14, 127, 30, 75, -73, -74, 55, 6, -80, 101, 16, 89, -74, 76, 53, 4, -31, 43, 53, -57, -10, -62, 89, 98, -38, -47, 76, -93, 118, 23, -21, -76, -89, 15, -117, -42, -48, 108, 90, 2, -122, -24, -70, -123, 105, 81, 107, 54, 125, -32, 53, -65, 95, -128, -25, 100, 33, -51, -20, 45, -36, -48, -106, 125, -92, 120, 68, 44, 50, 83, -90, 87, -88, 50, 20, -126, 20, -110, -51, -52, 71, -10, 81, 58, -84, 88, -26, -29, 122, 75, -48, 10, 76, -46, -121, -87, 56, -89, -30, 125, 103, -105, -19, -5, 93, 111, -84, 26, -26, -12, -13, -103, -102, -101, -117, -32, 9, -84, 124, 87, 106, 17, 85, 61};
    private static final byte set2Q[] = new byte[] {-124, 57, 65, 93, -19, -64, 63, 40, -127, 63, 42, 11, -20, 118, 17, 34, 19, -39, 28, -57, 29, 85, 40, -19, 6, -110, 45, -74, 66, -8, 68, -59};
    private static final byte set2A[] = new byte[] {111, -64, 22, -23, -117, 96, 61, 108, -55, -119, 96, 61, -56, 56, -4, -101, -98, -115, 4, -1, -95, -101, 14, -4, -82, -45, 78, 16, 62, -84, -6, 111, -75, 105, -90, -121, 25, 0, 19, -1, -99, -128, 101, 32, -100, -49, -19, 127, -78, -121, 52, 100, -14, 95, -104, -65, -31, 90, 89, -107, 56, -28, -55, -31, 117, 60, -54, 1, -54, -105, 61, 74, -24, -104, 119, -127, -9, 127, -96, -84, 44, -116, 64, 7, -101, 64, -19, 31, -117, 87, 120, -127, -48, -46, 64, 7, 96, -42, 101, -32, 99, -97, 83, -15, 125, -128, 90, 63, -57, -70, -37, -70, -103, -112, -19, -21, 37, -107, -80, 93, 29, -67, -104, -41, -120, -19, 57, -53};

    /** Третий набор параметров (длина P 1024 бит). */
    private static final byte set3P[] = new byte[]{-85, -113, 55, -109, -125, 86, 82, -98, -121, 21, 20, -63, -12, -116, 92, -68, -25, 123, 47, 79, -55, -94, 103, 58, -62, -63, 101, 61, -88, -104, 64, -112, -64, -84, 115, 119, 81, 89, -94, 107, -17, 89, -112, -99, 76, -104, 70, 99, 18, 112, -31, 102, 83, -90, 35, 70, 104, -14, -91, 42, 1, -93, -101, -110, 20, -112, -26, -108, -64, -15, 4, -75, -115, 46, 20, -105, 15, -52, -76, 120, -7, -115, 1, -23, 117, -95, 2, -117, -107, 54, -39, 18, -34, 82, 54, -46, -35, 47, -61, -106, -73, 113, 83, 89, 77, 65, 120, 120, 14, 95, 22, -9, 24, 71, 30, 33, 17, -56, -50, 100, -89, -41, -31, -106, -6, 87, 20, 45};
    private static final byte set3Q[]  = new byte[]{-68, -64, 44, -96, -50, 79, 7, 83, -20, 22, 16, 94, -27, -43, 48, -86, 0, -45, -97, 49, 113, -124, 42, -78, -61, 52, -94, 107, 95, 87, 110, 15};
    private static final byte set3A[]  = new byte[]{56, 115, -65, -28, -95, -1, 12, 69, -70, 18, -59, 120, 92, 98, -65, 115, -41, -37, 106, -42, 31, 43, -25, 96, -68, 10, -30, 6, 125, -92, 18, -56, -34, 46, -59, -74, 43, 112, 107, 58, -53, -44, 119, 59, -34, -58, -39, -37, 26, -112, -35, 51, -117, 38, -65, 96, -78, -60, -55, -13, -26, -74, 101, 44, 109, 113, -66, 44, -32, -113, -83, 67, 101, -96, -8, 58, 40, 14, -75, -126, -88, -97, 109, -27, -53, 23, 51, 15, -54, 10, -31, -49, -80, -17, 76, 28, 59, -43, 26, 73, 89, -112, -86, 113, 57, -40, 4, -111, 26, 34, -5, -31, 115, 83, 56, 54, -52, 21, -76, -20, 69, -70, 17, -37, 3, 58, 8, 4};

    /**
     * The built-in sets skip checkParam, so loading the class never runs the probabilistic prime
     * tests; the arrays must already satisfy every rule checked there.
     */
    public static final SignParam DEFAULT_1 = new SignParam(new BigInteger(1, set1P), new BigInteger(1, set1Q), new BigInteger(1, set1A), false);
    public static final SignParam DEFAULT_2 = new SignParam(new BigInteger(1, set2P), new BigInteger(1, set2Q), new BigInteger(1, set2A), false);
    public static final SignParam DEFAULT_3 = new SignParam(new BigInteger(1, set3P), new BigInteger(1, set3Q), new BigInteger(1, set3A), false);

    /**
     * Byte forms are computed once here, so getP/getQ/getA only copy them and never re-encode.
     */
    private final byte[] pBytes, qBytes, aBytes;
    private final BigInteger bigP, bigQ, bigA;

    /**
     * Создаёт новый объект с параметрами подписи ГОСТ Р 34.10-94
     * 
     * @param p просто число (длина может быть 512 или 1024 бит)
     * @param q простое число (длина может быть 256 бит, и q должно быть делителем p - 1)
     * @param a показатель степени (a^q(mod p) = 1)
     */
    public SignParam(byte[] p, byte[] q, byte[] a) {
        this(new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, a), true);
    }

    /**
     * Создаёт новый объект с параметрами подписи ГОСТ Р 34.10-94
     * 
     * @param p просто число (длина может быть 512 или 1024 бит)
     * @param q простое число (длина может быть 256 бит, и q должно быть делителем p - 1)
     * @param a показатель степени (a^q(mod p) = 1)
     */
    public SignParam(BigInteger p, BigInteger q, BigInteger a) {
        this(p, q, a, true);
    }

    /**
     * With check false, nothing is validated; only the built-in sets use this path.
     */
    private SignParam(BigInteger p, BigInteger q, BigInteger a, boolean check) {
        if (check) {
            checkParam(p, q, a);
        }

        this.bigP = p;
        this.bigQ = q;
        this.bigA = a;
        // toByteArray may add a leading zero sign byte, so the array is cut to the minimal
        // unsigned length, e.g. a 1024-bit P with its top bit set becomes 128 bytes, not 129.
        this.pBytes = BigIntUtils.toFixedLength(p.toByteArray(), (p.bitLength() + 7) / 8);
        this.qBytes = BigIntUtils.toFixedLength(q.toByteArray(), (q.bitLength() + 7) / 8);
        this.aBytes = BigIntUtils.toFixedLength(a.toByteArray(), (a.bitLength() + 7) / 8);
    }

    /**
     * Метод возвращает название алгоритма, к которому относятся данные параметры.
     * 
     * @return название алгоритма
     */
    @Override
    public String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * Возвращает значение по умолчанию.
     * 
     * @return значение параметров (P, Q, A) ГОСТ Р 34.10-94
     */
    public static SignParam getDefault() {
        // DEFAULT_3 is the third set, whose P is 1024 bits.
        return SignParam.DEFAULT_3;
    }

    /**
     * P - просто число (512 или 1024 бит).
     */
    public byte[] getP() {
        // A fresh copy is returned each time, so a caller cannot change the stored bytes.
        byte[] copy = new byte[pBytes.length];
        Utils.copy(pBytes, 0, copy, 0, pBytes.length);
        return copy;
    }

    /**
     * P - просто число (512 или 1024 бит).
     * <p>
     * <b> Ссылка на внутреннее представление данных класса, использовать аккуратно! Изменение значения объекта,
     * на который указывает ссылка, может привести к некорректной работе логики внутри класса.
     *  
     * @return просто число (в разрядах BigInteger), на которое указывает ссылка
     */
    public BigInteger getInternalP() {
        // BigInteger is immutable, so sharing this reference cannot change the stored value.
        return bigP;
    }

    /**
     * Q - простое число (256 бит). Q должно быть делителем p - 1.
     */
    public byte[] getQ() {
        byte[] copy = new byte[qBytes.length];
        Utils.copy(qBytes, 0, copy, 0, qBytes.length);
        return copy;
    }

    /**
     * Q - простое число (256 бит). Q должно быть делителем p - 1.
     * <p>
     * <b> Ссылка на внутреннее представление данных класса, использовать аккуратно! Изменение значения объекта,
     * на который указывает ссылка, может привести к некорректной работе логики внутри класса.
     * 
     * @return простое число (в разрядах BigInteger), на которое указывает ссылка
     */
    public BigInteger getInternalQ() {
        return bigQ;
    }

    /**
     * A - показатель степени. a ^ q(mod p) = 1
     */
    public byte[] getA() {
        byte[] copy = new byte[aBytes.length];
        Utils.copy(aBytes, 0, copy, 0, aBytes.length);
        return copy;
    }

    /**
     * A - показатель степени. a ^ q(mod p) = 1
     * <p>
     * <b> Ссылка на внутреннее представление данных класса, использовать аккуратно! </b>
     * <p>
     * Изменение значения объекта, на который указывает ссылка, может привести к некорректной
     * работе логики внутри класса.
     * 
     * @return показатель степени (в разрядах BigInteger), на который указывает ссылка
     */
    public BigInteger getInternalA() {
        return bigA;
    }

    /** Проверка корректности аргументов */
    public static void checkParam(byte[] p, byte[] q, byte[] a) {
        checkParam(new BigInteger(1, p), new BigInteger(1, q), new BigInteger(1, a));
    }

    /** Проверка корректности аргументов */
    public static void checkParam(BigInteger p, BigInteger q, BigInteger a) {
        // P passes with 509 to 512 bits or 1020 to 1024 bits; any other length is rejected before
        // the costlier prime tests run.
        int bitLenP = p.bitLength();
        if ((bitLenP <= 508 || bitLenP >= 513) && (bitLenP <= 1019 || bitLenP >= 1025)) {
            throw new IllegalArgumentException("P out of bound");
        }

        int bitLenQ = q.bitLength();
        // Q passes only with 254 to 256 bits.
        if (bitLenQ <= 253 || bitLenQ >= 257) {
            throw new IllegalArgumentException("Q out of bound");
        }

        // Certainty 80 gives 40 Miller-Rabin rounds.
        if (!isProbablePrime(p, 80)) {
            throw new IllegalArgumentException("P is definitely composite");
        }

        if (!isProbablePrime(q, 80)) {
            throw new IllegalArgumentException("Q is definitely composite");
        }

        BigInteger p1 = p.subtract(BigIntUtils.ONE);
        if (p1.mod(q).signum() != 0) {
            throw new IllegalArgumentException("Q is not divider for (P - 1)");
        }

        // compareTo is checked against exactly 1 and -1; BigInteger.compareTo returns only -1, 0
        // or 1, so this demands 1 < A < P - 1 strictly.
        if (a.compareTo(BigIntUtils.ONE) != 1 || a.compareTo(p1) != -1) {
            throw new IllegalArgumentException("A is not satisfy condition 1 < A < P - 1");
        }

        // A^Q mod P = 1 makes A have order Q (Q prime, A not 1), which the signature scheme relies
        // on.
        if (a.modPow(q, p).compareTo(BigIntUtils.ONE) != 0) {
            throw new IllegalArgumentException("A is not satisfy condition A^Q(mod P) = 1");
        }
    }

    /**
     * Equality compares the numeric values, so byte arrays with or without leading zeros give the
     * same result.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SignParam)) {
            return false;
        }

        SignParam o = (SignParam) obj;
        return this.bigP.equals(o.bigP) &&
                this.bigQ.equals(o.bigQ) &&
                this.bigA.equals(o.bigA);
    }

    /**
     * Compares with the minimal-length stored bytes; an argument with an extra leading zero byte
     * does not match, and a shorter argument makes Utils.equals index past its end and return
     * false.
     */
    public boolean equals(byte p[], byte q[], byte a[]) {
        return Utils.equals(this.pBytes, p)
                && Utils.equals(this.qBytes, q)
                && Utils.equals(this.aBytes, a);
    }

    @Override
    public int hashCode() {
        // hashCode is derived from the same values that equals compares, so equal parameter sets
        // have equal hash codes.
        return 31 * (31 * bigP.hashCode() + bigQ.hashCode()) + bigA.hashCode();
    }

    /**
     * Метод определяет, является ли число простым, с использованием теста Миллера-Рабина.
     * <p>
     * Количество повторений теста равно {@code certainty / 2}. Если оно не больше нуля
     * (т.е. {@code certainty < 2}), метод независимо от проверяемого значения вернёт {@code true}.
     * 
     * @param num число, простоту которого необходимо проверить
     * @param certainty определяет количество повторений теста ({@code certainty / 2})
     * @return true - тест не выявил составности числа (число вероятно простое),
     *         false - число точно является составным
     */
    private static boolean isProbablePrime(BigInteger num, int certainty) {
        // k rounds are run; certainty 0 or 1 gives k = 0 and returns true for any number.
        int k = certainty / 2;
        if (k <= 0) {
            return true;
        }
        num = num.abs();
        if (num.equals(BigIntUtils.TWO)) {
            return true;
        }
        if (!num.testBit(0) || num.equals(BigIntUtils.ONE)) { // кратно 2 или равно 1
            return false;
        }

        // find num-1 = q * 2 ^ l
        BigInteger q = num.subtract(BigIntUtils.ONE);
        // Splits num - 1 into q * 2^l with q odd, e.g. num = 13 gives 12 = 3 * 2^2, so l = 2 and q
        // = 3.
        int l = q.getLowestSetBit();
        q = q.shiftRight(l);

        // A plain Random is enough because witnesses only need to vary, not be unpredictable.
        Random rnd = new Random();
        for (int i = 0; i < k; ++i) {
            BigInteger a; // a lays within range [2, num - 1]
            // Draws a number of the same bit length and retries until it falls in [2, num - 1].
            do {
                a = new BigInteger(num.bitLength(), rnd);
            } while (a.compareTo(BigIntUtils.ONE) <= 0 ||
                    a.compareTo(num) >= 0);
            int j = 0;
            BigInteger mod = a.modPow(q, num); // mod = a ^ q (mod num)
            // repeat l times
            while (!((j == 0 && mod.equals(BigIntUtils.ONE)) ||
                    mod.equals(num.subtract(BigIntUtils.ONE)))) {
                // A 1 reached after squaring without passing through num - 1 proves num composite,
                // as does using up all l squarings.
                if (((j > 0) && mod.equals(BigIntUtils.ONE)) || (++j == l)) {
                    return false; // num is composite definitely.
                }
                mod = mod.modPow(BigIntUtils.TWO, num);
            }
        }
        return true;
    }
}
