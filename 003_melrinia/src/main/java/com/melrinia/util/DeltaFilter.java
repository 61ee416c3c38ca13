package com.melrinia.util;

import java.io.InputStream;

/**
 * Дельта фильтр раскодирования.
 *
 * @see com.melrinia.util.CapturingInputStream
 */
class DeltaFilter extends DefaultFlags implements Decoder {
    /**
     * Дистанция дельта фильтра
     */
    private final int distance;

    /**
     * Создание фильтра по его настроечным значениям
     *
     * @param props настроечные параметры фильтра
     * @throws com.melrinia.util.DataFormatException - если количество свойств фильтра отлично от 1
     */
    DeltaFilter(byte[] props) throws DataFormatException {
        // Exactly one property byte is required.
        if (props.length != 1) {
            throw new DataFormatException("Unsupported Delta filter properties");
        }
        // The byte is read as unsigned plus one, so the distance ranges from 1 to 256; for
        // example, 0x00 gives 1 and 0xFF gives 256.
        distance = (int) (props[0] & 0xFF) + 1;
    }

    /**
     * @return 1
     */
    @Override
    public int getPropertyCount() {
        return 1;
    }

    /**
     * Создание фильтра на декодируемый поток
     *
     * @param stream входной поток
     * @return фильтр данных
     */
    @Override
    public InputStream wrap(InputStream stream) {
        return new CapturingInputStream(stream, distance);
    }
}
