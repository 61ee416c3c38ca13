package com.melrinia.support;

import java.io.InputStream;

/**
 * Stream codec with a block size of 16; encrypt and decrypt both use the offset inherited from the
 * superclass.
 */
public class StreamCipherCodec
    extends FilterCodec {
    private final static int BLOCK_SIZE = 16;

    /**
     * Конструктор кодека потока
     */
    public StreamCipherCodec() {
        super(BLOCK_SIZE);
    }

    /**
     * Обернуть выходной поток для кодирования
     *
     * @param output Исходный поток
     *
     * @return Обернутый поток
     */
    @Override
    public FilterOutput createEncryptor(FilterOutput output) {
        // The true flag selects the encrypting direction and false the decrypting one.
        return new TransformingOutput(output, new StreamTransform(true, offset));
    }

    /**
     * Обернуть входной поток для декодирования
     *
     * @param input Исходный поток
     *
     * @return Обернутый поток
     */
    @Override
    public InputStream createDecryptor(InputStream input) {
        return new TransformingInput(input, new StreamTransform(false, offset));
    }

    /**
     * Создать фильтр с идентификатором 6
     *
     * @return Фильтр
     */
    @Override
    StreamFilter createPadding() {
        return new CodecStreamFilter(this, 6L);
    }
}
