package com.melrinia.security.token.melrinia.integra;

/**
 * [ru] Класс SboxParams описывает табличный вид SBOX для использования в ГОСТ 28147-89.<br>
 * Включает 8 матриц, каждая из 16 четырехбитных значений.
 * Представляет собой произвольную нумерованную подстановку 4-битных чисел на 4-битные числа.<br>
 * Данный класс может использоваться только в методах библиотеки для осуществления преобразования этих
 * данных из табличного в «побайтовый» и обратно.<br>
 *
 * [en] The SboxParams class defines a table view of the SBOX to use in the GOST 28147-89,
 * which contains 8 matrices of 16 4-bit values each, representing an arbitrary, numbered
 * substitution of 4-bit numbers with 4-bit numbers.<br>
 * This class can only be used in a library's method in order to transform
 * data from the table to the byte SBOX view and back.<br>
 */
public final class SboxParams
        extends Gost28147ParamsBase
        implements ValidationErrors {

    private int sbox[][];

    /**
     * [ru] Конструктор класса SboxParams из 8 массивов байт, каждый из которых содержит 16 значений ячеек.<br>
     * Количество массивов для создания SboxParams должно быть равно 8,
     * а каждый массив должен иметь размер 16 байт.<br>
     *
     * [en] Class constructor from an array of 8 byte[] where each byte is the value of one cell.<br>
     * The SboxParams constructor's parameter must be 8 elements long and each byte[] must have 16 elements. <br>
     *
     * @param sbox - [ru] Исходные 8 массивов по 16 ячеек [en] 8 rows of 16 cells each
     */
    public SboxParams(final byte[][] sbox) {

        // Exactly 8 rows are required; a null array fails here with a NullPointerException before
        // any validation code runs.
        if(sbox.length != 8) {
            throw new ValidationErrors.ValidationException(ValidationErrors.ValidationException.ErrorCode.SBOX_INCORRECT_ROWS_CNT);
        }

        for (int i=0; i<8; ++i)
        {
            // Every row is checked before anything is copied, so a bad row leaves no partially
            // built object behind.
            if(sbox[i].length != 16) {
                throw new ValidationErrors.ValidationException(ValidationErrors.ValidationException.ErrorCode.SBOX_INCORRECT_COLUMNS_CNT);
            }
        }

        // The table is copied into a fresh int array, so later changes to the caller's bytes do
        // not reach this object. Cell ranges are checked only in convert().
        this.sbox = new int[8][16];

        for(int i=0; i<8; ++i)
            for(int j=0; j<16; ++j)
                this.sbox[i][j] = sbox[i][j];
    }

    public SboxParams(final Gost28147ParamsBase params) {

        // The conversion validates nothing itself; a Gost28147Params source yields an unchecked
        // table, and it is checked only when this object's convert() runs.
        SboxTable table = (SboxTable) params.convert();
        this.sbox = table.getCells();
    }

    /**
     * [ru] Возвращает представление объекта в виде 8 массивов длиной 16 байт.<br>
     * Если параметры очищены, выбрасывается исключение.<br>
     *
     * [en] Returns the table as 8 arrays of 16 bytes each.<br>
     * Throws if the parameters have been cleared.<br>
     *
     * @return [ru] Массив 8 массивов от 16 байт в каждом [en] 8 byte[]s of 16 bytes each
     */
    public final byte[][] toBytes() {
        byte[][] res;
        // sbox is the null "cleared" state; both toBytes() and convert() report it as
        // PARAMS_CLEARED.
        if(sbox != null) {
            res = new byte[8][16];
            for(int i = 0; i < 8; i++) {
                for(int j = 0; j < 16; j++) {
                    // The byte cast keeps the low 8 bits. Valid cells (0..15) survive unchanged.
                    res[i][j] = (byte)sbox[i][j];
                }
            }
            return res;
        }
        else {
            throw new ValidationErrors.ValidationException(ValidationErrors.ValidationException.ErrorCode.PARAMS_CLEARED);
        }
    }


    /**
     * [ru] Возвращает представление параметров в виде таблицы чисел.
     * Предварительно проверяет корректность входных данных: каждая ячейка содержит 4-битное число,
     * и каждая строка содержит все 16 различных четырехбитных чисел.
     *
     * [en] Returns the parameters values as an SboxTable.
     * Do basic sanity checks on the data: each cell must hold a 4 bit value,
     * and each row must contain each of the 16 values exactly once.
     */
    @Override
    protected final Object convert() {

        if(sbox != null) {
            for (int i = 0; i < 8; i++) {
                // mask gets one bit per distinct value seen in the row. A row that is a full
                // permutation of 0..15 sets all 16 bits.
                short mask = 0;
                for (int j = 0; j < 16; j++) {
                    // The range check must come before the shift, because an out-of-range cell
                    // would set a wrong or missing bit in mask.
                    if ((sbox[i][j] < 0) || (sbox[i][j] > 15))
                        throw new ValidationErrors.ValidationException(ValidationErrors.ValidationException.ErrorCode.SBOX_INCORRECT_CELL_VALUE);
                    mask |= (1 << (sbox[i][j]));
                }

                // mask is a short, so a full row gives (short)0xFFFF. Comparing against the same
                // cast keeps the sign-extended values equal. For example, a row with two 3s and no
                // 7 leaves bit 7 clear, so the row is rejected as a duplicate.
                if(mask != ((short)65535))
                    throw new ValidationErrors.ValidationException(ValidationErrors.ValidationException.ErrorCode.SBOX_INCORRECT_DUPLICATE);
            }
            return new SboxTable(sbox);
        }
        else {
            throw new ValidationErrors.ValidationException(ValidationErrors.ValidationException.ErrorCode.PARAMS_CLEARED);
        }
    }
}
