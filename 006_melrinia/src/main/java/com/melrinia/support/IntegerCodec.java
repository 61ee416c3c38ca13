package com.melrinia.support;

/**
 * Codec for a 4-byte int field, type code 6.
 */
public class IntegerCodec
    extends FieldCodec {
    /**
     * Конструктор
     */
    public IntegerCodec() {
        super(6, FieldCodec.DEFAULT_OPTIONS);
    }

    /**
     * Прочитать значение в запись или пропустить его
     *
     * @param iTarget  запись
     * @param iocoder0 устройство чтения
     */
    @Override
    public void encodeTo(RecordBuffer iTarget, IoCoder iocoder0) {
        // When the record does not accept the value, the 4 bytes are skipped so the reader stays
        // aligned with the next field.
        if (iTarget != null && iTarget.isAccepting()) {
// прочитать значение в запись
            iTarget.add(decodeFrom(iocoder0));
        } else {
            iocoder0.skip(0x00000004);
        }
    }

    /**
     * Декодировать по-байтно
     *
     * @param iocoder0 устройство чтения
     *
     * @return прочитанное значение
     */
    @Override
    public Object decodeFrom(IoCoder iocoder0) {
        return new Integer(iocoder0.readInt());
    }

    /**
     * Записать по-байтно
     *
     * @param obj      исходный объект
     * @param iocoder0 устройство записи
     */
    @Override
    public void writeValue(Object obj, IoCoder iocoder0) {
        iocoder0.writeInt(((Integer)obj).intValue());
    }
}
