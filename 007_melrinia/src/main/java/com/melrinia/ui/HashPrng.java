package com.melrinia.ui;

/**
 * Генератор псевдослучайной гаммы на основе хэш-функции.
 * <p>
 * Очередной блок выхода равен хэшу от текущего состояния; после вычисления
 * блока к состоянию прибавляется значение этого блока плюс единица.
 * Выданные байты выхода обнуляются.
 * </p>
 */
class HashPrng
    implements ByteBufferCodec
{
    /**
     * State, output blocks and the minimum seed all use the 32-byte digest size that getLength
     * reports.
     */
    private static final int SEED_LENGTH = 32;
    private GostDigest digest = null;
    private static final byte ZERO_SEED[] = new byte[SEED_LENGTH];
    private byte state[];
    private byte output[];
    private int outputPos;

    public int getLength() {
        return SEED_LENGTH;
    }

    /**
     * Инициализация генератора случайных чисел.
     *
     * @param  buffer  исходное значение (не менее 32 байт)
     * @throws IllegalArgumentException длина буфера меньше требуемой
     */
    public void writeBytes(byte[] buffer)
        throws IllegalArgumentException
    {
        // Seeds shorter than 32 bytes are rejected before any state is touched.
        if (buffer.length < SEED_LENGTH)
            throw new IllegalArgumentException("seed must be at least 32b");

        // Every seeding starts a fresh digest with a zero sync; readBytes then mixes the seed with
        // any earlier state.
        synchronized (this) {
            digest = new GostDigest(SBox.SBOX_3);
            digest.setSync(ZERO_SEED);
        }

        // Запись seed как регулярных данных
        readBytes(buffer);
    }

    /**
     * Изменение состояния генератора. Данные не выводятся.
     */
    public synchronized void readBytes(byte[] buffer) {
        if (digest == null) {
            throw new IllegalStateException("PRNG must be inited");
        }

        // hash = H(buffer)
        digest.write(buffer, 0, buffer.length);

        // hash = H(buffer + hash)
        if (state != null) {
            digest.write(state, 0, SEED_LENGTH);
            ByteCodec2.clearArray(state);
        }

        state = digest.readBytes();
        // Setting outputPos to 32 makes nextByte compute a new block, so bytes left from the old
        // block are never returned.
        outputPos = SEED_LENGTH;
    }

    /**
     * Заполнение буфера псевдослучайной гаммой
     *
     * @param buf заполняемый буфер
     */
    public void fill(byte[] buf)
    {
        for (int i = 0; i < buf.length; ++i) {
            buf[i] = nextByte();
        }
    }

    private synchronized byte nextByte() {
        if (digest == null) {
            throw new IllegalStateException("PRNG must be inited");
        }

        // Генерация следующего блока данных?
        if (outputPos == SEED_LENGTH) {
            // output = H(counter)
            digest.write(state, 0, SEED_LENGTH);
            output = digest.readBytes();

            // Инкремент счетчика
            incrementState();

            outputPos = 0;
        }

        byte outputByte = output[outputPos];
        // Each byte is zeroed as soon as it is handed out.
        output[outputPos] = 0;
        ++outputPos;
        return outputByte;
    }

    /**
     * Adds output plus one to state as a little-endian 256-bit number and drops the final carry.
     * For example, state[0]=0xFF and output[0]=0x00 give 0xFF+0+1=0x100, so the byte becomes 0x00
     * and 1 carries on.
     */
    private void incrementState() {
        boolean zeroState = true;
        int i = 1;

        for (int j = 0; j < SEED_LENGTH; ++j) {
            int buf = (state[j] & 0xFF) + (output[j] & 0xFF) + i;
            i = buf >> 8;
            byte newValue = (byte) buf;
            zeroState = zeroState & (state[j] == newValue);
            state[j] = newValue;
        }

        // If the sum left every byte unchanged, state[0] is bumped so the next block still
        // differs.
        if (zeroState) {
            ++state[0];
        }
    }

    public synchronized void reset() {
        if (state != null) {
            ByteCodec2.clearArray(state);
        }

        if (output != null) {
            ByteCodec2.clearArray(output);
        }
        outputPos = SEED_LENGTH;
    }
}
