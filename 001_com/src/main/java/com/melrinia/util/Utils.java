package com.melrinia.util;

import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.sinker.transport.Crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Класс вспомогательных функций.
 */
public class Utils {

  private static final Map<String, String> EXTENDED_CHARS_REPLACEMENT_MAP = new HashMap<>();
  private static final Map<String, String> UNSUPPORTED_CHARS_REPLACEMENT_MAP = new HashMap<>();
  private static final Set<Integer> SWIFT_SYMBOLS_CODES = new HashSet<>();

  private Utils() {
    /* Пустой конструктор. */
  }

  static {
    EXTENDED_CHARS_REPLACEMENT_MAP.put("\u2116", "N");
    EXTENDED_CHARS_REPLACEMENT_MAP.put("\u0401", "\u0415");
    EXTENDED_CHARS_REPLACEMENT_MAP.put("\u0451", "\u0435");
    UNSUPPORTED_CHARS_REPLACEMENT_MAP.put("\u00ab", "\"");
    UNSUPPORTED_CHARS_REPLACEMENT_MAP.put("\u00bb", "\"");
    UNSUPPORTED_CHARS_REPLACEMENT_MAP.put("\u2014", "-");
    UNSUPPORTED_CHARS_REPLACEMENT_MAP.put("\u2013", "-");

  }

  /**
   * Проверка двух массивов из фиксируемых областей на предмет их совпадения.
   * @param block1  - 1-ый массив.
   * @param offset1 - смещение начала области проверки в 1-ом массиве.
   * @param block2  - 2-ой массив.
   * @param offset2 - смещение начала области проверки во 2-ом массиве.
   * @param length  - длина области проверки.
   * @return true - в случае совпадения, false в противном случае.
   */
  public static boolean equalsBlock (byte[] block1, int offset1, byte[] block2, int offset2, int length) {
    try {
      for (int i = 0; i < length; i++) {
        if (block1[offset1 + i] != block2[offset2 + i])
          return false;
      }
    }
    catch (Throwable ex) {
      return false;
    }

    return true;
  }

  /**
   * Проверка двух массивов на предмет их совпадения.
   * @param b1 - 1-ый массив.
   * @param b2 - 2-ой массив.
   * @return true - в случае совпадения, false в противном случае.
   */
  public static boolean equalsBlock (byte[] b1, byte[] b2) {
    if (b2 != null && b1.length != b2.length) return false;
    return equalsBlock(b1, 0, b2, 0, b1.length);
  }

  /**
   * Обнуление массива байт.
   * @param bytes  массив байт.
   */
  public static void clear(byte[] bytes){
    if (bytes == null) return;
    for (int i=0; i<bytes.length; i++){
      bytes[i] = 0;
    }
  }

  /**
   * Обнуление массива символьной информации.
   * @param chars массив символьной информации.
   */
  public static void clear(char[] chars){
    if (chars == null) return;
    for (int i=0; i<chars.length; i++){
      chars[i] = 0;
    }
  }

  /**
   * Конвертация бинарной последовательности в текстовое представление.
   * @param  bytes массив байт, подлежащий преобразованию к виду строки.
   * @return seq  - текстовое представление переданного массива байт.
   */
  public static String bytesToHex(byte[] bytes) {
    if (bytes == null) return null;

    StringBuffer seq = new StringBuffer(bytes.length << 1);

    for(int i=0; i<bytes.length; i++){
      int v = (int)bytes[i] & 0xFF;
      String s = Integer.toHexString(v);
      if (s.length() == 1)
        seq.append('0');
      seq.append(s);
    }

    return seq.toString().toUpperCase();
  }

  /**
   * Конвертация текстовой последовательности в бинарное представление.
   * @param seq - строка, выражающая бинарную последовательность.
   * @return  bytes - бинарное представление переданной строки.
   */
  public static byte[] hexToBytes(String seq){
    byte[] bytes = null;

    if (seq == null || seq.length() == 0)
      return null;

    String str;

    if (seq.length() % 2 != 0)
      str = "0" + seq;
    else str = seq;

    str = str.toUpperCase();
    bytes = str.getBytes();

    for (int i = 0; i < bytes.length; i++)
      if (bytes[i] >= 48 && bytes[i] <= 57)
        bytes[i] -= 48;
      else if (bytes[i] >= 65 && bytes[i] <= 70)
        bytes[i] -= 65 - 10;
      else throw new IllegalArgumentException("Invalid character " + (char)bytes[i] + " at " + i);

    byte[] decoded = new byte[bytes.length/2];

    for (int i=0; i<bytes.length/2 && 2*i+1 < bytes.length; i++){
      byte highNibble = bytes[2*i];
      byte lowNibble = bytes[2*i+1];
      int byteValue = (int)highNibble*16 + (int)lowNibble;
      decoded[i] = (byte)byteValue;
    }

    bytes = decoded;

    return bytes;
  }

  /**
   * Генерация бинарного представления символов переданного массива (по два байта на символ, старший байт первым).
   * @param chars - исходные символьные данные, подлежащие преобразованию.
   * @return utf - массив бинарных данных, представляющих переданные символы.
   */
  public static byte[] charsToBytes (char[] chars) {
    byte[] utf = new byte[chars.length<<1];
    for(int i=0; i<chars.length; i++){
      utf[i<<1] = (byte)((chars[i] & 0xFF00) >>> 8);
      utf[(i<<1)+1] = (byte)(chars[i] & 0xFF);
    }
    return utf;
  }

  /**
   * Пузырьковая сортировка вектора используя критерий сравнения его элементов.
   * @param v - вектор строк подлежаций сортировке.
   */
  public static void bubbleSort(Vector v){
    int n = v.size();
    for(int i=0; i<n-1; i++)
    for(int j=i; j<n; j++)
      if ( ((String)v.elementAt(i)).compareTo((String)v.elementAt(j)) > 0){
        String s = (String)v.elementAt(i);
        v.setElementAt(v.elementAt(j), i);
        v.setElementAt(s, j);
      }
  }

  /**
   * Проверка переданных объектов на предмет их эквивалентности.
   * @param s1 - 1-ый объект.
   * @param s2 - 2-ой объект.
   * @return true, если s1 и s2 эквивалентны друг другу, иначе false.
   */
  public static boolean eq(Object s1, Object s2){
    if (s1 == s2) return true;
    if (s1 != null && s1.equals(s2)) return true;
    if (s2 != null && s2.equals(s1)) return true;
    return false;
  }

  /**
   * Разбор строкового представления IP адреса и представление его в целочисленном виде.
   * @param  str - строка, подлежащая разбору.
   * @return addr - входная строка в целочисленном виде.
   */
  public static final int parseIPString(String str) {
    char[] chars = str.toCharArray();
    byte[] acc = new byte[] {0, 0, 0, 0};
    int pos = 0, accPos = 0;
    while (pos < chars.length) {
      byte b = (byte)(chars[pos]-'0');
      switch(chars[pos++]) {
        case '.': accPos++; break;
        default:
          if (b >= 0 && b <= 9)
            if ((acc[accPos] & 0xff)*10+b > 255)
              return 0;
            else acc[accPos] = (byte)(acc[accPos]*10 + b);
          else
            return 0;
      }
    }

    int addr = (acc[0] << 24) | ((acc[1] & 0xFF) << 16) | ((acc[2] & 0xFF) << 8) | (acc[3] & 0xFF);

    return addr;
  }

  /**
   * Поиск символов, не поддерживаемых кодировкой CP1251.
   * @param str - строка, символы которой подлежат проверке на соответствие кодировке CP1251.
   * @return result - строка, содержащая перечень символов, не поддерживаемых кодировкой CP1251.
   */
  public static String findCp1251UnsupportedChars(String str) {
      return findUnsupportedChars(str, true, true);
  }
  
  public static String findUnsupportedChars(String str, boolean isRur) {
      return findUnsupportedChars(str, isRur, false);
  }
  private static String findUnsupportedChars(String str, boolean isRur, boolean isOurCP) {
    String result = null;

    if (str == null)
      return null;

    try {

      byte[] bytes = str.getBytes("Cp1251");

      for (int i = 0; i < bytes.length; i++) {
        int curCar = 	bytes[i] & 0xFF;

        if ((isRur || isOurCP) && (curCar == 168 || curCar == 184 || curCar == 185)) //'Ё'(168) 'ё'(184) '№'(185)
          continue;

        boolean isCurUnsupported = (curCar >= 127 && curCar <= 191)
                                        || curCar < 32 || (curCar == 63 && str.charAt(i) != '?');
        if(isOurCP) {
            isCurUnsupported = (curCar == 63 && str.charAt(i) != '?');
        }
        if (isCurUnsupported) {
          if (result == null) {
            result = new StringBuilder().toString();
          }
          String ch = str.substring(i, i + 1);

          if (result.indexOf(ch) == -1) {
            result = result + ch + " ";
          }
        }
      }

      if (result == null) return null;
      return result.trim();
    }
    catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("Кодировка 'Cp1251' не поддерживается", ex);
    }
  }

  /**
   * Замена символов, не поддерживаемых кодировкой CP1251, на допустимые или на пробел.
   * @param str - исходная строка.
   * @param isRur - если false, символы 'Ё', 'ё' и '№' также заменяются.
   * @return строка с заменёнными символами.
   */
  public static String replaceUnsupportedChars(String str, boolean isRur) {
    if (str == null)
      return null;

    if (!isRur) {
      for (String ch : EXTENDED_CHARS_REPLACEMENT_MAP.keySet()) {
        str = str.replace(ch, EXTENDED_CHARS_REPLACEMENT_MAP.get(ch));
      }
    }
    for (String ch : UNSUPPORTED_CHARS_REPLACEMENT_MAP.keySet()) {
      str = str.replace(ch, UNSUPPORTED_CHARS_REPLACEMENT_MAP.get(ch));
    }
    return str.replaceAll("[^\\u000D\\u000A\\u0020-\\u007EА-Яа-яЁё№]+", " ");
  }

  /**
   * Замена символов, не представимых в заданной 8-битной кодировке, на указанный символ.
   * @param str - исходная строка.
   * @param charset - 8-битная кодировка.
   * @param replacement - заменяющий символ.
   * @return строка с заменёнными символами.
   */
  public static String replaceUnsupportedCharsFor8BitCharset(String str, Charset charset, char replacement) {
    if (str == null)
      return null;

    String notEightBitMessage = "Кодировка '" + charset.displayName() + "' не является 8-битной";

    byte[] bytes = str.getBytes(charset);
    if (str.length() != bytes.length)
      throw new IllegalArgumentException(notEightBitMessage);

    String replacementStr = String.valueOf(replacement);
    byte[] replacementBytes = replacementStr.getBytes(charset);
    if (replacementStr.length() != replacementBytes.length)
      throw new IllegalArgumentException(notEightBitMessage);

    // '?'(63) означает, что символ в кодировке не представим
    if ((replacementBytes[0] & 0xFF) == 63 && replacement != '?')
      throw new IllegalArgumentException("Заменяющий символ '" + replacement
              + "' не поддерживается кодировкой '" + charset.displayName() + "'");

    Set<Character> unsupported = new HashSet<>();
    for (int i = 0; i < bytes.length; i++) {
      int curCar = bytes[i] & 0xFF;
      char ch = str.charAt(i);
      if (curCar == 63 && ch != '?')
        unsupported.add(ch);
    }
    for (Character ch : unsupported) {
      str = str.replace(ch.charValue(), replacement);
    }
    return str;
  }

  private static final Random rand = new Random();
  private static final AtomicInteger counter = new AtomicInteger(0);     // счетчик для вычисления дополнительной части ID
  /**
   * Функция, предназначена для генерации ID сообщения, значение которого затем будет использовано в поле
   * SequenceID сообщения
   * @return сгенерированное значение ID сообщения
   */
  public static String generateSequenceId() {
      // Формируется SequenceID в шестнадцатеричном виде TTTTTTTTTTTCCCCRRRRRRRR, где:
      //
      // TTTTTTTTTTT -  результат выдачи миллисекунд от 1970г.
      // CCCC - (4 цифры)  - значение порядкового номера инкрементированного при каждом вызове генератора ID
      // RRRRRRRR   - (8 цифр)  - псевдо-случайное число
      return String.format("%x%04x%08x", System.currentTimeMillis(), counter.getAndIncrement() & 0xFFFF, rand.nextInt());
  }

  /**
   * Поиск первого символа, не поддерживаемого кодировкой CP1251 с учётом украинских букв.
   * @param str - строка, подлежащая проверке.
   * @return result - строка из первого неподдерживаемого символа или null.
   */
  public static String findUAUnsupportedChars(String str) {
    String result = null;

    try {

      byte[] bytes = str.getBytes("Cp1251");

      for (int i = 0; i < bytes.length && result == null; i++) {
        int curCar = 	bytes[i] & 0xFF;

        boolean isCurUnsupported = (curCar < 32 || curCar > 126)
          && curCar != 151 
          && curCar != 165 
          && curCar != 168
          && curCar != 170
          && curCar != 175
          && !(curCar >= 178 && curCar <= 180)
          && !(curCar >= 184 && curCar <= 186)
          && !(curCar >= 191 && curCar <= 255);

        if (isCurUnsupported) {
          result = new String(new char[] {str.charAt(i)});;
        }

        if (curCar == 63 && str.charAt(i) != '?') {
           result = new String(new char[] {str.charAt(i)});
        }
      }
      return result;
    }
    catch (UnsupportedEncodingException ex) {
      throw new RuntimeException("Encoding 'Cp1251' not supported");
    }
  }

  static {
      SWIFT_SYMBOLS_CODES.addAll(Arrays.asList(10, 13, 32, 39, 40, 41, 43, 44, 45, 46, 47, 58, 63));
      // цифры и латинские буквы
      for (int i = 48; i <= 122; i++) {  // маска c 0 по z
          if ((i >= 48 && i <= 57) || (i >= 65 && i <= 90) || (i >= 97 && i <= 122)) {
              SWIFT_SYMBOLS_CODES.add(i);
          }
      }
  }

    /**
     * Поиск символов, не поддерживаемых кодировкой Swift (на основе CP1251).
     * @param str - строка, символы которой подлежат проверке на соответствие кодировке Swift.
     * @return result - строка, содержащая первый символ, не поддерживаемый кодировкой Swift.
     */
    public static String findUnsupportedSwiftChars(String str) {
        if (str == null) return null;
        try {
            byte[] bytes = str.getBytes("Cp1251");
            for(int i = 0; i < bytes.length; i++) {
                int curCar = 	bytes[i] & 0xFF;
                // С маской SWIFT проверяем, если в Кодировке Cp1251 маска не соответствует ошибка
                if (!SWIFT_SYMBOLS_CODES.contains(curCar)) return Character.toString(str.charAt(i));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Кодировка 'Cp1251' не поддерживается", e);
        }
        return null;
    }

  /**
   * Чтение строки, завершающейся последовательностью CR LF.
   * @param reader - поток ввода.
   * @return result - прочитанная строка или null, если строка пуста.
   * @throws java.io.IOException - исключительная ситуация при работе с потоком ввода.
   */
  public static String readWinLine(BufferedReader reader) throws IOException {
      StringBuffer buffer = null;
      String result = null;

      int symbol = reader.read();
      while (symbol >= 0) {
        if (symbol == 13) {
          symbol = reader.read();
          if (symbol == 10) break;
        }
        else if (symbol == 10) symbol = reader.read();
        else if (symbol < 0) continue;
        else {
          if (buffer == null) buffer = new StringBuffer(80);
          buffer.append((char)symbol);
          symbol = reader.read();
        }
      }

      if (buffer != null && buffer.length() > 0)
        result = buffer.toString();

      return result;
  }

  /**
   * Инициализация XML-элемента <code>param</code> использую заданные пары <code>name, value</code>.
   * @param name - имя.
   * @param value - значение.
   * @return <code>param</code> - XML-элемент.
   */
  public static XmlElement createParam(String name, String value){
    XmlElement param = new XmlElement(true);
    param.setName("param");
    param.setAttribute("name", name);
    param.setAttribute("value", value);
    return param;
  }

  /**
   * Создание Properties с параметрами, передаваемыми в виде XML-элементов (<code>param</code>)
   * в сообщении.
   * @param paramContainer - XML-документ из которого происходит выборка параметров.
   * @return <code>Properties</code> - коллекция параметров.
   */
  public static Properties collectParams (XmlElement paramContainer){
    final Properties params = new Properties();

    Enumeration children = paramContainer.enumerateChildren();
    while (children.hasMoreElements()){
      XmlElement param = (XmlElement)children.nextElement();
      if ("param".equalsIgnoreCase(param.getName())){
        params.put(param.getStringAttribute("name"),
                   param.getStringAttribute("value"));
      }
    }

    return params;
  }

  /**
   * Замена всех <code>oldStr</code> в строке на значение <code>newStr</code>.
   * @param srcStr исходная строка, в которой будет выполняться поиск и замена.
   * @param oldStr искомое значение.
   * @param newStr вставляемое значение вместо найденных.
   * @return результирующую строку.
   */
  public static String replaceAll(String srcStr, String oldStr, String newStr){
    if (srcStr == null || srcStr.length() == 0) return srcStr;
    String result = "";
    StringBuffer res = new StringBuffer(result);

    int pos = srcStr.indexOf(oldStr);
    if (pos >= 0) {
      res.append (srcStr.substring(0, pos));
      res.append(newStr);
      res.append(replaceAll(srcStr.substring(pos + oldStr.length()), oldStr, newStr));
    } else res.append(srcStr);

    return res.toString();
  }

  /**
   * Форматирование строки с подстановкой параметров.
   * @param srcStr исходный шаблон.
   * @param args - параметры.
   * @return отформатированная строка.
   */
  public static String messageFormat(String srcStr, Vector args){
    Object[] params = new Object[args.size()];
    args.copyInto(params);
    MessageFormat messageFormat = new MessageFormat(srcStr);
    return messageFormat.format(params);
  }

  /**
   * Рассчет хеша проверяемой строки.
   * @param str - строка, хеш которой обрабатывается.
   * @return хеш проверяемой строки.
   */
  public static String calcHash(String str){
    Digest engine = CryptoFactory.getInstance().getDigestEngine();
    byte[] key = new byte[32];
    engine.init(key);
    try {
      engine.update(str.getBytes("ASCII"));
      return bytesToHex(engine.doFinal());
    }
    catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /**
   * Извлечение байта с заданным номером из числа типа int.
   * @param value - исходное число.
   * @param valueDownOverflow - номер байта (0 - младший).
   * @return байт с заданным номером.
   */
  public static byte padShift(int value, int valueDownOverflow){
    return (byte)((long)value >>> 8 * valueDownOverflow & 0XFF);
  }

  /**
   * Разбор строки в список типов шифрования.
   * @param str - строка для разбора.
   * @return Список типов шифрования, найденных в строке.
   */
  public static List<Crypto> parseCryptoTypes(String str){
    if(str == null || str.trim().isEmpty())
      return Collections.emptyList();

    return Arrays.stream(str.split(","))
            .map(s -> Crypto.getCryptographyById(s.trim()))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
  }

}
