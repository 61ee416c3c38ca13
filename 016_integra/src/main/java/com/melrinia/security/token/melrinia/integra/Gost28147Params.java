package com.melrinia.security.token.melrinia.integra;

/**
 * [ru] Класс Gost28147Params описывает битовый вид ГОСТ‑таблицы (SBOX).
 * Таблица № 1 хранится в младшем
 * полубайте байта 0 ... 255, таблица № 2 в старшем полубайте байта 0 ... 255,
 * таблица № 3 в младшем полубайте байта 256 ... 511, таблица № 4 в старшем
 * полубайте байта 256 ... 511, таблица № 5 в младшем полубайте байта 512 ... 767,
 * таблица № 6 в старшем полубайте байта 512 ... 767, таблица № 7 в младшем полубайте
 * байта 768 ... 1023, таблица № 8 в старшем полубайте байта 768 ... 1023. Таким образом,
 * сумма двух ячеек, хранящихся в старшей и младшей частях полубайта. Старший полубайт — старшая ячейка,
 * младший — младшая ячейка.<br>
 *
 * [en] The Gost28147Params class defines a bit view of the GOST SBOX.<br>
 * A Gost28147Params object contains 1 kilobyte of data (1024 bytes). Table #1 is in the lower part
 * of the byte #0 to #255, table #2 is in the higher of the bytes #0 to #255, table #3 is
 * in the lower part of the byte #256 to #511, table #4 is in the higher part of the byte #256 to #511, table #5 is
 * in the lower part of the byte #512 to #767, table #6 is in the higher part of the byte #512 to #767, table #7 is
 * in the lower part of the byte #768 to #1023, table #8 is in the higher part of the byte #768 to #1023.<br>
 */
public final class Gost28147Params
        extends Gost28147ParamsBase
        implements ValidationErrors {

    private byte[] sbox;

    /**
     * [ru] Конструктор класса Gost28147Params.<br>
     * Принимает в качестве параметра массив размером 1024 байта
     * и возвращает объект, содержащий этот массив. При другом размере
     * выбрасывается IllegalArgumentException. Данные, хранящиеся в переданном массиве,
     * не проверяются.<br>
     *
     * [en] The Gost28147Params class constructor.<br>
     * Accepts a byte[] of 1024 bytes as input and returns an object containing it.
     * Any other size throws an IllegalArgumentException.
     * The data stored in the array is not validated.<br>
     *
     * @param sbox - [ru] исходные параметры [en] raw parameters with exact specified size
     * @param keyUsage - [ru] не используется [en] unused
     */
    public Gost28147Params(byte sbox[],
                      int keyUsage) {
        // This guard throws if GOST28147_SBOX is ever assigned a code other than 0x10.
        if (AlgorithmCode.GOST28147_SBOX.getCode() != 16) {
            throw new IllegalArgumentException("illegal algorithm code");
        }

        if (sbox.length != 1024) {
            throw new IllegalArgumentException("incorrect SBOX size");
        }

        // The caller's array is kept as is, not copied, and getSbox() returns that same array.
        // Outside changes to it therefore change this object.
        this.sbox = sbox;
    }

    public Gost28147Params(final Gost28147ParamsBase params) {
        this.sbox = new byte[1024];

        SboxTable table = (SboxTable) params.convert();
        int [][] sboxArray = table.getCells();
        for (int i = 0; i < 256; i++) {
            // Byte i pairs table 2k+1 at its high nibble i>>>4 with table 2k at its low nibble
            // i&0xF, giving 256 bytes per pair of tables. For example, i = 0x35 holds
            // (row1[3]<<4)|row0[5].
            sbox[0 + i] = (byte)((sboxArray[1][i >>> 4] << 4) | sboxArray[0][i & 0xF]);
            sbox[256 + i] = (byte)((sboxArray[3][i >>> 4] << 4) | sboxArray[2][i & 0xF]);
            sbox[512 + i] = (byte)((sboxArray[5][i >>> 4] << 4) | sboxArray[4][i & 0xF]);
            sbox[768 + i] = (byte)((sboxArray[7][i >>> 4] << 4) | sboxArray[6][i & 0xF]);
        }
    }

    /**
     * [ru] Возвращает представление объекта в виде массива байт.
     *
     * [en] Gets Gost28147Params parameters as byte[] object.
     *
     * @return [ru] Массив 1024 байта размером [en] byte array of 1024 bytes.
     */
    public final byte[] getSbox()
    {
        return sbox;
    }


    /**
     * [ru] Возвращает представление параметров в виде таблицы чисел.
     * Данные не проверяются.
     *
     * [en] Convert the SBOX bits into a number table representation.
     * This does not perform the GOST SBOX validation. <br>
     */
    @Override
    protected final Object convert()
    {
        int[][] sboxArray = new int[8][16];
        for (int i=0; i<16; ++i)
        {
            // Low-nibble tables are read from bytes 0..15 of each block, since in those bytes
            // i&0xF runs through every cell.
            sboxArray[0][i] = (this.sbox[i + 0] & 0xf);
            sboxArray[2][i] = (this.sbox[i + 256] & 0xf);
            sboxArray[4][i] = (this.sbox[i + 512] & 0xf);
            sboxArray[6][i] = (this.sbox[i + 768] & 0xf);

            // High-nibble tables are read from every 16th byte of the block, since in those bytes
            // i>>>4 runs through every cell.
            sboxArray[1][i] = (this.sbox[0 + (i<<4)] & 0xf0) >>> 4;
            sboxArray[3][i] = (this.sbox[256 + (i<<4)] & 0xf0) >>> 4;
            sboxArray[5][i] = (this.sbox[512 + (i<<4)] & 0xf0) >>> 4;
            sboxArray[7][i] = (this.sbox[768 + (i<<4)] & 0xf0) >>> 4;
        }
        return new SboxTable(sboxArray);
    }
}
