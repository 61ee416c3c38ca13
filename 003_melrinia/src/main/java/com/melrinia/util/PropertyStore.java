package com.melrinia.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Стандартный класс для хранения и загрузки пар ключ-значение.
 */
public class PropertyStore {

    /**
     * A single-byte encoding, so any byte maps to one char and the encoding name line can be read
     * without knowing the encoding.
     */
    private static final String DEFAULT_ENCODING = "ISO8859_1";

    private String encoding = DEFAULT_ENCODING;
    private Hashtable entries = new Hashtable();
    private char keyValueSeparator = ':';
    private char escapeChar = '\2';
    private char lineSeparator = '\n';

    /**
     * Задает кодировку, используемую при записи параметров в поток и
     * чтении из него.
     *
     * @param encoding кодировка или пустая строка
     */
    public void setEncoding(String encoding)
    {
        if (encoding == null || encoding.length() == 0)
            this.encoding = DEFAULT_ENCODING;
        else
            this.encoding = encoding;
    }

    /**
     * Возвращает текущую кодировка для хранения.
     *
     * @return кодировка потока
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * Устанавливает значение свойства.
     *
     * @param key ключ
     * @param val значение
     */
    public void setProperty(String key, String val)
    {
        // Keys are upper-cased on both set and get, so lookup ignores case; a null value is stored
        // as an empty string.
        key = key.toUpperCase();
        entries.put(key, val == null ? "" : val);
    }

    /**
     * Возвращает значение свойства.
     *
     * @param key ключ
     * @return значение свойства по указанному ключу
     */
    public String getProperty(String key)
    {
        key = key.toUpperCase();
        return (String) entries.get(key);
    }

    /**
     * Возвращает перечисление всех ключей.
     *
     * @return перечисление ключей
     */
    public Enumeration propertyNames()
    {
        return entries.keys();
    }

    /**
     * Сохранение данного PropertyObject в поток.
     *
     * @param out поток для сохранения данных
     * @throws IOException - проблемы IO-операций
     */
    public void store(OutputStream out)
            throws IOException {
        // The first line holds the encoding name in the platform default charset, which is what
        // load() reads before it switches.
        out.write(encoding.getBytes());
        out.write(lineSeparator);

        writeHeader(out);

        Enumeration keys;
        keys = entries.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = getProperty(key);

            String escapedKey = escapeKey(key);
            // Values get escaped too, so a ':' inside a value is not taken as a split point on
            // load.
            String escapedVal = escapeKey(value);

            out.write(escapedKey.getBytes(encoding));
            out.write(keyValueSeparator);
            out.write(escapedVal.getBytes(encoding));
            out.write(lineSeparator);
        }
        // An empty line marks the end; load stops there because a line with no separator yields
        // -1.
        out.write(lineSeparator);
        out.flush();
    }

    private String escapeKey(String property)
    {
        if (property.indexOf(keyValueSeparator) == -1 && property.indexOf(lineSeparator) == -1)
            return property;

        StringBuffer repr = new StringBuffer(property.length());
        for (int i = 0; i < property.length(); i++) {
            if (property.charAt(i) == keyValueSeparator || property.charAt(i) == lineSeparator) {
                // The escape char goes before each separator and line break; readUntil drops escape
                // chars and ignores any separator or line break that follows one.
                repr.append(escapeChar);
            }
            repr.append(property.charAt(i));
        }
        return repr.toString();
    }

    protected void writeHeader(OutputStream out)
            throws IOException {
    }

    /**
     * Загружает PropertyObject из потока.
     *
     * @param in поток для загрузки PropertyObject.
     * @throws IOException - проблемы IO-операций
     */
    public void load(InputStream in)
            throws IOException {
        ByteArrayOutputStream bof = new ByteArrayOutputStream();

        byte[] encStr = readBytes(in, bof);
        setEncoding(new String(encStr));
        readHeader(in, bof);

        while (true) {
            int splitAt;
            // Reads one line, up to '\n' or end of stream; the last unescaped separator is the
            // split point, and a separator in the first position does not count.
            splitAt = readUntil(in, bof, keyValueSeparator);

            byte[] lineBuf = bof.toByteArray();
            // Stops at the first line with no split point, including the empty end line and end of
            // stream.
            if (splitAt == -1) {
                break;
            }
            String propKey = new String(lineBuf, 0, splitAt, encoding);
            String propVal = new String(lineBuf, splitAt + 1,
                    lineBuf.length - (splitAt + 1), encoding);
            setProperty(propKey, propVal);
        }
    }

    protected void readHeader(InputStream in, ByteArrayOutputStream buff)
            throws IOException {
    }

    protected byte[] readBytes(InputStream in, ByteArrayOutputStream buff)
            throws IOException {
        char stopAt = '\0';
        readUntil(in, buff, stopAt);
        return buff.toByteArray();
    }

    private int readUntil(InputStream in, ByteArrayOutputStream buff, char stopAt)
            throws IOException {
        // The buffer is shared and cleared for every line, so earlier lines are lost once the next
        // is read.
        buff.reset();
        int c, lastChar = 0;
        int splitIndex = -1;
        while ((c = in.read()) >= 0) {
            if (c == lineSeparator && lastChar != escapeChar) {
                break;
            }
            if (c == stopAt) {
                // если это не экранированный разрыв задать индекс
                if (lastChar != 0 && lastChar != escapeChar) {
                    splitIndex = buff.size();
                }
            }
            if (c != escapeChar) {
                // The escape char is never stored, so the split index counts positions in the
                // unescaped text.
                buff.write(c);
            }
            lastChar = c;
        }
        return splitIndex;
    }

}
