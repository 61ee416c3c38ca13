package serial;

import java.io.UnsupportedEncodingException;

/**
 * Буфер байт с чтением и записью примитивов и строк.
 * 
 * Для работы с {@link String} используется единая буквенная таблица.
 * 
 */
public final class ByteBuffer
{
    // ~ Static fields/initializers =============================================

    /** Используемая кодировка. */
    private static final String charsetName = "Cp1251";
    /**
     * Lookup tables built once in the static block: charTable maps byte value 0..255 to a char,
     * byteTable maps any char back to its byte. A char with no entry in byteTable maps to 0.
     */
    private static char[] charTable;
    private static byte[] byteTable;
    static
    {
        // Every one of the 256 byte values is decoded in a single call so that charTable lines up
        // index for index with the byte value.
        byte[] bytes = new byte[256];
        for (int i = 0; i < 256; i++)
            bytes[i] = (byte) i;
        try {
            // The string must decode to exactly 256 chars. A multi-byte code page would give a
            // different count, which the check below rejects.
            charTable = new String(bytes, charsetName).toCharArray();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
        // The table has 65536 entries, one per possible char value, so byteTable[ch] never goes
        // out of bounds for any Java char.
        byteTable = new byte[65536];
        for (int i = 0; i < 256; i++)
            byteTable[charTable[i]] = (byte) i;
        // This check runs after byteTable is filled, so a bad code page is still rejected before
        // the class finishes loading.
        if (charTable.length != 256)
            throw new RuntimeException("Can't use non single byte code pages");
    }

    // ~ Constructors ===========================================================

    public ByteBuffer(byte[] data, int offset, int length)
    {
        // Reading starts at offset and the limit is offset + length.
        wrap(data, offset, length);
    }

    /**
     * Создает новый {@link ByteBuffer} с массивом заданной длины, позиция на
     * начале, limit на последнем байте.
     */
    public ByteBuffer(int length)
    {
        data = new byte[length];
        position = 0;
        limit = length;
    }

    // ~ Methods ================================================================

    /**
     * Текущая позиция в буфере.
     */
    public final int getPosition()
    {
        return position;
    }

    /**
     * Устанавливает позицию в буфере. Должен быть не больше, чем
     * {@link #getLimit()}.
     */
    public final void setPosition(int position)
    {
        // Only the upper bound is checked. A negative position passes this check and fails on the
        // next array access.
        if (position > limit)
            throw new IllegalArgumentException("new position > limit");
        this.position = position;
    }

    /**
     * Размер массива, используемого в качестве буфера.
     */
    public final int getCapacity()
    {
        return data.length;
    }

    /**
     * Предел для чтения - позиция, следующая за последним доступным байтом.
     */
    public final int getLimit()
    {
        return limit;
    }

    /**
     * Устанавливает текущую позицию, как лимит.
     */
    public final void markLimit()
    {
        limit = position;
    }

    /**
     * Байт без знака по заданной позиции.
     */
    private int unsignedByteAt(int pos)
    {
        return data[pos] & 0xff;
    }

    /**
     * Заполняет элемент в массиве по заданной позиции.
     */
    private void writeByteAt(int b, int pos)
    {
        data[pos] = (byte) b;
    }

    /**
     * Оборачивает массив байт.
     */
    public final void wrap(byte[] bytes, int offset, int length)
    {
        data = bytes;
        position = offset;
        // The limit is an absolute index equal to offset + length. With offset 4 and length 10,
        // reading stops at index 14.
        limit = position + length;
    }

    /**
     * "Очищение" - сброс позиции в 0 и установка лимита на capacity.
     */
    public final void clear()
    {
        position = 0;
        limit = data.length;
    }

    /**
     * Устанавливает позицию на 0.
     */
    private void resetPosition()
    {
        position = 0;
    }

    /**
     * Устанавливает позицию в offset и длину чтения/записи length.
     */
    public final void setRange(int offset, int length)
    {
        position = offset;
        limit = position + length;
    }

    /**
     * Возвращает массив байт, используемый в качестве внутреннего буфера для чтения/записи.
     */
    public final byte[] getArray()
    {
        return data;
    }

    /**
     * Возвращает, находится ли текущая позиция на значении limit.
     */
    private boolean isAtLimit()
    {
        return position == limit;
    }

    /**
     * Пропускает n байт.
     */
    public final void skip(int n) {
        // Every read checks against limit, not capacity. Reading past limit throws even when the
        // array holds more bytes.
        if (position + n > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        position += n;
    }
    
    /**
     * Читает length следующих байт, начиная с текущей позиции.
     */
    public final byte[] readBytes(int length)
    {
        if (position + length > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        byte[] b = new byte[length];
        System.arraycopy(data, position, b, 0, length);
        position += length;
        return b;
    }

    /**
     * Читает однобайтный элемент с текущей позиции и сдвигает ее на 1.
     */
    public final byte readByte() 
    {
        if (position + 1 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        return data[position++];
    }

    public final int readUnsignedByte()
    {
        return 0xff & readByte();
    }

    public final short readShort()
    {
        if (position + 2 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        // Byte order is big-endian: the high byte is read first. Bytes 0x12, 0x34 give 0x1234.
        return (short) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public final int readUnsignedShort()
    {
        if (position + 2 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        return (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public final char readChar()
    {
        if (position + 2 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        return (char) (readUnsignedByte() << 8 | readUnsignedByte());
    }

    public final int readMedium()
    {
        if (position + 3 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        // The first byte is read signed, so the 24-bit value is sign-extended. Bytes 0xFF, 0x00,
        // 0x01 give -255.
        return readByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public final int readInt()
    {
        if (position + 4 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        return readByte() << 24 | readUnsignedByte() << 16
                | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public final long readLong()
    {
        if (position + 8 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        // The low int is masked with 0xFFFFFFFFL so its sign does not spill into the high 32 bits.
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public final String readString()
    {
        // The string format is a compressed length followed by one byte per char, decoded through
        // charTable.
        int length = readCompressedInt();
        if (position + length > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        String str = decodeString(data, position, length);
        position += length;
        return str;
    }

    /**
     * Читает сжатое целое: 1 байт для значений меньше 128, иначе 4 байта со
     * старшим битом в качестве признака.
     */
    public final int readCompressedInt()
    {
        // A non-negative signed byte means the one-byte form (0..127). A negative byte means the
        // four-byte form, whose top bit is a flag.
        int b = readByte();
        if (b >= 0)
            return b;
        if (position + 3 > limit){
        	throw new RuntimeException("ByteBuffer out of index");
        }
        // The flag is cleared from the first byte before shifting. Bytes 0x80, 0x00, 0x01, 0x00
        // give 256.
        return (b ^ 0x80) << 24 | readUnsignedByte() << 16
                | readUnsignedByte() << 8 | readUnsignedByte();
    }

    public final void writeBytes(byte[] bytes)
    {
        // Writes grow the array when needed but never update limit. Call markLimit after writing
        // to make the written bytes readable.
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, data, position, bytes.length);
        position += bytes.length;
    }

    public final void writeByte(byte b)
    {
        ensureCapacity(1);
        data[position++] = b;
    }

    public final void writeUnsignedByte(int b)
    {
        ensureCapacity(1);
        data[position++] = (byte) b;
    }

    public final void writeShort(short value)
    {
        ensureCapacity(2);
        // These masks do not change the value. The casts to byte keep the low 8 bits either way.
        value &= 0xffff;
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public final void writeUnsignedShort(int value)
    {
        ensureCapacity(2);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public final void writeChar(char value)
    {
        ensureCapacity(2);
        value &= 0xffff;
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public final void writeMedium(int value)
    {
        ensureCapacity(3);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public final void writeInt(int value)
    {
        ensureCapacity(4);
        data[position++] = (byte) (value >>> 24);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public final void writeLong(long value)
    {
        ensureCapacity(8);
        data[position++] = (byte) (value >>> 56);
        data[position++] = (byte) (value >>> 48);
        data[position++] = (byte) (value >>> 40);
        data[position++] = (byte) (value >>> 32);
        data[position++] = (byte) (value >>> 24);
        data[position++] = (byte) (value >>> 16);
        data[position++] = (byte) (value >>> 8);
        data[position++] = (byte) value;
    }

    public final void writeString(String string)
    {
        int length = string.length();
        char ch;
        // The length counts chars, which equals the byte count because the code page is
        // single-byte. Chars outside the table are written as 0.
        writeCompressedInt(length);
        ensureCapacity(length);
        for (int i = 0; i < length; i++)
        {
            ch = string.charAt(i);
            data[position++] = byteTable[ch];
        }
    }

    public final void writeCompressedInt(int value)
    {
        ensureCapacity(compressedSize(value));
        // Values from 0 to 127 take one byte. Anything else, including negative values, takes four
        // bytes with bit 31 set. Bit 31 overwrites the value's own top bit.
        if (value >= 0 && value < 1 << 7)
            writeUnsignedByte(value);
        else
            writeInt(value | 1 << 31);
    }

    /** Возвращает размер в байтах, который будет занимать сжатое целое
     * заданного значения. */
    private static int compressedSize(int value)
    {
        if (value >= 0 && value < 1 << 7)
            return 1;
        else
            return 4;
    }

    /** Возвращает размер в байтах, который будет занимать {@link String} с
     * заданным значением. */
    public static int sizeOf(String string)
    {
        int len = string.length();
        // A 200-char string takes 200 + 4 = 204 bytes. A 100-char string takes 101.
        return len + compressedSize(len);
    }

    /**
     * @return представление массива байт заданными символами
     */
    public static String fromBytes(byte[] bytes)
    {
        return decodeString(bytes, 0, bytes.length);
    }

    /**
     * Преобразует массив байт в строку.
     */
    private static String decodeString(byte[] bytes, int offset, int length)
    {
        return new String(decodeChars(bytes, offset, length));
    }

    /**
     * Преобразует массив байт в массив символов.
     */
    private static char[] decodeChars(byte[] bytes, int offset, int length)
    {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int v = bytes[i + offset] & 0xff;
            chars[i] = charTable[v];
        }
        return chars;
    }
    
    /**
     * @return представление заданных символов в массив байт.
     */
    public static byte[] toBytes(String chars)
    {
        int length = chars.length();
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            char ch = chars.charAt(i);
            bytes[i] = byteTable[ch];
        }
        return bytes;
    }

    /** Проверяет и при необходимости увеличивает capacity(). */
    private void ensureCapacity(int newBytes)
    {
        if (position + newBytes > data.length)
        {
            // Capacity at least doubles, so a run of small writes costs amortized linear time.
            // Only the bytes before position are copied over.
            int n = Math.max(data.length << 1, position + newBytes);
            byte[] b = new byte[n];
            System.arraycopy(data, 0, b, 0, position);
            data = b;
        }
    }

    public final String toString()
    {
        return "pos=" + position + ", limit=" + limit + ", len=" + data.length;
    }

    byte[] data;
    int limit;
    /**
     * Position is a public field and can be set directly, bypassing the limit check in
     * setPosition.
     */
    public int position;
}
