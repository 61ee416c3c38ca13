package com.melrinia.security.gepard;

import com.melrinia.security.core.DSTU4145ECParams;
import com.melrinia.security.core.Gost3410DomainParams;

import java.math.BigInteger;

final public class Utils {

    /**
     * Нельзя создавать объекты класса Utils.
     */
    private Utils() {
    }

    /**
     * Преобразует 4 байта в int. Байты нумеруются от младшего к старшему, начиная с 0.
     */
    public static int byte2int(byte b[], int offset) {
        // The top byte is not masked, so its sign fills the high bits, matching how a signed int
        // is read in little-endian order.
        return (b[offset++] & 255)
                + ( (b[offset++] & 255) << 8)
                + ( (b[offset++] & 255) << 16)
                + ( (b[offset]) << 24);
    }

    /**
     * Преобразует int в 4 байта. Байты нумеруются от младшего к старшему, начиная с 0.
     */
    public static void int2byte(int a, byte[] b, int offset) {
        b[offset] = (byte) a;
        b[offset+1] = (byte) (a >> 8);
        b[offset+2] = (byte) (a >> 16);
        b[offset+3] = (byte) (a >> 24);
    }

    /**
     * Копирование массивов.
     * 
     * @param src источник
     * @param srcOff смещение в исходном массиве
     * @param dst приёмник
     * @param dstOff смещение в массиве приёмнике
     * @param length количество байт
     */
    public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int length) {
        for (int i = 0; i < length; i++) {
            dst[dstOff + i] = src[srcOff + i];
        }
    }

    /**
     * Перестановка пачек байт в обратном порядке.
     * 
     * Применение
     * <ul>
     * <li>порядка следования байт</li>
     * <li>порядка следования слов</li>
     * <li>порядка следования двойных слов</li>
     * </ul>
     * 
     * длина блока задаётся в байтах.
     * <ul>
     * <li>{@code blockSize <= 1}, <code>(length % blockSize != 0)</code> - исключительная ситуация.</li>
     * <li>при {@code blockSize == 2}, <code>(length % blockSize) == 0</code> перестановка пар байт.</li>
     * <li>и т.д. для {@code blockSize == 4} пачки по 4 байта</li>
     * </ul>
     */
    public static void swapByteOrder(byte[] src, int srcOff,
                                     byte[] dst, int dstOff,
                                     int length, int blockSize)
                                     {

        // Block size 1 would leave nothing to swap, so it is rejected along with zero and negative
        // values.
        if(blockSize <= 1) {
            throw new IllegalArgumentException("block size: " + blockSize);
        }
        if(length % blockSize != 0) {
            throw new IllegalArgumentException("(Length % BlockSize) != 0");
        }

        int high = srcOff + blockSize - 1;
        int low = srcOff;
        int highDst = dstOff + blockSize - 1;
        int lowDst = dstOff;

        int swaps = blockSize / 2;
        // With an odd block size the middle byte stays in place and is skipped; for blockSize 3,
        // swaps is 1 and skipMiddle is 2. With an odd block size that byte is never written to
        // dst, so it is correct only when src and dst are the same array.
        int skipMiddle = swaps + (blockSize % 2);
        int end = srcOff + length;

        while (high < end) { // меняем high байт на low и наоборот [те стоят от краёв в обратном порядке,
                            // поэтому достаточно указателя на начала и одного конца]
            for (int i = 0; i < swaps; i++) {
                byte tmp = src[low];
                dst[lowDst++] = src[high];
                dst[highDst--] = tmp;
                high--;
                low++;
            }
            low += skipMiddle;
            lowDst += skipMiddle;
            // Each pass moves low forward by swaps + skipMiddle = blockSize, to the start of the
            // next block.
            high = low + blockSize - 1;
            highDst = lowDst + blockSize - 1;
        }
    }

    /**
     * Сравнение участков двух массивов.
     * 
     * @param a1 массив для сравнения
     * @param off1 смещение в первом массиве
     * @param a2 массив для сравнения
     * @param off2 смещение во втором массиве
     * @param length количество сравниваемых байт
     * @return true - одинаковы. false иначе (в том числе при ошибке доступа к массивам).
     */
    public static boolean equals(byte[] a1, int off1, byte[] a2, int off2, int length) {
        // An index out of range is caught and returns false instead of being thrown.
        try {
            for (int i = 0; i < length; i++) {
                if (a1[off1 + i] != a2[off2 + i]) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Выравнивание массива по правому краю в новом массиве заданного размера:
     * ведущие нули отбрасываются, недостающие позиции в начале заполняются нулями.
     * 
     * @param arr массив для дополнения
     * @param length новый размер
     */
    public static byte[] justifyArray(byte[] arr, int length) {
        int i;
        for (i = 0; i < arr.length; i++) {
            if(arr[i] != 0) {
                break;
            }
        }
        byte[] tmp = new byte[length];
        // Throws if the significant bytes are longer than length; an array of all zeros copies
        // nothing and returns length zeros.
        System.arraycopy(arr, i, tmp, length - arr.length + i, arr.length - i);
        return tmp;
    }

    /**
     * Побайтовое сравнение.
     */
    public static boolean equals(byte[] a1, byte[] a2) {
        // Only a1.length bytes are compared, so a longer a2 with the same prefix still counts as
        // equal.
        return equals(a1, 0, a2, 0, a1.length);
    }

    /**
     * Преобразование S-блока (матрица 8 x 16) в массив из 128 байт.
     * 
     * @param rows матрица
     */
    public static byte[] convertSBox(byte[][] rows) {
        byte[] res = new byte[128];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 16; j++) {
                res[i * 16 + j] = rows[i][j];
            }
        }
        return res;
    }

    /**
     * Возврат числа бит для 8-бит числа без учёта знака.
     */
    private static int byteBitLength(byte b) {
        // Negative bytes have the top bit set and so count as 8 bits.
        if (b < 8) {
            if (b < 2) {
                if (b < 1) {
                    return (b < 0) ? 8 : 0;
                }
                return 1;
            }
            return (b < 4) ? 2 : 3;
        }
        if (b < 32) {
            return (b < 16) ? 4 : 5;
        }
        return (b < 64) ? 6 : 7;
    }

    /**
     * Число бит для массива, воспринимаемого
     * как беззнаковое число (старший байт первым).
     */
    public static int bitLength(byte[] arr) {
        int bitLen = 0;
        int len = arr.length;

        for (int i = 0; i < len; i++) {
            if (arr[i] != 0) {
                // Counts all bytes after the first nonzero one as full; an array of all zeros
                // gives 0.
                bitLen = (arr.length - i - 1) << 3;
                bitLen += byteBitLength(arr[i]);
                break;
            }
        }

        return bitLen;
    }

    /**
     * "Урезание" массива (битового списка) до заданного размера.
     */
    public static void truncate(byte[] data, int size) {

        // Index of the byte holding bit number size, counting from the big-endian end; for a
        // 20-byte array and size 159, d = 20 - 19 - 1 = 0.
        int d = data.length - (size >>> 3) - 1;
        if (d < 0) {
            return;
        }

        // When size is a multiple of 8 the mask is 0 and byte d is cleared along with all bytes
        // before it.
        int mask = (1 << (size & 7)) - 1;
        byte b = data[d];
        data[d] = (byte) (b & mask);
        for (int i = 0; i < d; i++) {
            data[i] = 0;
        }
    }

    /**
     * Вывод байт в 16-ом представлении, как стандартно для шестнадцатеричных байт.
     */
    public static String toString(byte[] b) {
        StringBuffer buff = new StringBuffer();
        int length = b.length;

        if (length != 0) {
            String s = Integer.toHexString(b[0] & 255);
            if (s.length() == 1) {
                buff.append('0');
            }
            buff.append(s);
        }

        for (int i = 1; i < length; i++) {
            buff.append(' ');
            String s = Integer.toHexString(b[i] & 255);
            if (s.length() == 1) {
                buff.append('0');
            }
            buff.append(s);
        }

        return buff.toString();
    }

    /**
     * Вывод 4Б чисел в 16-ом представлении с дополнением нулями до 8 цифр.
     */
    public static String toString(int[] m) {
        StringBuffer buff = new StringBuffer();
        int length = m.length;
        if (length != 0) {
            String s = Integer.toHexString(m[0]);
            int len = s.length();
            for (int j = len; j < 8; j++) {
                buff.append('0');
            }
            buff.append(s);
        }

        for (int i = 1; i < length; i++) {
            buff.append(' ');
            String s = Integer.toHexString(m[i]);
            int len = s.length();
            for (int j = len; j < 8; j++) {
                buff.append('0');
            }
            buff.append(s);
        }

        return buff.toString();
    }

    /**
     * Закрытый ключ ГОСТ 3410-94.
     */
    public static byte[] truncatePrivateKey(byte[] prk, Gost3410DomainParams params) {
        BigInteger key = new BigInteger(1, prk);
        BigInteger order = new BigInteger(1, params.getOrder());
        // Result is cloned so the caller's array is never returned; a reduced key may have a
        // leading sign byte from toByteArray.
        byte[] trPrk = prk.clone();

        // Reduction happens only when the key exceeds the order; a key equal to the order is
        // returned as is.
        if (order.compareTo(key) < 0) {
            key = key.mod(order);
            trPrk = key.toByteArray();
        }

        return trPrk;
    }

    /**
     * Закрытый ключ ДСТУ 4145.
     */
    public static byte[] truncatePrivateKey(byte[] prk, DSTU4145ECParams params) {
        byte[] key = prk.clone();
        // Keeps the key to one bit fewer than the bit length of N, so its value stays below N.
        int bitLen = Utils.bitLength(params.getN()) - 1;
        Utils.truncate(key, bitLen);
        return key;
    }
}
