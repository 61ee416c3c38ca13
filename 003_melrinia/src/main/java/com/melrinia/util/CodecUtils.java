package com.melrinia.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CodecUtils
{

    private CodecUtils() {}

    /**
     * Compares array portions.
     *
     * @param src1      First array.
     * @param offset1   Offset in the first array.
     * @param src2      Second array.
     * @param offset2   Offset in the second array.
     * @param length    Length to compare.
     * @return <code>true</code> if and only if arrays portions have equal lengths and
     * all bytes in the first and second array are equal.
     */
    public static boolean arrayEquals(
        byte[] src1, int offset1, byte[] src2, int offset2, int length)
    {
        // Any out-of-range index or null array falls into the catch and yields false, so a short
        // array compares as unequal instead of throwing.
        try
        {
            for (int i = 0; i < length; i++)
            {
                if (src1[offset1 + i] != src2[offset2 + i]) return false;
            }
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Compares arrays.
     *
     * @param src1  First array.
     * @param src2  Second array.
     * @return <code>true</code> if and only if arrays have equal lengths and
     * all bytes in the first and second array are equal.
     */
    public static boolean arrayEquals(byte[] src1, byte[] src2)
    {
        // Arrays of different lengths, or a null src2, compare as unequal; a null src1 throws here.
        return src2 != null && src1.length == src2.length && arrayEquals(src1, 0, src2, 0, src1.length);
    }


    /**
     * Encodes array of bytes.
     *
     * @param src   Source array.
     * @return Encoded array of bytes.
     * @throws java.io.IOException
     */
    public static byte[] encodeBytes(byte[] src) throws IOException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length);
        DeflatingOutputStream dos = null;
        try
        {
            dos = new DeflatingOutputStream(bos);
            int b;
            while ((b = bis.read()) != -1) dos.write(b);
        }
        finally
        {
            if (dos != null) dos.close();
        }
        return bos.toByteArray();
    }

    /**
     * Decodes array of bytes.
     *
     * @param src   Source array.
     * @return Decoded array of bytes.
     * @throws java.io.IOException
     */
    public static byte[] decodeBytes(byte[] src) throws IOException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream(src);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(src.length);
        MagicInputStream msi = null;
        try
        {
            msi = new MagicInputStream(bis);
            int b;
            while ((b = msi.read()) != -1) bos.write(b);
        }
        finally
        {
            if (msi != null) msi.close();
        }
        return bos.toByteArray();
    }

    /**
     * Returns hexadecimal representation of bytes.
     *
     * @param bytes Source bytes.
     * @return Hexadecimal representation of bytes.
     */
    public static String bytesToHex(byte[] bytes)
    {
        if (bytes == null) return null;
        StringBuilder strBuffer = new StringBuilder(bytes.length << 1);
        for (int i = 0; i < bytes.length; i++)
        {
            // Offset by 128 because Java bytes are signed: -128 lands on entry 0, 127 on entry
            // 255.
            strBuffer.append(HEX_TABLE[bytes[i] + 128]);
        }
        // Uppercasing is needed because the table holds lowercase digits, e.g. byte -1 maps to
        // entry 127, "ff", returned as "FF".
        return strBuffer.toString().toUpperCase();
    }

    /**
     * Parses hexadecimal representation of bytes, as got, for example, from <code>bytesToHex</code>.
     *
     * @param hexString Hex representation of bytes.
     * @return array of bytes.
     */
    public static byte[] fromHexString(String hexString)
    {
        if (hexString == null || hexString.length() == 0) return null;
        if (hexString.length() % 2 != 0)
        {
            // An odd length is padded on the left, so "ABC" parses as 0x0A, 0xBC.
            hexString = "0" + hexString;
        }
        byte[] hex = hexString.toUpperCase().getBytes();
        for (int i=0; i<hex.length; i++)
        {
            // Only digits and uppercase letters are accepted after the case change; anything else,
            // including whitespace, throws IllegalArgumentException.
            hex[i] = hexDigitValue(hex[i]);
        }

        byte[] value = new byte[hex.length / 2];
        for (int i=0; i < hex.length / 2; i++)
        {
            value[i] = (byte)(hex[i*2] << 4 | hex[i*2 + 1]);
        }
        return value;
    }

    /**
     * Returns hexadecimal representation of ints.
     *
     * @param ints Source ints.
     * @return Hexadecimal representation of ints.
     */
    public static String intsToHex(int[] ints)
    {
        if (ints == null) return null;
        StringBuffer strBuffer = new StringBuffer(ints.length << 3);
        for (int i=0; i < ints.length; i++)
        {
            String hexString = Integer.toHexString(ints[i]);
            // Each int is zero-padded to exactly 8 digits so hexToInts can split the string at
            // fixed positions.
            for (int j=8 - hexString.length(); j>0; j--)
            {
                strBuffer.append('0');
            }
            strBuffer.append(hexString);
        }
        return strBuffer.toString().toUpperCase();
    }

    /**
     * Parses hexadecimal representation of ints, as got, for example, from <code>intsToHex</code>.
     *
     * @param hexString Hex representation of ints.
     * @return array of ints.
     */
    public static int[] hexToInts(String hexString)
    {
        if (hexString == null || hexString.length() == 0) return null;
        // Left-padding to a multiple of 8 digits keeps the leading int short, e.g. "1FF" becomes
        // "000001FF" and yields {0x1FF}.
        while ((hexString.length() & 7)!= 0)
        {
            hexString = "0" + hexString;
        }
        byte[] hex = hexString.toUpperCase().getBytes();
        for (int i=0; i<hex.length; i++)
        {
            hex[i] = hexDigitValue(hex[i]);
        }

        int[] ints = new int[hex.length >>> 3];
        for (int i=0, h=0; i < ints.length; i++)
        {
            for (int j=0; j<8; j++)
            {
                // Eight nibbles per int shift in from the right, so the first digit ends as the
                // top 4 bits.
                ints[i] = ints[i] << 4 | 0xF & hex[h++];
            }
        }
        return ints;
    }

    private static byte hexDigitValue(byte digit)
    {
        if (digit >= '0' && digit <= '9')
        {
            return (byte) (digit - '0');
        }
        if (digit >= 'A' && digit <= 'F')
        {
            return (byte) (digit - 'A' + 0xA);
        }
        throw new IllegalArgumentException("Invalid character " +(char)digit);
    }

    private static final String[] HEX_TABLE = new String[256];
    static
    {
        // The table is indexed by signed byte plus 128, so each entry holds the two hex digits of
        // the unsigned value i & 255.
        for (int i = -128; i <= 127; i++)
        {
            String hex = Integer.toHexString(i & 255);
            if (hex.length() == 1) hex = "0" + hex.charAt(0);
            HEX_TABLE[i + 128] = hex;
        }
    }

    /**
     * Converts char array to bytes.
     *
     * @param src char array
     * @return array of bytes.
     */
    public static byte[] charsToBytes(char[] src)
    {
        byte[] dst = new byte[src.length << 1];
        for (int i = 0; i < src.length; i++)
        {
            // Each char becomes two bytes, high byte first, e.g. 'A' (0x0041) gives 0x00, 0x41.
            dst[i << 1] = (byte) ((src[i] & 0xFF00) >>> 8);
            dst[(i << 1) + 1] = (byte) (src[i] & 0xFF);
        }
        return dst;
    }


    /**
     * <p>Sorts strings in the <code>List</code> using simple exchange sort.</p>
     *
     * @param list <code>List</code> of sorted strings.
     */
    public static void sortStrings(List list)
    {
        // O(n^2) exchange sort that swaps in place through list.set, so the list must be mutable
        // and hold only Strings.
        for (int j, i = 0, z = list.size(); i < z - 1; i++)
        {
            for (j = i; j < z; j++)
            {
                if (((String) list.get(i)).compareTo((String) list.get(j)) > 0)
                {
                    String tmp = (String) list.get(i);
                    list.set(i, list.get(j));
                    list.set(j, tmp);
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if both specified objects are <code>null</code>
     * or they are equal
     * (<code>o1.equals(o2)==true</code> or <code>o2.equals(o1)==true</code>)
     *
     * @param o1    1st object
     * @param o2    2nd object
     * @return      true if objects are equal
     */
    public static boolean objectsEqual(Object o1, Object o2)
    {
        // Checking equals in both directions makes the result true if either object considers the
        // other equal.
        return o1 == o2 || (o1 != null && o1.equals(o2))
            || (o2 != null && o2.equals(o1));
    }

    /**
     * Generates string representation for IP address.
     *
     * @param ip    IP address (4 bytes).
     * @return String representation for IP.
     */
    public static String ipToString(int ip)
    {
        StringBuffer result = new StringBuffer();
        result.append((ip >> 24) & 0xFF);
        result.append('.');
        result.append((ip >> 16) & 0xFF);
        result.append('.');
        result.append((ip >> 8) & 0xFF);
        result.append('.');
        result.append(ip & 0xFF);
        return new String(result);
    }

    /**
     * Parses string representation for IP address.
     *
     * @param strIP    Textual representation of IP address
     * @return IP address.
     */
    public static int ipToInt(String strIP)
    {
        char str[] = strIP.toCharArray();
        int off = 0, off1 = 0;
        byte ip[] = { 0,0,0,0 };

        while (off1 < str.length)
        {
            // The digit value is computed before the switch, so for '.' it is out of range but
            // unused there.
            byte  c = (byte)(str[off1] - '0');
            switch (str[off1++])
            {
                case '.':
                    // Each dot moves to the next octet; a fifth octet makes the address invalid.
                    if (++off > 3) return 0;
                    continue;
                default:
                {
                    if (c < 0 || c > 9) return 0;
                    if (((ip[off]&0xFF)*10 + c) > 0xFF) return 0;
                    ip[off] = (byte) ((ip[off]*10) + c);
                }
            }
        }
        return ((ip[0]<<24)|((ip[1]&0xFF)<<16)|((ip[2]&0xFF)<<8)|(ip[3]&0xFF));
    }


    /**
     * Checks compatibility of string value with Cp1251 encoding
     * and returns first incompatible character
     * @param src Source string
     * @return First invlid character, or <CODE>null</CODE> is string if compatible
     */
    public static String findInvalidCp1251Char(String src)
    {
        if (src == null) return null;
        String result = null;
        try
        {
            byte[] bytes = src.getBytes("Cp1251");
            for (int i = 0; i < bytes.length && result == null; i++)
            {
                int ch = bytes[i] & 0xFF;
                if ((// digits and latin
                        (ch >= 0x20 && ch <= 0x7E) ||
                        // cyrillic letters
                        (ch >= 0xBF && ch <= 0xFF) ||
                        // others
                        ch == 0x97 || // em dash
                        ch == 0xA5 || // ghe with upturn upper
                        ch == 0xA8 || // yo upper
                        ch == 0xB2 || ch == 0xB3 || // ukrainian i upper, lower
                        ch == 0xB4 || // ghe with upturn lower
                        ch == 0xB8 || // yo lower
                        ch == 0xB9 || // numero sign
                        ch == 0xBA || // ukrainian ie lower
                        ch == 0xAA || // ukrainian ie upper
                        ch == 0xAF    // yi upper
                )
                   )
                {
                    // ok
                }
                else
                {
                    // invalid character
                    result = new String(new char[] { src.charAt(i) });
                }

                // Cp1251 encoding replaces unmappable characters with '?', so a '?' byte from a
                // character other than '?' marks it as invalid.
                if (ch == (int)'?' && src.charAt(i) != '?')
                {
                    // invalid character
                    result = new String(new char[] { src.charAt(i) });
                }
            }
            return result;
        }
        catch (UnsupportedEncodingException uee)
        {
            throw new RuntimeException("Encoding 'Cp1251' not supported");
        }
    }


    /**
     * Reads one line from the text input stream of characters.
     *
     * @param reader    <code>BufferedReader</code> to read input from.
     * @return a <code>String</code> containing the contents of the line, not
     *          including any  line-termination characters, or null if the end
     *          of the stream has already been reached
     * @throws IOException
     */
    public static String readLine(BufferedReader reader) throws IOException
    {
        StringBuffer strBuffer = null;
        String result = null;
        int c = reader.read();
        while (c > -1)
        {
            // A lone '\r' followed by a non-'\n' character drops that character via the loop,
            // since c is overwritten before it is appended.
            if(c == (int)'\r')
            {
                c = reader.read();
                if (c == (int)'\n')
                    break;
                else if (c == (int)'\r')
                    continue;
            }
            else if(c == (int)'\n')
            {
                // Bare '\n' characters are skipped rather than ending the line; only "\r\n"
                // terminates it.
                c = reader.read();
                continue;
            }
            else if (c > -1)
            {
                if (strBuffer == null) strBuffer = new StringBuffer(80);
                strBuffer.append((char)c);
                c = reader.read();
            }
        }
        // An empty line yields an empty string; only end of stream yields null.
        if (strBuffer != null && strBuffer.length() > 0)
        {
            result = strBuffer.toString();
        }
        else if (c > -1)
        {
            result = "";
        }
        return result;
    }

     /**
     * Returns hexadecimal representation of bytes from file.
     *
     * @param fileName Source file.
     * @return Hexadecimal representation of bytes.
     */
    public static String readFileAsHex(File fileName)
    {
        if (fileName == null || !fileName.exists()) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileInputStream fis = null;
        byte[] buffer = new byte[1024];
        int read = -1;
        try
        {
            fis = new FileInputStream(fileName);
            while ((read = fis.read(buffer, 0, buffer.length)) != -1)
            {
                baos.write(buffer, 0, read);
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            return null;
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        }

        return bytesToHex(baos.toByteArray());
    }

    /**
     * Returns string in other encoding.
     *
     * @param srcString Source string.
     * @return string in the Cp1251 encoding.
     */
    public static String reencodeToCp1251(String srcString)
    {
        try
        {
            if (srcString == null) return null;
            // getBytes() uses the platform default charset, so the result depends on where the
            // code runs.
            return new String(srcString.getBytes(), "Cp1251");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Recursively deletes the subdirectory tree.
     *
     * @param directory Directory to delete.
     */
    public static void deleteRecursively(File directory)
    {
        if (directory.exists())
        {
            File[] files = directory.listFiles();
            // listFiles returns null for a non-directory, so passing a plain file throws
            // NullPointerException here.
            for (int i=0; i < files.length; i++)
            {
                if (files[i].isDirectory())
                {
                    deleteRecursively(files[i]);
                }
                else if (!files[i].delete())
                {
                    throw new RuntimeException("File \"" + files[i].getName() + "\" isn't deleted");
                }
            }
            // The directory is deleted last, after its contents, since a non-empty directory
            // cannot be removed.
            if (!directory.delete())
            {
                throw new RuntimeException("Directory \"" + directory.getName() + "\" isn't deleted");
            }
        }
    }


    public static XmlElement loadResource(String resource, Class classForResource) throws IOException
    {
        // A missing resource yields a null stream, which fails here before parsing; the resource
        // is read as Cp1251.
        InputStreamReader isr = new InputStreamReader(new BufferedInputStream(
            classForResource.getResourceAsStream(resource)), "Cp1251");
        try
        {
            XmlElement docElm = new XmlElement();
            docElm.parse(isr);
            return docElm;
        }
        finally
        {
            isr.close();
        }
    }

    /**
     * Returns number of 1 bits in the binary representation of the specified integer.
     *
     * @param i Number to process.
     * @return Number of bits.
     */
    public static int bitCount(int i)
    {
        // Parallel popcount: counts bits in pairs, then in nibbles, then in bytes, and sums the
        // bytes; the result is at most 32, so 0x3F is enough.
        int i1 = i - ((i >>> 1) & 0x55555555);
        int i2 = (i1 & 0x33333333) + ((i1 >>> 2) & 0x33333333);
        int i3 = (i2 + (i2 >>> 4)) & 0x0f0f0f0f;
        int i4 = i3 + (i3 >>> 8);
        return (i4 + (i4 >>> 16)) & 0x3F;
    }

    /**
     * Computes check digit for the specified prefix and account number.
     *
     * @param checkDigitsString Original check-sum, five first characters are used.
     * @param bankAccountString Account number.
     * @return Character corresponding to check-sum.
     */
    public static char computeCheckDigit(String checkDigitsString, String bankAccountString)
    {
        char[] checkValues = (checkDigitsString.substring(0, 5) + bankAccountString).toCharArray();
        // Position 9 is forced to '0' before summing, so the check digit itself does not affect
        // the sum; both inputs together must be at least 10 chars and at most 19 to fit
        // CHECK_WEIGHTS.
        checkValues[9] = '0';

        // The sum starts with the account length rather than zero.
        int sum = bankAccountString.length();
        for (int i=0; i<checkValues.length; i++)
        {
            sum += (Character.digit(checkValues[i], 10) * CHECK_WEIGHTS[i]) % 10;
        }
        // Multiplying by 7 modulo 10 maps the sum's last digit to the check digit, e.g. sum 23
        // gives (3*7)%10 = 1.
        return Character.forDigit(((sum % 10) * 7) % 10, 10);
    }

    private static final int[] CHECK_WEIGHTS = { 1, 3, 7, 1, 3, 3, 7, 1, 3, 7,
        1, 3, 7, 1, 3, 7, 1, 3, 7 };

    /**
     * Сalculates modulo value (mod11) from weight model.
     *
     * @param value         Value to calculate.
     * @param weights       Weight model.
     * @param correction    Additional value for each weight model item.
     * @return modulo value (mod11).
     */
    private static int weightedMod11(String value, int[] weights, int correction)
    {
        int check = 0;
        // Only as many digits as weights are counted, so at most 7.
        for (int i=0; i<weights.length && i<value.length(); i++)
        {
            check += Character.digit(value.charAt(i), 10) * (weights[i] + correction);
        }
        return check % 11;
    }

    private static final int[] WEIGHTS_DEFAULT = { 1, 2, 3, 4, 5, 6, 7 };
    private static final int[] WEIGHTS_ALTERNATE = { 7, 1, 2, 3, 4, 5, 6 };

    /**
     * Сalculates control digit from weight model.
     *
     * @param counter       Сounter number.
     * @return Character corresponding to control digit.
     */
    public static char computeControlDigit(String counter)
    {
        String value = counter.substring(0, 7);

        int[] weights;
        // The whole counter is parsed, so it must be all digits and fit in an int; only the first
        // 7 digits are weighted.
        int counterNumber = Integer.parseInt(counter);
        if (counterNumber >= 30000000 && counterNumber <= 60000000)
        {
            weights = WEIGHTS_ALTERNATE;
        }
        else
        {
            weights = WEIGHTS_DEFAULT;
        }

        int ctrl = weightedMod11(value, weights, 0);
        // A remainder of 10 is retried with each weight increased by 2; a second 10 becomes 0.
        if (ctrl == 10)
        {
            ctrl = weightedMod11(value, weights, 2);
            if (ctrl == 10) ctrl = 0;
        }

        return Character.forDigit(ctrl, 10);
    }

    private static final Map HTML_ESCAPES = new HashMap();
    static
    {
        HTML_ESCAPES.put((char)0x22, 0x22 /*" */);
        HTML_ESCAPES.put((char)0x26, 0x26 /* & */);
        HTML_ESCAPES.put((char)0x3C, 0x3C /* < */);
        HTML_ESCAPES.put((char)0x3E, 0x3E /* > */);
    }

    /**
     * Escapes string for HTML.
     *
     * @param s String to escape.
     * @return Escaped string
     */
    public static String escapeHtml(String s)
    {
        // '&' is replaced first, on its own, so the ampersands of the entities added in the loop
        // are not escaped again.
        s = s.replace("&", "&#" + HTML_ESCAPES.get('&') + ";");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            // '&' is skipped in the loop because it was already turned into "&#38;".
            Integer escape = (ch != '&') ? (Integer) HTML_ESCAPES.get(ch) : null;
            if (escape != null)
            {
                sb.append("&#" + escape + ";");
            }
            else
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }


    private static final java.util.regex.Pattern ENTITY_PATTERN = java.util.regex.Pattern.compile("&#(\\d+);");

    /**
     * Разэскейпливает строку, то есть заменяет escape-последовательности вида &#nn; на соответствующие им символы.
     * Обратное преобразование
     *
     * @param string Строка, содержащая escape-последовательности
     * @return Строка, где все последовательности заменены на соответствующие символы, кроме символов в диапазоне 0x20-0x7F,
     * которые остаются в виде escape-последовательности
     */
    public static String unescapeNumericEntities(String string)
    {
        StringBuilder sb = new StringBuilder(string.length());
        java.util.regex.Matcher m = ENTITY_PATTERN.matcher(string);
        int start = 0;
        while (m.find())
        {
            String prefix = string.substring(start, m.start());
            start = m.end();
            String group = m.group(1);
            Integer entityNumber = Integer.valueOf(group);
            // The number is cast to char, so values above 0xFFFF wrap; values too large for int
            // throw NumberFormatException.
            char ch = (char)entityNumber.intValue();
            sb.append(prefix);
            // The range 0x20-0x7F matches the one escapeNonPrintable leaves raw, so round-tripping
            // leaves those entities in place.
            if (ch >= 0x20 && ch <= 0x7F) // printable ASCII characters stay escaped
            {
                sb.append(m.group());
            }
            else
            {
                sb.append(ch);
            }
        }
        sb.append(string.substring(start));
        return sb.toString();
    }

    // Символы, которые escapeNonPrintable оставляет без экранирования
    private static final String HTML_SPECIAL_CHARS = "<>&\"\n\t\r";

    /**
     * Экранирует все не-ascii-символы в строке
     *
     * @param originalStr Исходная строка
     * @return Полученная строка, где не-ascii-символы заэскейплены в цифровом виде (например &#8901; )
     */
    public static String escapeNonPrintable(String originalStr)
    {
        StringBuilder sb = new StringBuilder(originalStr.length());
        for (int i = 0; i < originalStr.length(); i++)
        {
            char c = originalStr.charAt(i);
            // Tab, newline and carriage return stay raw together with the 0x20-0x7F range; the
            // other listed characters already fall in that range.
            if ((c >= 0x20 && c <= 0x7F) || HTML_SPECIAL_CHARS.indexOf(c) != -1)
            {
                sb.append(c);
            }
            else
            {
                sb.append("&#").append(String.valueOf((int)c)).append(';');
            }
        }
        return sb.toString();
    }


    /**
     * Compares two versions provided as a string (version components separated by dots).
     *
     * @param v1 First version string.
     * @param v2 Second version string.
     * @return Negative value if first version is earlier than second, positive value
     * if first version is later than second and zero if compared versions are equal.
     */
    public static int compareVersions(String v1, String v2)
    {
        String[] fields1 = v1.split("\\.");
        String[] fields2 = v2.split("\\.");
        int maxLength = Math.max(fields1.length, fields2.length);
        for (int i = 0; i < maxLength; i++)
        {
            // Missing fields count as 0, so "1.2" equals "1.2.0"; a non-numeric field throws
            // NumberFormatException.
            int n1 = i < fields1.length ? Integer.parseInt(fields1[i]) : 0;
            int n2 = i < fields2.length ? Integer.parseInt(fields2[i]) : 0;
            if (n1 != n2) return n1 - n2;
        }
        return 0;
    }


}
