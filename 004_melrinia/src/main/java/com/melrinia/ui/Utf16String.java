package com.melrinia.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Класс "строка" с поддержкой представления внутреннего представления как utf-16
 */

public class Utf16String extends ContentProperties  implements Serializable{

    public Utf16String() {
        super();
    }

    public Utf16String(String value) {
        this.value = value;
    }
    
    public Utf16String(InputStream stream, String encoding) throws IOException {
        super(stream, encoding);
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Создает массив байтов из строки в заданной кодировке; без кодировки - на основе представления utf-16
     * @param encoding
     * @return массив байтов
     */
    public final byte[] getBytes2(String encoding) {
		// A null encoding yields the raw big-endian UTF-16 bytes, with no byte order mark.
		if (encoding == null) {
			return toBytes();
		}
        
		try {
			return toString().getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			// Only the message is kept; the original exception is not attached as the cause.
			throw new RuntimeException(e.getMessage());
		}
    }
    
	/**
	 * @return Массив байтов на основе группы utf-16
	 */
	@Override
	public final byte[] toBytes() {
		
		char[] chars = this.toString().toCharArray();
		// Two bytes per char, high byte first; for example 'A' (0x0041) gives 0x00, 0x41.
		byte[] bytes = new byte[chars.length << 1];
		for (int i = 0; i < chars.length; i++) {
			bytes[i << 1] = (byte) ((chars[i] & 0xFF00) >>> 8); 
			bytes[(i << 1) + 1] = (byte) (chars[i] & 0xFF);
		}

		return bytes;
	}
    
}
