/*
 * Stateless static helpers: byte array comparison, wiping and copying, hex and byte conversions,
 * little-endian int packing, Cp1251 checks that report the first character a text may not contain,
 * CRLF line reading, XML param elements and literal string replacement. Each method works only on
 * its arguments, and the private constructor keeps the class from being instantiated.
 */
package com.melrinia.security.util;

import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * <p/>
 * Класс с набором вспомогательных методов общего назначения
 * </p>
 */
public class Utils {


    private Utils() {
    }

    public static boolean equalsBlock(byte[] b1, int offs1, byte[] b2, int offs2, int len) {
        // Any exception, such as an index past an array end or a null array, yields false; len 0
        // yields true.
        try {
            for (int i = 0; i < len; i++) {
                if (b1[offs1 + i] != b2[offs2 + i])
                    return false;
            }
            return true;

        } catch (Throwable e) {
            return false;
        }
    }


    public static boolean equalsBlock(byte[] b1, byte[] b2) {
        // A null b1 throws here; a null b2 gives false, except when b1 is empty, where no byte is
        // read and the result is true.
        if (b2 != null && b1.length != b2.length) return false;
        return equalsBlock(b1, 0, b2, 0, b1.length);
    }

    public static void clear(byte[] b) {
        if (b == null)
            return;
        for (int i = 0; i < b.length; i++)
            b[i] = 0;
    }

    public static void clear(char[] b) {
        if (b == null)
            return;
        for (int i = 0; i < b.length; i++)
            b[i] = '\0';
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return null;

        // Two characters per byte: masking gives 0 to 255 and single digits get a leading zero, so
        // {0x0A, 0xFF} gives "0AFF".
        StringBuffer hex = new StringBuffer(bytes.length << 1);

        for (int i = 0; i < bytes.length; i++) {
            String byteHex = Integer.toHexString(0xFF & bytes[i]);

            if (byteHex.length() == 1)
                hex.append('0');

            hex.append(byteHex);
        }

        return hex.toString().toUpperCase();
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() == 0)
            return null;

        // Odd lengths get a leading zero, so "ABC" gives {0x0A, 0xBC}.
        if (hex.length() % 2 != 0)
            hex = "0" + hex;


        byte[] buffur = hex.toUpperCase().getBytes();


        for (int i = 0; i < buffur.length; i++) {
            // Each character is turned into its 0 to 15 value in place; any non-hex character
            // throws, with the index counted after padding.
            if (buffur[i] >= '0' && buffur[i] <= '9')
                buffur[i] -= '0';
            else if (buffur[i] >= 'A' && buffur[i] <= 'F')
                buffur[i] -= 'A' - 10;
            else
                throw new IllegalArgumentException("Invalid character " + (char) buffur[i] + " at " + i);

        }

        byte[] bytes = new byte[buffur.length / 2];

        for (int i = 0; i < buffur.length / 2; i++)
            bytes[i] = (byte) ((buffur[2 * i] << 4) | buffur[2 * i + 1]);

        return bytes;
    }

    public static byte[] charsToBytes(char[] chars) {
        // Two big-endian bytes per char, so 'A' gives 0x00 0x41.
        byte[] bytes = new byte[chars.length << 1];
        for (int i = 0; i < chars.length; i++) {
            bytes[i << 1] = (byte) ((chars[i] >>> 8) & 0xFF);
            bytes[(i << 1) + 1] = (byte) (chars[i] & 0xFF);
        }

        return bytes;
    }

    public static void bubbleSort(Vector v) {
        int sz = v.size();
        // Compares position i with every later one and swaps when the later string is smaller, so
        // each pass leaves the least remaining string at i; non-String elements throw
        // ClassCastException.
        for(int i = 0; i < sz - 1; i++)
            for(int j = i; j < sz; j++) {
                if(((String)v.elementAt(i)).compareTo((String)v.elementAt(j)) > 0) {
                    String t = (String)v.elementAt(i);
                    v.setElementAt(v.elementAt(j), i);
                    v.setElementAt(t, j);
                }
            }
    }

  public static boolean eq(Object s1, Object s2) {
    // Null-safe equality that accepts a match from either side's equals.
    return (s1 == s2) || ((s1 != null) && s1.equals(s2))
        || ((s2 != null) && s2.equals(s1));
  }

  public static final int parseIPString(String str) {

    char[] chars = str.toCharArray();
    byte[] addr = { (byte) 0, (byte) 0, (byte) 0, (byte) 0 };

    int cnt = 0;

    i_loop: for (int i = 0; i < chars.length; i++) {

      byte d = (byte) (chars[i] - '0');

      switch (chars[i]) {
      case '.':

        cnt++;
        continue i_loop;

      default:

        if (d < 0 || d > 9) {
          return 0;
        }
        if (((addr[cnt] & 0xFF) * 10 + d) > 255) {
          return 0;
        }
        addr[cnt] = (byte) (addr[cnt] * 10 + d);
      }
    }

    return ((int) addr[0]) << 24 | ((int) addr[1] & 0xFF) << 16
        | ((int) addr[2] & 0xFF) << 8 | (int) addr[3] & 0xFF;
  }

    public static String findUnsupportedChars(String s, boolean withRussianO) {
        String bad = null;
        try {
            byte[] bytes = s.getBytes("Cp1251");

            for (int i = 0; i < bytes.length && bad == null; i++) {
                int b = bytes[i] & 0xFF;

                if (withRussianO && (b == 0xA8 || b == 0xB8 || b == 0xB9))   //Кроме Ё, ё, "№"
                    continue;

                if ((b <= 0x1F) || (b >= 0x7F && b <= 0xBF))
                    bad = new String(new char[]{s.charAt(i)});

                // getBytes encodes characters that Cp1251 cannot map as 0x3F, so a 0x3F byte from
                // anything but a real '?' marks an unmappable character.
                if ((b == 0x3F) && (s.charAt(i) != '?'))
                    bad = new String(new char[]{s.charAt(i)});
            }

            return bad;

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Encoding 'Cp1251' not supported");
        }
    }

    public static String findUnsupportedChars(String s) {
        return findUnsupportedChars(s, false);
    }

  public static String findUAUnsupportedChars(String s) {
    String bad = null;
    try {
      byte[] bytes = s.getBytes("Cp1251");

      for (int i = 0; i < bytes.length
          && bad == null; i++) {
        int b = bytes[i] & 0xFF;

        // Allowed bytes are 0x20 to 0x7E, 0x97, 0xA5, 0xA8, 0xAA, 0xAF, 0xB2 to 0xB4, 0xB8 to 0xBA
        // and 0xBF to 0xFF; the first other byte is reported.
        if (((b < 0x20) || (b > 0x7E)) && (b != 0x97) && (b != 0xA5)
            && (b != 0xA8) && (b != 0xAA) && (b != 0xAF)
            && ((b < 0xB2) || (b > 0xB4)) && ((b < 0xB8) || (b > 0xBA))
            && ((b < 0xBF) || (b > 0xFF)))
          bad = new String(new char[] { s.charAt(i) });

        if ((b == 0x3F) && (s.charAt(i) != '?'))
          bad = new String(new char[] { s.charAt(i) });
      }

      return bad;
    } catch (UnsupportedEncodingException e) {
    }

    throw new RuntimeException("Encoding 'Cp1251' not supported");
  }

  public static String readWinLine(BufferedReader in) throws IOException {
    StringBuffer lineBuf = null;
    String line = null;

    // Only CR LF ends a line: a lone LF is skipped and a lone CR is dropped before the next
    // character, so "A\rB\r\n" gives "AB".
    int c = in.read();
    while (c >= 0) {
      if (c == 13) {
        c = in.read();
        if (c == 10) {
          break;
        }
        if (c == 13) {
          continue;
        }
      }
      if (c == 10) {
        c = in.read();
        continue;
      }
      if (c >= 0) {
        if (lineBuf == null) {
          lineBuf = new StringBuffer(80);
        }
        lineBuf.append((char) c);
        c = in.read();
      }
    }
    // An empty line and end of input both give null.
    if ((lineBuf != null) && (lineBuf.length() > 0)) {
      line = lineBuf.toString();
    }
    return line;
  }

  public static XmlElement createParam(String paramName, String paramValue) {
    XmlElement param = new XmlElement(true);

    param.setName("param");
    param.setAttribute("name", paramName);
    param.setAttribute("value", paramValue);
    return param;
  }

  public static Properties collectParams(XmlElement elem) {
    Properties params = new Properties();

    Enumeration en = elem.enumerateChildren();
    while (en.hasMoreElements()) {
      XmlElement param = (XmlElement) en.nextElement();

      if (!"param".equalsIgnoreCase(param.getName())) {
        continue;
      }
      // Only param children, matched in any letter case, are kept; a repeated name keeps its last
      // value.
      params.put(param.getStringAttribute("name"), param
          .getStringAttribute("value"));
    }

    return params;
  }

  public static String replaceAll(String fromStr, String rep, String toStr) {
    if ((fromStr == null) || (fromStr.length() == 0)) {
      return fromStr;
    }

    StringBuffer result = new StringBuffer("");

    // Matches literally, not as a regex, and recurses on the rest after each match, so "a-b-c"
    // with "-" to "+" gives "a+b+c".
    int p = fromStr.indexOf(rep);
    if (p >= 0) {
      result.append(fromStr.substring(0, p));
      result.append(toStr);
      result.append(replaceAll(fromStr.substring(p + rep.length()), rep,
          toStr));
    } else {
      result.append(fromStr);
    }

    return result.toString();
  }

  public static String messageFormat(String template, Vector args) {
    // The Vector elements fill MessageFormat's {0}, {1} and later placeholders in order.
    Object[] arr = new Object[args.size()];

    args.copyInto(arr);

    MessageFormat mf = new MessageFormat(template);
    return mf.format(arr);
  }

  public static int byte2int(byte[] buffuer, int offset) {
    // Little-endian: {0x78, 0x56, 0x34, 0x12} gives 0x12345678; the top byte needs no mask because
    // shifting by 24 drops its sign bits.
    int i = buffuer[offset++] & 0xFF;
    i |= (buffuer[offset++] & 0x00FF) << 8;
    i |= (buffuer[offset++] & 0x00FF) << 16;
    return i | buffuer[offset] << 24;
  }

  public static void int2byte(int src, byte[] dst, int offset) {
    dst[offset++] = (byte) (src);
    dst[offset++] = (byte) (src >> 8);
    dst[offset++] = (byte) (src >> 16);
    dst[offset] = (byte) (src >> 24);
  }

  public static void copy(byte[] src, int offs1, byte[] dst, int offs2,
      int len) {
    // Copies front to back, so within one array with offs2 greater than offs1, overlapping ranges
    // repeat leading bytes.
    for (int i = 0; i < len; i++)
      dst[offs2 + i] = src[offs1 + i];
  }

  public static void swapByteOrder(byte[] src, int offs1, byte[] dst,
      int offs2, int len, int blockSize) {

    // Reverses the bytes within each block: with blockSize 4, 01 02 03 04 05 06 07 08 becomes 04
    // 03 02 01 08 07 06 05; pairs are swapped through t, so src and dst may be the same array at
    // the same offset.
    int i1 = offs1;
    int i2 = offs1 + blockSize - 1;//Последний байт текущего блока в исходном массиве.
    int j1 = offs2;
    int j2 = offs2 + blockSize - 1;//Последний байт текущего блока в результирующем массиве.

    if (blockSize <= 1) {
        throw new IllegalArgumentException("block size: " + blockSize);
    }
    if (len % blockSize != 0) {
        throw new IllegalArgumentException("(Length % BlockSize) != 0");
    }

    //Количество байт, которое нужно пропустить в первом массиве, чтобы после
    // обработки блока перейти к началу след.блока в исходном массиве.
    int s1 = blockSize / 2 + blockSize % 2;//В зависимости от четности\нечетности блока
                                           //исключим или нет центральный
    //Количество байт, которое нужно пропустить во втором массиве, чтобы после
    // обработки блока перейти к началу след.блока в результирующем массиве.
    int s2 = s1;

    //Количество байт, которое нужно отобрать для каждого блока.
    int n = blockSize/2;//Половина блока.

    int endOffs1 = offs1 + len;

   while (i2 < endOffs1 ) {
     for (int i = 0; i < n; i++) {
        byte t = src[i1];
        dst[j1] = src[i2];
        dst[j2] = t;
        i1++; j1++;
        i2--; j2--;
      }
     // The inner loop advanced i1 and j1 by blockSize/2, and adding s1, half rounded up, reaches
     // the next block, e.g. 2 + 3 = 5 for blockSize 5.
     i1+=s1;
     j1+=s2;
     i2 = i1 + blockSize - 1;
     j2 = j1 + blockSize - 1;
    }
  }

  public static boolean equals(byte[] b1, int offs1, byte[] b2, int offs2,
      int len) {
    try {
      for (int i = 0; i < len; i++)
        if (b1[offs1 + i] != b2[offs2 + i])
          return false;
      return true;
    } catch (Throwable e) {
    }

    return false;
  }

  public static boolean equals(byte[] b1, byte[] b2) {
    // Compares only b1.length bytes with no length check, so a longer b2 with a matching prefix
    // gives true.
    return equals(b1, 0, b2, 0, b1.length);
  }


    public static byte[] alignArray(byte[] data, int align) {
        // Pads or trims like MathUtils.alignArray: left zeros when data is short, the last align
        // bytes when it is long.
        byte[] ext = new byte[align];
        System.arraycopy(data, (align - data.length < 0)? data.length - align : 0, ext,
                (align - data.length < 0)? 0 : (align - data.length), (align - data.length < 0)? align : data.length);
        return ext;
    }

}
