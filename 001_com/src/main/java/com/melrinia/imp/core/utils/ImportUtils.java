package com.melrinia.imp.core.utils;

import com.melrinia.imp.core.config.ImportConfig;
import com.melrinia.imp.core.config.ImportConfigLoader;
import com.melrinia.imp.core.content.PrepareHandlersFactory;
import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.io.LimitedInputStream;
import com.melrinia.imp.core.objects.ImportFormat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Класс с набором служебных методов, используемых для импорта документов
 */
public class ImportUtils {

    /** Дефолтная кодировка входных файлов импорта */
    public static final String DEFAULT_ENCODING = "Cp1251";
    /** Дефолтная локаль */
    public static final Locale DEFAULT_LOCALE = new Locale("ru", "RU");
    /** Справочные типы документа */
    public static final List<String> REFERENCE_TYPES = Arrays.asList("ref/beneficiar", "ref/recipient",
            "ref/mrecipient", "ref/mbeneficiar");
    /** Лимит на количество байт, считываемое для определения формата импортируемых документов */
    public static final int READ_IMPORT_TYPE_BYTE_COUNT_LIMIT = 1024;

    /** валидный тип организации - автоном */
    private static final String AUTON = "AUTON";
    /** рус. вариант записи типа организации - АВТО */
    private static final String AUTON_RU = "АВТО";
    /** Название папки для хранения временных файлов импорта */
    private static final String IMPORT_TEMP_DIR = "import_temp";
    /** Название подпапки временной папки для импорта */
    private static final String IMPORT_TEMP_DIR_SUBFOLDER = "yyyyMMdd";

    /** Длина строки Content-Type= */
    private static final int CONTENT_TYPE_LENGTH = 13;
    /** Максимальное количество файлов в пакете импорта */
    public static final int MAX_FILES_COUNT = 500;
    /** Максимальный размер пакета импорта */
    @SuppressWarnings("unused")
    public static final int MAX_FILES_SIZE_MB = 100;
    /** Максимальный размер пакета импорта */
    public static final int MAX_FILES_SIZE_B = MAX_FILES_SIZE_MB * 1024 * 1024;

    /**
     * This class holds only static helpers and is not meant to be instantiated.
     */
    private ImportUtils() {

    }

    /**
     * Проверка строки на пустоту
     * @param str входная строка
     * @return признак пустоты строки
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as empty.
        return str == null || str.trim().isEmpty();
    }

    /**
     * Проверка коллекции на пустоту
     * @param list входная коллекция
     * @return признак пустоты коллекции
     */
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Проверка отображения на пустоту
     * @param map входное отображение
     * @return признак пустоты отображения
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Обрезка пробелов в строке
     * @param value входная строка
     * @return обрезанная строка или пустая строка для null
     */
    public static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Проверка типа организации
     * @param type тип организации
     * @return признак автонома
     */
    public static boolean isAuton(String type) {
        // The Latin code must match exactly, while the Russian spelling matches ignoring case.
        return AUTON.equals(type) || AUTON_RU.equalsIgnoreCase(type);
    }

    /**
     * Определение формата входного файла импорта
     * @param file  входной файл импорта
     * @param filename имя файла
     * @return формат импорта
     */
    public static ImportFormat defineImportFormat(File file, String filename) {
        ImportFormat format;
        // filename must not be null. The DBF check uses only the extension and never opens the
        // file.
        filename = filename.toUpperCase();
        if (filename.endsWith(".DBF")) {
            return ImportFormat.DBF;
        }
        // 1) пытаемся получить формат импорта по первой информативной строке документа
        format = defineImportFormatByLines(file);
        // 2) если формат документа не определен, выставляем дефолтные значения для форматов TXT, CSV
        if (format == ImportFormat.UNKNOWN) {
            if (filename.endsWith(".TXT") || filename.endsWith(".CSV")) {
                format = ImportFormat.CSV;
            }
        }
        return format;
    }

    /**
     * Получение фабрики для разбора типов документов
     * @param config класс, по которому загружается конфигурация импорта
     * @return разборщик типов документов
     */
    @SuppressWarnings("rawtypes")
    public static PrepareHandlersFactory getPrepareHandlersFactory(Class<?> config) {
        ImportConfig cfg = new ImportConfigLoader().load(config);
        if (cfg.hasContentFactory()) {
            try {
                Class cls = Class.forName(cfg.getContentFactory());
                // The configured class needs an accessible no-argument constructor. Any reflective
                // failure is wrapped in ImportCoreException.
                return (PrepareHandlersFactory) cls.newInstance();
            } catch (Exception e) {
                throw new ImportCoreException("Ошибка создания экземпляра класса фабрики получения обработчиков формирования контента", e);
            }
        }
        // при дефолтном конфигурационном файле импорта возвращается фабрика с дефолтной реализацией
        return new PrepareHandlersFactory();
    }

    /**
     * Определение типа документа исходя из информации, содержащейся в БНФ файле
     * @param file файл импорта
     * @param offset смещение, с которого мы должны искать тип документа
     * @return тип документа
     */
    public static String getContentTypeFromBnfFile(File file, long offset) {
        // The sum is taken in int, so an offset beyond the int range wraps to a negative limit and
        // is rejected here. For example, offset 100 gives limit 1124, which is the offset plus
        // 1024 bytes for the header line.
        int limit = (int) offset + READ_IMPORT_TYPE_BYTE_COUNT_LIMIT;
        if (limit < READ_IMPORT_TYPE_BYTE_COUNT_LIMIT) {
            throw new IllegalStateException("Невалидные параметры вызова: offset=" + offset);
        }
        String result = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new LimitedInputStream(new FileInputStream(file), limit), DEFAULT_ENCODING))) {
            // This skips characters, not bytes. The two counts agree only because Cp1251 is a
            // single-byte encoding.
            reader.skip(offset);
            String st = reader.readLine();
            if (st != null && st.startsWith("Content-Type=")) {
                // CONTENT_TYPE_LENGTH equals the length of "Content-Type=", so only the value
                // after the '=' is kept.
                result = st.substring(CONTENT_TYPE_LENGTH).trim();
            }
        } catch (IOException e) {
            throw new ImportCoreException("Ошибка при разборе файла импорта", e);
        }
        return result;
    }

    /**
     * Получение форматтера дат
     * @return форматтер дат
     */
    public static SimpleDateFormat getDateFormatter() {
        // A new instance is returned on each call because SimpleDateFormat is not thread-safe. It
        // uses default leniency.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * Получение временного файла импорта.
     * @return файл импорта
     * @throws IOException при ошибках создания файла
     */
    public static File createTempImportFile() throws IOException {
        // Each call yields a new uniquely named file inside the current day's folder.
        return File.createTempFile("import", ".tmp", getImportTempFolder(new Date()));
    }

    /**
     * Получение директории размещения файлов импорта
     * @return директория размещения файлов импорта
     */
    public static Path getImportPath() throws IOException {
        // This creates a new uniquely named directory inside the day folder, using the default
        // prefix.
        return Files.createTempDirectory(getImportTempFolder(new Date()).toPath(), null);
    }

    /**
     * Получение временной папки импорта файлов
     * @param now текущая дата
     * @return папка импорта файлов
     * @throws IOException при ошибках создания папки импорта
     */
    public static File getImportTempFolder(Date now) throws IOException {
        // The layout is <java.io.tmpdir>/import_temp/<date in yyyyMMdd>, so files are grouped by
        // day of creation.
        File res = new File(System.getProperty("java.io.tmpdir"),
                IMPORT_TEMP_DIR + File.separator +
                        (new SimpleDateFormat(IMPORT_TEMP_DIR_SUBFOLDER)).format(now));
        // mkdirs returning false becomes an IOException. This includes the case where a plain file
        // already occupies the path.
        if (!res.exists() || !res.isDirectory()) {
            boolean dirCreated = res.mkdirs();
            if (!dirCreated) {
                throw new IOException("Не удалось создать временную папку для файлов импорта");
            }
        }
        return res;
    }

    /**
     * Определение типа файла
     * @param f файл импорта
     * @param filename имя файла
     * @param impFormat формат файла
     * @return тип документа импорта
     */
    public static String getContentTypeFromFile(File f, String filename, ImportFormat impFormat) {
        if (ImportFormat.UFEBS == impFormat) {
            return "doc/payment";
        } else if (ImportFormat.IBANK2 == impFormat) {
            // IBANK2 files are read from the start, so a "Content-Type=" header is recognised only
            // on the very first line.
            return getContentTypeFromBnfFile(f, 0);
        } else if (ImportFormat._1C == impFormat) {
            return getContentTypeFrom1cFile(f);
        } else if (ImportFormat.AUTO == impFormat) {
            // defineImportFormat never returns AUTO, so this recursion runs at most once. Formats
            // other than UFEBS, IBANK2 and _1C end in the exception below.
            impFormat = ImportUtils.defineImportFormat(f, filename);
            if (ImportFormat.AUTO != impFormat) {
                return getContentTypeFromFile(f, filename, impFormat);
            }
        }
        throw new ImportException("Не поддерживается автоматическое определение типа импортируемой сущности для указанного формата импорта: " + impFormat);
    }

    /**
     * Получение типа документа для 1С файла
     * @param file файл импорта
     * @return тип документа
     */
    private static String getContentTypeFrom1cFile(File file) {
        // Only the first 1024 bytes are scanned. A marker placed later causes the "cannot
        // determine" exception.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new LimitedInputStream(new FileInputStream(file), READ_IMPORT_TYPE_BYTE_COUNT_LIMIT), DEFAULT_ENCODING))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("СекцияДокумент=")) {
                    // 15 is the length of "СекцияДокумент=". Only an exact match of the remaining
                    // text, with no trailing spaces, yields a type.
                    String content = line.substring(15, line.length());
                    if ("Платежное поручение".equals(content)) {
                        return "doc/payment";
                    } else if ("Платежное требование".equals(content)) {
                        return "doc/payment_request";
                    }
                }
                if ("<ЗачислениеЗарплаты>".equals(line)) {
                    return "doc/salary_registry";
                }
                if ("<ОткрытиеСчетов>".equals(line)) {
                    return "doc/salary_open_card";
                }
            }
        } catch (IOException e) {
            throw new ImportCoreException("Ошибка при разборе файла импорта", e);
        }
        // This is reached when the limited prefix holds none of the known markers.
        throw new ImportException("Не удалось определить тип содержимого файла " + file.getName());
    }

    /**
     * Определение формата импорта по первой информативной строке документа
     * @param file файл импорта
     * @return формат импортируемого файла
     */
    private static ImportFormat defineImportFormatByLines(File file) {
        // The BOM is stripped before the 1024-byte limit is applied, so the limit counts bytes
        // after the BOM. Detection sees only the first 1024 bytes.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new LimitedInputStream(skipBom(new FileInputStream(file)), READ_IMPORT_TYPE_BYTE_COUNT_LIMIT),
                DEFAULT_ENCODING))) {
            String st = readWinLine(reader);
            // вторая строка нужна для распознавания XML-документов УФЭБС
            String secondString = readWinLine(reader);
            if (st != null) {
                st = st.trim();
                // Any first line starting with "R" is taken as RMAKET before every other check, so
                // it wins over all later prefixes.
                if (st.startsWith("R")) {
                    return ImportFormat.RMAKET;
                } else if (st.startsWith("<?xml")
                        && ((secondString != null && (secondString.startsWith("<sen:SigEnvelope")
                                                   || secondString.startsWith("<PacketEPD")
                                                   || secondString.startsWith("<ED101")))
                            || st.contains("<sen:SigEnvelope")
                            || st.contains("<PacketEPD")
                            || st.contains("<ED101"))) {
                    return ImportFormat.UFEBS;
                } else if (st.startsWith("1CClientBankExchange")
                        || st.startsWith("<?xml")
                        || st.startsWith("<СчетаПК")) {
                    return ImportFormat._1C;
                } else if (st.startsWith("Content-Type=")
                        || st.startsWith("$OPERS_LIST")) {
                    return ImportFormat.IBANK2;
                }
            }
        } catch (IOException e) {
            throw new ImportCoreException("Ошибка при считывании формата импорта", e);
        }
        // UNKNOWN is returned for an empty file and for an unrecognised first line.
        return ImportFormat.UNKNOWN;
    }

    /**
     * Проверка строки на ISO код
     * @param value проверяемое значение
     * @return признак ISO значения
     */
    public static boolean isIsoCode(String value) {
        // value must not be null. The check requires exactly three letters with no lowercase. Any
        // Unicode letter passes, not only Latin.
        return value.length() == 3
                && value.equals(value.toUpperCase())
                && Character.isLetter(value.charAt(0))
                && Character.isLetter(value.charAt(1))
                && Character.isLetter(value.charAt(2));
    }

    /**
     * Приведение строкового числа к числовому виду
     * @param num строковое представление числа
     * @return строковое представление числа в виде числа
     */
    public static String formatNumber(String num) {
        // Only values with a leading zero are rewritten, for example "007" becomes "7". Values
        // outside the int range or that are not numeric are returned as given.
        if (!ImportUtils.isEmpty(num) && num.charAt(0) == '0') {
            try {
                num = Integer.valueOf(num).toString();
            } catch (NumberFormatException e) {
                // ignore, value unchanged
            }
        }
        return num;
    }

    /**
     * Форматирование даты в строке
     * @param date дата
     * @return дата в виде строки
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        return getDateFormatter().format(date);
    }

    /**
     * Парсинг строки с датой в дату
     * @param src источник парсинга даты
     * @return дата
     */
    public static Date parseDate(String src) {
        try {
            if (src == null) {
                return null;
            }
            // Unparseable text returns null instead of throwing, so null means either missing or
            // malformed.
            return getDateFormatter().parse(src);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Удаление префикса doc/ у типа документа
     * @param docType тип документа
     * @return тип документа без префикса
     */
    public static String trimDocType(String docType) {
        // Null, blank, and values without the prefix are returned unchanged. For example,
        // "doc/payment" becomes "payment".
        return (isEmpty(docType) || !docType.startsWith("doc/")) ?
                docType : docType.substring(4);
    }

    /**
     * Очистка пакета найденных файлов листинга папки
     * @param tempDir временная директория, в которой лежат файлы листинга папки
     */
    public static void deleteTempFolder(File tempDir) {
        deleteTempFolder(tempDir, Collections.<String>emptyList());
    }

    /**
     * Удаление временной папки, содержащей распакованный файл архива обмена данными.
     * @param tempDir временная папка архива
     * @param excludeFiles список файлов, которые нельзя удалять
     */
    public static void deleteTempFolder(File tempDir, final List<String> excludeFiles) {
        FileFilter filter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Exclusions are matched by absolute path string, so entries must be given in that
                // form to be kept.
                return !excludeFiles.contains(file.getAbsolutePath());
            }
        };
        // Only direct children are removed, and every delete result is ignored. The folder itself
        // disappears only if it is empty afterwards, so an excluded file or a non-empty subfolder
        // leaves it in place.
        File[] files = tempDir.listFiles(filter);
        if (tempDir.exists() && files != null) {
            for (File entry : files) {
                if (entry != null && entry.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    entry.delete();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            tempDir.delete();
        }
    }

    /**
     * Соединение коллекции строк по заданному разделителю
     * @param strings соединяемые строки
     * @param delimiter разделитель
     * @return итоговая строка
     */
    public static String join(List<String> strings, String delimiter) {
        StringBuilder sb = new StringBuilder();
        String loopDelim = "";

        // Null and blank items are skipped, and the delimiter appears only between kept items. For
        // example, ["a", "", "b"] with "," gives "a,b".
        for (String s : strings) {
            if (!isEmpty(s)) {
                sb.append(loopDelim).append(s);
                loopDelim = delimiter;
            }
        }
        return sb.toString();
    }

    public static InputStream skipBom(InputStream is) throws IOException {
        // Если первые три байта файла являются BOM-кодом - считываем его
        PushbackInputStream pushbackStream = new PushbackInputStream(
                new BufferedInputStream(is), 3);
        byte[] read = new byte[3];
        // The three bytes are pushed back unless they are exactly EF BB BF, the UTF-8 BOM. The
        // pushback capacity of 3 matches this array.
        if (pushbackStream.read(read) != -1) {
            if (read[0] != (byte) 0xEF || read[1] != (byte) 0xBB || read[2] != (byte) 0xBF) {
                pushbackStream.unread(read);
            }
        }
        return pushbackStream;
    }

    /**
     * Чтение строки из БНФ файла
     * @param reader ридер, считывающий данный из файла импорта
     * @return очередная строка файла импорта
     * @throws IOException при ошибке чтения
     */
    public static String readWinLine(BufferedReader reader) throws IOException {
        // A line ends only at CR LF. A lone LF is dropped, a lone CR is dropped and the character
        // after it is kept, and CR CR keeps scanning from the second CR.
        StringBuffer buffer = null;
        int c = reader.read();
        // строка завершается только парой CR LF, одиночные LF пропускаются
        while (c >= 0) {
            if (c == '\r') {
                c = reader.read();
                if (c == '\n') {
                    break;
                }
                if (c == '\r') {
                    continue;
                }
            }
            if (c == '\n') {
                c = reader.read();
                continue;
            }
            if (c < 0) {
                continue;
            }
            if (buffer == null) {
                buffer = new StringBuffer(80);
            }
            buffer.append((char) c);
            c = reader.read();
        }
        // An empty line returns null, the same as end of stream, so callers cannot tell a blank CR
        // LF line from EOF.
        return buffer != null && buffer.length() > 0 ? buffer.toString() : null;
    }
}
