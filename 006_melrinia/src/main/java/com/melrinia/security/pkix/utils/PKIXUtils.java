/*
 * Collects static helpers for PKIX code: XML template parsing, hex and Base64 conversion,
 * byte-array copying and reversal, file reading and writing, and null and version checks. A single
 * private instance exists only to own the DocumentBuilderFactory that getTemplate uses. The XPath
 * object and both Base64 lookup tables are static and shared by every caller. The tables are
 * filled once in the static block and then only read: base64Chars maps a 6-bit value to its
 * character for printBase64Binary, and base64DecodeTable maps an ASCII character back to its value
 * for parseBase64Binary.
 */
package com.melrinia.security.pkix.utils;

import com.melrinia.security.pkix.crypto.VerifyAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Набор различных вспомогательных утилит
 *
 *
 */
public final class PKIXUtils
{
    /**
     * Instance field, configured once in the constructor; each getTemplate call builds a new
     * parser from it.
     */
    private final DocumentBuilderFactory	documentBuilderFactory = DocumentBuilderFactory.newInstance();
    private static final PKIXUtils			instance = new PKIXUtils();
    private static final XPath				xpath = XPathFactory.newInstance().newXPath();

    /**
     * Создание нового PKIXUtils
     */
    private PKIXUtils()
    {
        super();
        documentBuilderFactory.setValidating(false);
        // При разборе шаблонов внешние сущности и DTD не загружаются
        try
        {
            // A ParserConfigurationException from any of these calls is swallowed below, so an
            // unsupported feature does not stop the class from loading.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException e)
        {
            // парсер не поддерживает эти настройки
        }
    }

    public static Document getTemplate(File file) throws IOException
    {
        try
        {
            // Each call gets its own DocumentBuilder from the shared factory; both parse and
            // configuration errors surface as IOException with the cause attached.
            DocumentBuilder documentBuilder = getInstance().documentBuilderFactory.newDocumentBuilder();
            return documentBuilder.parse(file);
        }
        catch (SAXException e)
        {
            throw new IOException("Error reading template from file", e);
        }
        catch (ParserConfigurationException e)
        {
            throw new IOException("Error reading template from file", e);
        }
    }

    /**
     * Вывод массива байт в шестнадцатеричной нотации
     *
     * @param array - массив байт
     * @return шестнадцатеричную ноатцию байт в массиве
     */
    public static String arrayToString(byte[] array)
    {
        // A null array yields the literal text " null" with a leading space rather than an
        // exception; an empty array yields an empty string.
        if (array == null)
            return " null";
        StringBuffer buffer = new StringBuffer();
        for (byte item : array)
        {
            // %02x prints each signed byte as two lowercase hex digits, e.g. -1 becomes ff and 10
            // becomes 0a.
            buffer.append(String.format("%02x", item));
        }
        return buffer.toString();
    }

    /**
     * Сформировать массив байт в обратном порядке
     *
     * @param array - исходный массив
     * @return - перевернутый массив байт
     */
    public static byte[] swap(byte array[])
    {
        // Element i moves to index length - i - 1, so {1, 2, 3} becomes {3, 2, 1}; the input array
        // is left unchanged.
        byte swap[] = new byte[array.length];
        for (int i = 0; i < array.length; i++)
            swap[swap.length - i - 1] = array[i];
        return swap;
    }

    /**
     * Проверка на отсутствие нулевых объектов
     *
     * @param objects
     *            массив
     * @throws NullPointerException
     *             если один из объектов равен null
     */
    public static void verifyNotNull(Object... objects)
    {
        // Stops at the first null with a message-less NullPointerException; a call with no
        // arguments passes.
        for (Object object : objects)
            if (object == null)
                throw new NullPointerException();
    }

    /**
     * Проверить строку на пустоту
     *
     * @param string
     *            - значение для проверки
     * @return true, если строка содержит данные, false в противном случае
     */
    public static boolean isSpecified(String string)
    {
        return string != null && !string.isEmpty();
    }

    /**
     * Проверка наличия сертификатов у всех адаптеров
     *
     * @param args
     *            массив
     * @return <b>true</b> если все сертификаты существуют, <b>false</b>
     *         в противном случае
     */
    public static boolean hasCerts(VerifyAdapter... args)
    {
        // An empty argument list returns true; the first adapter without a certificate ends the
        // scan with false.
        for (int i = 0; i < args.length; i++)
            if (!args[i].hasCertificate())
                return false;
        return true;
    }

    public static byte[] readFile(String filePath) throws IOException
    {
        return readFile(new File(filePath));
    }

    public static byte[] readFile(File file) throws IOException
    {
        FileInputStream fileInputStream = new FileInputStream(file);

        byte[] content = new byte[fileInputStream.available()];
        fileInputStream.read(content);
        fileInputStream.close();
        return content;
    }

    public static void writeFile(byte[] data, File file) throws IOException
    {
        // Opening the stream creates the file, or truncates an existing one, before the data is
        // written.
        FileOutputStream fileOutputStream = new FileOutputStream(file);

        fileOutputStream.write(data);
        fileOutputStream.close();
    }

    public static XPath getXPath()
    {
        return xpath;
    }

    public static PKIXUtils getInstance()
    {
        return instance;
    }

    // Проверка версии на совпадение требуемой и фактической
    public static void compareVersion(int required, int actual) throws IOException
    {
        if (required != actual)
            throw new IOException("Unsupported syntax version " + actual);
    }

    /**
     * Indexed by character code 0..127: -1 marks a character outside the alphabet, 0..63 a Base64
     * digit, and 127 the '=' pad.
     */
    private static final byte[]	base64DecodeTable	= new byte[128];
    private static final char[] base64Chars           = new char[64];

    /**
     * Runs after both arrays above are allocated, because static initialisers execute in textual
     * order.
     */
    static
    {
        // fill character array
        for (int i = 0; i < 26; i++)
        {
            base64Chars[i] = (char) (i + 'A');
        }
        for (int i = 0; i < 26; i++)
        {
            base64Chars[i + 26] = (char) (i + 'a');
        }
        for (int i = 0; i < 10; i++)
        {
            base64Chars[i + 52] = (char) (i + '0');
        }
        base64Chars[62] = '+';
        base64Chars[63] = '/';

        // fill decode table
        for (int i = 0; i < 128; i++)
        {
            base64DecodeTable[i] = -1;
        }
        for (int i = 'A'; i <= 'Z'; i++)
        {
            base64DecodeTable[i] = (byte)(i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++)
        {
            base64DecodeTable[i] = (byte)(i - 'a' + 26);
        }
        for (int i = '0'; i <= '9'; i++)
        {
            base64DecodeTable[i] = (byte)(i - '0' + 52);
        }
        base64DecodeTable['+'] = 62;
        base64DecodeTable['/'] = 63;
        // '=' char
        base64DecodeTable['='] = 127;
    }

    /**
     * Преобразовать строку, закодированную в base64, в массив байтов
     *
     * @param contents
     *            - закодированная в base64 строка
     * @return - массив байтов
     */
    public static byte[] parseBase64Binary(String contents)
    {
        int outputIndex = 0;
        // 3/4 rate. If the size matches up, the array is of the exact size.
        int bufferSize;
        int padSize;
        boolean invalidTail = false;

        // Scans backwards over trailing '=' characters and stops at the first non-pad. If that
        // character is outside the alphabet, the tail is flagged as invalid.
        int i1 = contents.length() - 1;
        for (; i1 >= 0; i1--)
        {
            byte code = base64DecodeTable[contents.charAt(i1)];
            if (code == 127)
            {
                continue;
            }
            if (code == -1)
            {
                invalidTail = true;
            }
            break;
        }
        // number of trailing '=' characters
        padSize = contents.length() - (i1 + 1);
        // Example: for "TWE=" the scan leaves i1 = 2, so padSize = 1 and bufferSize = 4 / 4 * 3 -
        // 1 = 2. With an invalid tail or more than two pads, the size is not reduced.
        if (invalidTail || padSize > 2)
        {
            bufferSize = contents.length() / 4 * 3;
        }
        else
        {
            bufferSize = contents.length() / 4 * 3 - padSize;
        }

        byte[] outArray = new byte[bufferSize];
        byte[] quadruplet = new byte[4];
        int index = 0;
        int outCount = 0;

        int len = contents.length();
        byte sixBit;
        for (index = 0; index < len; index++)
        {
            char asc = contents.charAt(index);
            sixBit = base64DecodeTable[asc];
            // Characters that map to -1, such as spaces or line breaks, are skipped, so only
            // alphabet characters and '=' fill the quadruplet.
            if (sixBit != -1)
            {
                quadruplet[outCount++] = sixBit;
            }
            if (outCount == 4)
            {
                // Four 6-bit values give up to three bytes, and the (byte) cast drops bits shifted
                // above bit 7. A 127 in slot 2 or 3 marks a pad, so "TWE=" yields two bytes from
                // its one group.
                outArray[outputIndex++] = (byte)((quadruplet[0] << 2) | (quadruplet[1] >> 4));
                if (quadruplet[2] != 127)
                {
                    outArray[outputIndex++] = (byte)((quadruplet[1] << 4) | (quadruplet[2] >> 2));
                }
                if (quadruplet[3] != 127)
                {
                    outArray[outputIndex++] = (byte)((quadruplet[2] << 6) | quadruplet[3]);
                }
                outCount = 0;
            }
        }
        // When characters were skipped, or padding was not subtracted above, outputIndex is
        // smaller than bufferSize and the result is copied into an exactly sized array.
        if (bufferSize == outputIndex)
            return outArray;
        else
        {
            byte[] delta = new byte[outputIndex];
            System.arraycopy(outArray, 0, delta, 0, outputIndex);
            return delta;
        }
    }

    private static char toBase64Char(int value)
    {
        // The & 0x3F keeps only the low six bits, so any int maps to one of the 64 characters.
        return base64Chars[value & 0x3F];
    }

    /**
     * convert array of bytes into string using base64-encoding
     *
     * @param input
     *            - массив байтов для преобразования в строку
     * @return - закодированная в base64 строка
     */
    public static String printBase64Binary(byte[] input)
    {
        int len = input.length;
        // Every started group of three bytes takes four characters: 5 bytes give (5 + 2) / 3 = 2
        // groups, which is 8 characters.
        char[] buf = new char[((len + 2) / 3) << 2];
        int ptr = 0;
        int i = 0;
        while (len >= 3)
        {
            // Bytes are signed, so each right shift is masked to drop the copied sign bits before
            // the 6-bit index is formed.
            buf[ptr++] = toBase64Char((input[i] >> 2) & 0x3F);
            buf[ptr++] = toBase64Char(((input[i] & 0x3) << 4) | ((input[i + 1] >> 4) & 0xF));
            buf[ptr++] = toBase64Char(((input[i + 1] & 0xF) << 2) | ((input[i + 2] >> 6) & 0x3));
            buf[ptr++] = toBase64Char(input[i + 2] & 0x3F);
            len -= 3;
            i += 3;
        }
        // One leftover byte gives two characters plus "==", and two leftover bytes give three
        // characters plus "=". For 5 bytes the loop writes 4 characters and the two-byte branch
        // writes the other 4.
        if (len == 1)
        {
            buf[ptr++] = toBase64Char((input[i] >> 2) & 0x3F);
            buf[ptr++] = toBase64Char(((input[i] & 0x3) << 4));
            buf[ptr++] = '=';
            buf[ptr++] = '=';
        }
        if (len == 2)
        {
            buf[ptr++] = toBase64Char((input[i] >> 2) & 0x3F);
            buf[ptr++] = toBase64Char(((input[i] & 0x3) << 4) | ((input[i + 1] >> 4) & 0xF));
            buf[ptr++] = toBase64Char(((input[i + 1] & 0xF) << 2));
            buf[ptr++] = '=';
        }

        // The padded output fills buf exactly, which this assertion checks when assertions are
        // enabled.
        assert ptr == buf.length;
        return new String(buf);
    }

    /**
     * Выполнить копирование массива байт
     *
     * @param array
     *            - источник
     * @return - копия массива
     */
    public static byte[] copy(byte[] array)
    {
        byte[] copy = new byte[array.length];
        System.arraycopy(array, 0, copy, 0, array.length);
        return copy;
    }
}
