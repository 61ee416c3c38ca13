/*
 * Static helpers for banking code: hex text to and from byte and int arrays, IPv4 addresses to and
 * from int, Cp1251 checks and conversion, XML entity escaping, Ukrainian IBAN, account-key and
 * OKPO check digits, version comparison and hex dumps. Two static blocks fill the entity map and
 * the 256-entry hex table once at class load, and no method changes shared state after that.
 * Several methods build on each other: toHex reads hexTable, fromHex and hexToInts share
 * hexDigitValue, and validateIban runs isValidIbanChecksum, ibanMod97 and computeControlDigit in a
 * fixed order, returning the first error code found.
 */
package com.melrinia.support;

import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.HexDump;

/**
 * Вспомогательные функции: шестнадцатеричные преобразования, работа с IP-адресами и кодировкой Cp1251,
 * экранирование XML, проверка IBAN и контрольных цифр.
 */

public final class BankUtils {
    /* Числовая XML-сущность вида &#NNN; */
    private static final Pattern numericEntityPattern = Pattern.compile("&#(\\d+);");

    /* Строка только из цифр */
    private static final Pattern digitsPattern = Pattern.compile("\\d*");

    /* Символы, которые не заменяются числовыми сущностями */
    private static final String xmlSpecialChars = "<>&\"\n\t\r";

    /* Недопустимые контрольные цифры IBAN */
    private static final Collection reservedBankCodes = Arrays.asList(new String[]{ "00", "01", "99" });

    /* Числовые коды экранируемых XML-символов */
    private static final Map entityCodes = new HashMap();

    /* Таблица двузначных шестнадцатеричных представлений байтов */
    private static final String[] hexTable;

    /* Весовые коэффициенты для контрольного разряда счёта */
    private static final int[] checksumWeights = {1, 3, 7, 1, 3, 3, 7, 1, 3, 7, 1, 3, 7, 1, 3, 7, 1, 3, 7, 1, 3,
            7, 1, 3};

    /**
     * Weights 1 to 7 for the seven leading OKPO digits, used when the whole code is outside
     * 30000000..60000000.
     */
    private static final int[] okpoWeights = {1, 2, 3, 4, 5, 6, 7};

    /**
     * The same weights rotated by one place, used when the whole code lies in 30000000..60000000
     * inclusive.
     */
    private static final int[] okpoAltWeights = {7, 1, 2, 3, 4, 5, 6};

    /**
     * The private constructor means instances can only be created from inside this class, so all
     * use is through the static methods.
     */
    private BankUtils() {
    }
	
	/* Заполнить карту кодами экранируемых символов */
	static {
		// Keys are boxed Character values, so lookups must pass Character.valueOf(c); the values
		// are the decimal codes written into &#N; entities.
		entityCodes.put('"', 34);
		entityCodes.put('&', 38);
		entityCodes.put('<', 60);
		entityCodes.put('>', 62);
	}
	
	/* Заполнить таблицу значений в шестнадцатиричном формате */
	static {
		// One entry per possible byte value, indexed by the signed byte plus 128.
		hexTable = new String[256];
		
		// Looping over the signed range lets a byte b be looked up directly as hexTable[b + 128];
		// for example b = -1 gives index 127, and -1 & 0xFF is 255, which is "ff".
		for (int i = -128; i <= 127; i++) {
			String s = Integer.toHexString(i & 0xFF);
			
			// toHexString drops leading zeros, so 0x0A would come out as "a"; the padding keeps
			// every entry exactly two digits.
			if (s.length() == 1) {
				s = "0" + s.charAt(0);
			}
			
			hexTable[i + 128] = s;
		}
	}

    /* Сравнивает участки двух массивов байтов; при выходе за границы возвращает false */
    public static boolean regionMatches(byte[] buf, int offs1, byte[] buf2, int offs2, int len) {
        // Any failure, including an index past either array or a null array, is caught and
        // reported as a mismatch instead of being thrown.
        try {
            for (int i = 0; i < len; i++) {
                if (buf[offs1 + i] != buf2[offs2 + i]) {
                    return false;
                }
            }
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /* Проверяет, что buf2 начинается с содержимого buf */
    public static boolean bytesEqual(byte[] buf, byte[] buf2) {
        // Only buf.length bytes are compared, so this is a prefix test: an empty buf always
        // matches, and a buf2 shorter than buf fails through the caught index error.
        return regionMatches(buf, 0, buf2, 0, buf.length);
    }

    /* Кодирует массив байтов через CompressingOutputStream */
    public static byte[] encodeBytes(byte[] buf) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);

        CompressingOutputStream cos = null;
        int ch;

        try {
            // Bytes are copied one at a time from the source into the encoding stream, which
            // writes its output into baos.
            cos = new CompressingOutputStream(baos);
            while ((ch = bais.read()) != -1)
            {
                cos.write(ch);
            }
        } finally {
            // The stream is closed before baos is read, so any output it produces when it is
            // closed is part of the returned array.
            if (cos != null) cos.close();
        }

        return baos.toByteArray();
    }

    /* Декодирует массив байтов через CodecInputStream */
    public static byte[] decodeBytes(byte[] buf) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
        ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);

        CodecInputStream cis = null;
        int ch;

        try {
            // The decoding stream reads from the input bytes, and every byte it yields is
            // collected in baos until it reports end of stream.
            cis = new CodecInputStream(bais);
            while ((ch = cis.read()) != -1)
            {
                baos.write(ch);
            }
        } finally {
            if (cis != null) cis.close();
        }

        return baos.toByteArray();
    }

    /**
     * Метод преобразует массив байтов в строку, состоящую из пар 16-теричных цифр.
     * Каждая пара соответствует значению одного байта; цифры в верхнем регистре.
     */
    public static String toHex(byte[] buf) {
        if (buf == null) {
            return null;
        }
        return toHex(buf, 0, buf.length);
    }

    /**
     * Метод преобразует сегмент массива байтов в строку, состоящую из пар 16-теричных цифр.
     * Каждая пара соответствует значению одного байта; цифры в верхнем регистре.
     */
    public static String toHex(byte[] buf, int offset, int length) {
        if (buf == null) {
            return null;
        }
        // The builder is sized for two characters per byte.
        StringBuilder sb = new StringBuilder(length << 1);
        // n is the exclusive end; offset and length are not range-checked here, so a range outside
        // buf throws ArrayIndexOutOfBoundsException.
        int n = offset + length;

        for (int i = offset; i < n; i++) {
            // Adding 128 turns the signed byte into a table index; the table holds lower-case
            // digits, which are upper-cased once at the end.
            sb.append(hexTable[buf[i] + 128]);
        }

        return sb.toString().toUpperCase();
    }
	
	/* Преобразование шестнадцатиричной строки в массив байтов */
	public static byte[] fromHex(String hex) {		
		// Null and empty input both give null, not an empty array.
		if (hex == null || hex.length() == 0) {
			return null;
		} else {
            if (hex.length() % 2 != 0) {
                // An odd-length string gets a leading zero, so "ABC" is read as "0ABC" and yields
                // the bytes 0x0A and 0xBC.
                hex = "0" + hex;
            }
		}
		
		// Upper-casing first means lower-case digits are accepted, because hexDigitValue only
		// recognises 0-9 and A-F.
		byte[] bf = hex.toUpperCase().getBytes();
		
		for (int i = 0; i < bf.length; i++) {
			// Each character code is replaced in place by its digit value 0..15; any other
			// character throws IllegalArgumentException.
			bf[i] = hexDigitValue(bf[i]);
		}
		
		byte[] result = new byte[bf.length / 2];
		
		for (int i = 0; i < bf.length / 2; i++) {
			// Each pair becomes one byte, high nibble first: digits 0xB and 0xC give 0xBC, which
			// is stored as the signed byte -68.
			result[i] = (byte)((bf[i * 2] << 4) | (bf[i * 2 + 1]));
		}
		
		return result;
	}

    /* Метод преобразует массив целых чисел в строку из 16-теричных цифр. Каждое целое значение
     * представлено 8 шестнадцатиричными цифрами. */
	public static String intsToHex(int[] is) {
        // Удостовериться, что этот ввод не был задан null
		if (is == null) {
			return null;
		}

		// Capacity is eight characters per int.
		StringBuffer result = new StringBuffer(is.length << 3);
		String hexString;
		
		// Дополнить каждое значение ведущими нулями до 8 цифр
		for (int i = 0; i < is.length; i++) {
			// toHexString treats the int as unsigned, so -1 gives "ffffffff" and 255 gives "ff",
			// which the loop below pads to "000000ff".
			hexString = Integer.toHexString(is[i]);
			
			for (int j = 8 - hexString.length(); j > 0; j--) {
				result.append('0');
			}
			
			result.append(hexString);
		}
		
		return result.toString().toUpperCase();
		
	}

    /* Метод преобразует строку, состоящую из 16-тиричных цифр, в массив int. Каждое целое значение представлено
     * 8-ю 16-тиричными цифрами и лежит в диапазоне от 0 до 0xFFFFFFFF */
    public static int[] hexToInts(String hex) {
        // Удостовериться, что этот ввод не был задан null
        if (hex == null || hex.length() == 0) {
            return null;
        }

        // Дополнить строку ведущими нулями до длины, кратной 8
        while ((hex.length() & 7) != 0) {
            // Padding on the left keeps the value unchanged: "1F" becomes "0000001F" and yields
            // the single int 31.
            hex = "0" + hex;
        }
        byte[] bf = hex.toUpperCase().getBytes();

        for (int i = 0; i < bf.length; i++) {
            bf[i] = hexDigitValue(bf[i]);
        }

        // Each group of eight digits fills one int exactly.
        int[] result = new int[bf.length >>> 3];

        // Собрать каждые 8 цифр в одно значение int
        for (int i = 0, offset = 0; i < result.length; i++) {
            for (int j = 0; j < 8; j++) {
                // Each digit shifts the value left one nibble before being ORed in, so "FFFFFFFF"
                // gives all bits set, which is -1 as a Java int.
                result[i] <<= 4;
                result[i] |= (0xF & bf[offset++]);
            }
        }

        return result;
    }
	
	/* Значение шестнадцатиричной цифры (символ в верхнем регистре) */
	private static byte hexDigitValue(byte ch) {
		// 48..57 are the ASCII codes of '0'..'9' and 65..70 those of 'A'..'F'; lower-case letters
		// are not accepted here, so callers upper-case first.
		if (ch >= 48 && ch <= 57) {
			return (byte)(ch - 48);
		} else if (ch >= 65 && ch <= 70) {
			return (byte)(ch - 65 + 10);
		}
		
		throw new IllegalArgumentException("Invalid character " + (char)ch);
	}

    /* Преобразует массив char в байты, старший байт каждого символа первым */
    public static byte[] charsToBytes(char[] chars) {
        // Two bytes per char; a null array throws NullPointerException here.
        byte[] bb = new byte[chars.length << 1];

        for (int i = 0; i < chars.length; i++) {
            // The high byte goes first, so the char 'A' (0x0041) becomes the bytes 0x00 and 0x41.
            bb[i << 1] = (byte)((chars[i] & 0xFF00) >>> 8);
            bb[(i << 1) + 1] = (byte)(chars[i] & 0xFF);
        }

        return bb;
    }

    /* Сортирует список строк по возрастанию */
    public static void sortStrings(List list) {
        // The list is sorted in place by swapping; every element must be a non-null String or the
        // cast or compareTo throws. The nested scan does n*(n-1)/2 comparisons.
        int listSize = list.size();

        for (int i = 0; i < listSize - 1; i++) {
            for (int j = i; j < listSize; j++) {
                // After the inner loop for position i, that position holds the smallest string of
                // the remaining tail, in String.compareTo order, so upper-case letters sort before
                // lower-case ones.
                if (((String)list.get(i)).compareTo((String)list.get(j)) > 0) {
                    String tmpStr = (String)list.get(i);
                    list.set(i, list.get(j));
                    list.set(j, tmpStr);
                }
            }
        }
    }

    /* Проверка совпадения объекта */
    public static boolean equalsNullSafe(Object o1, Object o2) {
        // True for the same reference, including two nulls, or when either object's equals accepts
        // the other, so the result does not depend on argument order.
        return o1 == o2 || ((o1 != null) && o1.equals(o2)) || ((o2 != null) && o2.equals(o1));
    }

    /* Конвертация цифрового представления IP-адреса в строку */
    public static String intToIpString(int ip) {
        StringBuffer ipBuffer = new StringBuffer();
        ipBuffer.append((ip >> 24) & 0xFF).append('.');
        ipBuffer.append((ip >> 16) & 0xFF).append('.');
        ipBuffer.append((ip >> 8) & 0xFF).append('.');
        ipBuffer.append(ip & 0xFF);
        return new String(ipBuffer);
    }

    /* Функция проверяет правильность IP-адреса и конвертирует строковое представление IP-адреса в число */
    public static int ipStringToInt(String ip) {
        /* При недопустимом символе или октете больше 255 возвращается 0 */
        char[] chars = ip.toCharArray();
        byte[] octets = {0, 0, 0, 0};
        int octetNo = 0;

        for (int i = 0; i < chars.length; i++) {
            // For characters below '0' the subtraction goes negative and for characters far above
            // '9' the byte cast wraps, but such values fail the 0..9 check below in either case.
            byte digit = (byte)(chars[i] - '0');

            switch (chars[i]) {
                case '.':
                    // More than three dots returns 0; empty octets such as "1..2" stay 0.
                    if (++octetNo > 3) return 0;
                    break;

                default:
                    if (digit >= 0 && digit <= 9) {
                        // The current octet is read as unsigned so values 128..255 stored in the
                        // signed byte compare correctly; "256" fails here because 25 * 10 + 6
                        // exceeds 255.
                        if ((octets[octetNo] & 0xFF) * 10 + digit <= 255) {
                            octets[octetNo] *= 10;
                            octets[octetNo] += digit;
                        } else {
                            return 0;
                        }
                    } else {
                        return 0;
                    }
            }
        }

        return (octets[0] << 24 | (octets[1] & 0xFF) << 16 | (octets[2] & 0xFF) << 8 | (octets[3] & 0xFF));
    }

    /* Функция проверяет, что строка корректно кодируется в Cp1251. Возвращает первый недопустимый символ
     * в виде строки или null, если все символы допустимы. Примечание: если кодирование завершается неудачно,
     * подставляются вопросительные знаки, по ним также проводится анализ*/
    public static String findInvalidCp1251Char(String s) {
        if (s == null) {
            return null;
        }

        try {
            // Cp1251 encodes each char to one byte and writes '?' for any char it cannot map, so
            // byte i corresponds to character i of s.
            byte[] bs = s.getBytes("Cp1251");
            String invalidChar = null;

            for (int i = 0; i < bs.length && invalidChar == null; i++) {
                int code = bs[i] & 255;

                // A byte is accepted if it is printable ASCII or one of the listed upper-half
                // codes, which include 0xC0..0xFF and a few single positions; control codes and
                // the rest of 0x80..0xBF are rejected.
                if (!(code >= 0x20 && code <= 0x7e
                        || code == 0x97
                        || code == 0xa5
                        || code == 0xa8
                        || code == 0xaa
                        || code == 0xaf
                        || code >= 0xb2 && code <= 0xb4
                        || code >= 0xb8 && code <= 0xba
                        || code >= 0xbf && code <= 0xff)) {
                    char errorc = s.charAt(i);
                    invalidChar = new String(new char[]{errorc});
                }

                // Code 63 is '?', which passes the range test above, so a '?' byte whose source
                // char was not a real question mark marks a char Cp1251 could not encode.
                if (code == 63 && s.charAt(i) != '?') {// substituted chars
                    char errorc = s.charAt(i);
                    invalidChar = new String(new char[]{errorc});
                }
            }

            return invalidChar;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform is not required to provide Cp1251, so a missing charset is
            // reported as an unchecked exception instead of a checked one.
            throw new RuntimeException("Encoding 'Cp1251' not supported");
        }
    }
	
	/* Читает строку до CR LF; одиночные LF пропускаются. Возвращает "" для пустой строки и null в конце потока */
	public static String readLine(BufferedReader reader) throws IOException {
        StringBuffer sb = null;
		// Characters are read one at a time; c always holds the next unread character, or -1 at
		// end of stream.
		int c = reader.read();
        String s = null;
            
		while (c > -1) {
			if (c == 13) {
				// Only CR immediately followed by LF ends the line. CR followed by another CR
				// loops back to test the second CR again, and a CR followed by anything else is
				// dropped while the next character is handled normally.
				if ((c = reader.read()) == 10) break;
				if (c == 13) continue;
			}
			
			// A bare LF does not end the line; it is skipped, so "a\nb\r\n" reads as "ab".
			if (c == 10) {
				c = reader.read();
				continue;
			} else if (c > -1) {
				if (sb == null) {
					sb = new StringBuffer(80);
				}
				sb.append((char)c);
				c = reader.read();
			}
		}

        // An empty line gives "", end of stream gives null.
        if (sb != null && sb.length() > 0) {
            s = sb.toString();
        } else if (c > -1) {
            s = "";
        }

        return s;
    }

    /**
     * Reads the whole file into memory and returns it as upper-case hex, two digits per byte. A
     * null or missing file, or a read error, gives null; the stream is closed in every case.
     */
    public static String readFileAsHex(File f) {
        if (f != null && f.exists()) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream fis = null;
            byte[] buff = new byte[1024];

            try {
                fis = new FileInputStream(f);
                int cnt;

                // A read may return fewer than 1024 bytes, so only cnt bytes of each block are
                // kept.
                while ((cnt = fis.read(buff, 0, 1024)) != -1) {
                    baos.write(buff, 0, cnt);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return BankUtils.toHex(baos.toByteArray());
        }

        return null;
    }

    /**
     * Encodes the string with the platform default charset and decodes those bytes as Cp1251, so
     * the result depends on the default charset of the running JVM; null gives null.
     */
    public static String toCp1251(String s) {
        try {
            if (s == null) {
                return null;
            }

            return new String(s.getBytes(), "Cp1251");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Children are deleted depth first because File.delete only removes an empty directory. The
     * first file or directory that cannot be deleted throws a RuntimeException, leaving the
     * entries not yet visited in place.
     */
    public static void deleteRecursively(File f) {

        if (f.exists()) {
            File[] files = f.listFiles();

            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteRecursively(files[i]);
                } else {
                    if (!files[i].delete()) {
                        throw new RuntimeException("File \"" +  files[i].getName() + "\" isn't deleted");
                    }
                }
            }

            if (!f.delete()) {
                throw new RuntimeException("Directory \"" +  f.getName() + "\" isn't deleted");
            }
        }
    }

    /**
     * The resource is looked up relative to cls's package unless the name starts with '/', read as
     * Cp1251 and parsed by XmlElement.load; the reader is closed even when parsing fails.
     */
    public static XmlElement loadProperties(String file, Class cls) throws IOException {
        InputStreamReader r =
                new InputStreamReader(new BufferedInputStream(cls.getResourceAsStream(file)), "Cp1251");

        try {
            XmlElement xml = new XmlElement();
            xml.load(r);
            return xml;
        } finally {
            r.close();
        }
    }

    /**
     * Counts set bits by summing in parallel: 2-bit fields, then 4-bit fields, then bytes, then
     * the byte sums are folded together. For example 0xFF gives 8; the final mask keeps 6 bits,
     * enough for the maximum of 32.
     */
    public static int bitCount(int x) {
        x = x - ((x >>> 1) & 0x55555555);
        x = (x & 0x33333333) + ((x >>> 2) & 0x33333333);
        x = (x + (x >>> 4)) & 0x0F0F0F0F;
        x = x + (x >>> 8);
        x = x + (x >>> 16);
        return x & 0x0000003F;
    }

    /* Вычисление контрольной  цифры */
    public static char computeControlDigit(String mfo, String acc) {
        // The first five MFO digits are joined with the account; the account may be at most 19
        // characters, since the weight table has 24 entries.
        char[] buf = (mfo.substring(0, 5) + acc).toCharArray();

        int sum;
        // Index 9 is the account's fifth character, the position of the control digit itself, so
        // it is zeroed and does not count toward its own sum.
        buf[9] = '0';
        // The account length is added to the sum before the weighted digits.
        sum = acc.length();
        for (int i = 0; i < buf.length; i++) {
            // Precedence makes each term (weight * digit) % 10.
            sum += checksumWeights[i] * Character.digit(buf[i], 10) % 10;
        }

        // Example: MFO digits 30033 and account 26006 give weighted terms totalling 23, plus
        // length 5 is 28; 8 * 7 = 56, so the control digit is '6' and the account passes.
        return Character.forDigit((sum % 10) * 7 % 10, 10);
    }

    /* Расчёт mod-97 checksum */
    public static int ibanMod97(String iban) {
        // Spaces and any other non-alphanumeric characters are removed before the calculation.
        iban = iban.toUpperCase().replaceAll("[^A-Z0-9]", "");
        StringBuilder sb1 = new StringBuilder("");
        // The country code and check digits are moved to the end, as mod-97 IBAN checking
        // requires.
        sb1.append(iban.substring(4)).append(iban.substring(0, 4));
        StringBuilder sb2 = new StringBuilder("");
        int len = sb1.length();

        for (int i = 0; i < len; i++) {
            char c = sb1.charAt(i);
            int codePoint = sb1.codePointAt(i);

            if (codePoint <= 90 && codePoint >= 65) {
                // Letters become two-digit numbers, A = 10 up to Z = 35, so "UA" becomes "3010".
                sb2.append(String.valueOf(codePoint - 65 + 10));
            } else if (codePoint <= 122 && codePoint >= 97) {
                sb2.append(String.valueOf(codePoint - 97 + 10));
            } else {
                sb2.append(c);
            }
        }

        // The digit string can be far longer than a long can hold, so BigInteger takes the
        // remainder.
        BigInteger bi = new BigInteger(sb2.toString());
        bi = bi.remainder(new BigInteger("97"));
        return bi.intValue();
    }

    /* Проверка украинского IBAN; возвращает код ошибки или null, если номер корректен */
    public static String validateIban(String iban, Collection registeredMfos) {
        // The checks run in order and the first failure's code is returned. A Ukrainian IBAN is 29
        // characters: "UA", two check digits, a six-digit MFO and a 19-character account field.
        if (iban.length() != 29) {
            return "wrong_iban_length";
        } else if (!iban.startsWith("UA")) {
            return "wrong_iban_country";
        } else if (!isValidIbanChecksum(iban)) {
            return "wrong_iban_checksum";
        } else {
            String mfo = extractMfo(iban);
            String acc = extractAccount(iban);

            // The length check must come before checkAccountKey, which reads the account's fifth
            // character.
            if (acc.length() < 5) {
                return "wrong_iban_acc_length";
            } else if (!digitsPattern.matcher(acc).matches()) {
                return "wrong_iban_acc_format";
            } else if (!checkAccountKey(acc, mfo)) {
                return "mfo_acc_keying_err";
            } else if (registeredMfos != null && !registeredMfos.contains(mfo)) {
                return "iban_mfo_not_registered";
            }
        }

        return null;
    }

    private static boolean checkAccountKey(String acc, String mfo) {
        char controlDigit = computeControlDigit(mfo, acc);
        // The fifth account character must equal the computed control digit.
        return acc.charAt(4) == controlDigit;
    }

    private static String extractMfo(String iban) {
        // Characters 4..9 of the IBAN hold the bank's MFO code.
        return iban.substring(4, 10);
    }

    private static String extractAccount(String iban) {
        // Leading zeros are stripped, so a field of 14 zeros followed by 26006 becomes "26006".
        return iban.substring(10, 29).replaceFirst("0*", "");
    }

    public static boolean isValidIbanChecksum(String iban) {
        // Characters 2..3 are the check digits; "00", "01" and "99" are rejected before the mod-97
        // test.
        String bankCode = iban.substring(2, 4);

        if (reservedBankCodes.contains(bankCode)) {
            return false;
        }

        // A correct IBAN leaves a remainder of exactly 1.
        if (ibanMod97(iban) != 1) {
            return false;
        }

        return true;
    }

    public static int ibanCheckDigits(String iban) {
        // When the check-digit positions hold "00", this gives the check digits to insert, 2..98.
        return 98 - ibanMod97(iban);
    }

    /* Контрольная цифра по первым семи цифрам кода; веса выбираются по значению всего кода */
    public static char okpoCheckDigit(String okpo) {
        String base = okpo.substring(0, 7);
        // The whole code is parsed to choose the weight set, so a non-numeric or out-of-range
        // string throws NumberFormatException.
        int value = Integer.parseInt(okpo);
        int[] weights = (value >= 30000000 && value <= 60000000) ? okpoAltWeights : okpoWeights;
        // Example: "12345678" is below 30000000 and uses weights 1..7; 1*1 + 2*2 + ... + 7*7 = 140
        // and 140 % 11 = 8, so the check digit is '8'.
        int checkSum = weightedOkpoSum(base, weights, 0);

        if (checkSum == 10) {
            // A remainder of 10 cannot be a single digit, so the sum is repeated with every weight
            // raised by 2, and 0 is used if that also gives 10.
            checkSum = weightedOkpoSum(base, weights, 2);

            if (checkSum == 10) {
                checkSum = 0;
            }
        }

        return Character.forDigit(checkSum, 10);
    }

    private static int weightedOkpoSum(String s, int[] weights, int offset) {
        int result = 0;
        // Only as many digits are weighted as there are both weights and characters.
        int n = Math.min(weights.length, s.length());

        for (int i = 0; i < n; i++) {
            result += (weights[i] + offset) * Character.digit(s.charAt(i), 10);
        }

        return result % 11;
    }

    public static String escapeXml(String input) {
        // Ampersands are replaced first with &#38;, and the loop below skips '&' so the ampersands
        // it just produced are not escaped again. A null input throws NullPointerException.
        String output = input.replace("&", "&#" + entityCodes.get(Character.valueOf('&')) + ";");
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < output.length(); i++) {
            char c = output.charAt(i);
            Integer entityCode = c != '&' ? (Integer)entityCodes.get(Character.valueOf(c)) : null;

            if (entityCode != null) {
                // Example: "a<b&c" becomes "a&#60;b&#38;c".
                sb.append("&#" + entityCode.toString() + ";");
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    /* Заменяет числовые сущности символами, кроме символов из диапазона 0x20..0x7f */
    public static String unescapeNumericEntities(String input) {
        StringBuilder sb = new StringBuilder(input.length());
        int prevEnd = 0;

        // Text between matches is copied unchanged, and prevEnd tracks where the last match ended.
        for (Matcher m = numericEntityPattern.matcher(input); m.find(); ) {
            String p = input.substring(prevEnd, m.start());
            prevEnd = m.end();
            char entityCode = (char)Integer.valueOf(m.group(1)).intValue();
            sb.append(p);

            // Entities for printable ASCII stay escaped so escaped markup such as &#60; is not
            // turned back into '<'. Codes above 65535 wrap when cast to char.
            if (entityCode < 0x20 || entityCode > 0x7f) {
                // Example: "&#10;" becomes a line feed while "&#60;" is copied as it stands.
                sb.append(entityCode);
            } else {
                sb.append(m.group());
            }
        }

        // Text after the last entity is appended, and input with no entities is returned
        // unchanged.
        sb.append(input.substring(prevEnd));
        return sb.toString();
    }

    public static String escapeNonPrintable(String s) {
        StringBuilder sb = new StringBuilder(s.length());

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            // Characters outside 0x20..0x7F become decimal entities unless listed in
            // xmlSpecialChars; of that list only line feed, tab and carriage return fall outside
            // the range, so those three pass through. For example 'é' becomes "&#233;".
            if ((ch < 0x20 || ch > 0x7f) && xmlSpecialChars.indexOf(ch) == -1) {
                sb.append("&#").append(String.valueOf((int)ch)).append(';');
            } else {
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    /* Сравнение версий: отрицательное значение, если aVersion ниже bVersion, 0, если равны,
                         положительное, если aVersion выше bVersion
     */
    public static int compareVersions(String aVersion, String bVersion) {
        // Parts are compared as integers, so "1.10" is higher than "1.9", and a missing part
        // counts as 0, so "1.2" equals "1.2.0". A non-numeric part throws NumberFormatException.
        String[] a = aVersion.split("\\.");
        String[] b = bVersion.split("\\.");

        int len = Math.max(a.length, b.length);

        for (int i = 0; i < len; i++) {
            int aInt = i < a.length ? Integer.parseInt(a[i]) : 0;
            int bInt = i < b.length ? Integer.parseInt(b[i]) : 0;

            if (aInt != bInt) {
                // Only the first differing part decides the result, and the returned value is the
                // difference between the two parts.
                return aInt - bInt;
            }
        }

        return 0;
    }

    public static String hexDumpRange(byte[] bytes, int offset, int length) {
        byte[] shortTbufp = new byte[length];
        // Copies length bytes from offset; a range outside the array throws
        // IndexOutOfBoundsException.
        System.arraycopy(bytes, offset, shortTbufp, 0, length);
        return hexDump(shortTbufp);
    }

    public static String hexDump(byte[] bytes) {
        // An empty array returns "" without calling HexDump.
        if (bytes.length == 0) {
            return "";
        }

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            try {
                // HexDump writes lines of offset, hex bytes and characters, starting the printed
                // offset at 0.
                HexDump.dump(bytes, 0, baos, 0);
                return baos.toString("UTF-8");
            } finally {
                baos.close();
            }
        } catch (IOException e) {
            // Write failures are printed and reported as null.
            e.printStackTrace();
            return null;
        }
    }

    public static String hexDumpBuffer(ByteBuffer buffer, int start, int end) {
        if (buffer.hasArray()) {
            // The third argument is used as a byte count in both branches. When the buffer has a
            // backing array, arrayOffset is added so start is relative to the buffer's own
            // content.
            return hexDumpRange(buffer.array(), buffer.arrayOffset() + start, end);
        } else {
            byte[] extract = new byte[end];
            int index = start;

            for (int i = 0; i < end; i++, index++) {
                // Absolute get does not move the buffer's position, so the buffer's state is
                // unchanged after the dump.
                byte b = buffer.get(index);
                extract[i] = b;
            }

            return hexDump(extract);
        }
    }
}
