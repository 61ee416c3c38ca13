/*
 * Reads a CSV file lazily, one record at a time, as a list of trimmed field values. hasRecords
 * fills the records field by parsing up to the end of a line, and nextRecords hands that list out
 * and clears it, so each record is parsed once however often hasRecords is called. Characters come
 * from a 1024-char buffer. End of file is returned as char 0 and sets readed, after which reading
 * again throws. Quoted fields may hold separators, doubled quotes and line breaks.
 */
package com.melrinia.imp.core.converter.csv;

import com.melrinia.imp.core.exception.ImportCoreException;
import com.melrinia.imp.core.exception.ImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CsvReader implements  AutoCloseable {

    /**
     * A record with more than 150 values makes addRecordValue throw ImportCoreException.
     */
    private static final int RECORD_COUNT_LIMIT = 150;
    private static final char CHAR_QUOTE = 34;
    private static final char CHAR_CARET = 13;
    private static final char CHAR_EOL = 10;
    private static final char CHAR_EOF = 0;

    private File file;
    private String encoding;
    private BufferedReader nativeReader;

    private char[] buffer = new char[1024];
    /**
     * readedCount holds how many buffer chars are valid, and cursor holds the index of the next
     * one to return.
     */
    private int readedCount;
    private int cursor;

    private List<String> records;
    private char separator;
    /**
     * Set at end of file or on close; once true, readNext reports no more records and getNextChar
     * throws.
     */
    private boolean readed;

    private CsvSettings settings;

    public CsvReader(File file, String encoding, CsvSettings settings) {
        this.file = file;
        this.encoding = encoding;
        this.separator = settings.getSeparator();
        this.settings = settings;
    }

    /*Проверка, что файл прочитан не полностью,
    * при необходимости проводит очередное считывание*/
    public boolean hasRecords() throws IOException {
        if (records == null && !readNext()) {
            return false;
        }
        return true;
    }

    /*Возвращает значения очередной записи*/
    public List<String> nextRecords() throws IOException {
        if (hasRecords()) {
            List<String> res = records;
            records = null;
            return res;
        }
        return null;
    }

    @Override
    public void close() throws IOException{
        if (nativeReader != null) {
            nativeReader.close();
            readed = true;
        }
    }

    /*подготовка файла к считыванию*/
    private void ensureOpen() throws IOException {
        // Unless the settings say the first line holds data, that line is discarded as a header
        // before any parsing.
        if (!readed && nativeReader == null) {
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), encoding);
            nativeReader = new BufferedReader(reader);
            if(!settings.isFirstStringRead()) {
                nativeReader.readLine();
            }
        }
    }

    /*считывание следующей записи, если она существует*/
    private boolean readNext() throws IOException {
        if (readed) {
            return false;
        }
        ensureOpen();
        // An empty record, such as a blank line, makes this return false, which hasRecords reports
        // as the end of data.
        records = new ArrayList<>();
        String recordValue;
        // For the line a;b the call returns a, then adds b itself on reaching the line end and
        // returns null, which ends the loop. A separator at the end of a line adds no empty value.
        while ((recordValue = getNextRecordValue()) != null) {
            addRecordValue(recordValue);
        }
        return  !records.isEmpty();
    }

    /*получение следующего значения, стоящего через разделитель*/
    private String getNextRecordValue() throws IOException {

        char c;
        // Leading spaces are skipped only here; a line end or end of file at the start of a field
        // means the record has no more values.
        if (isEndOfRecord(c = getNextChar(true))){
            return null;
        }
        boolean quoted = CHAR_QUOTE == c;
        boolean inQuotes = false;
        int quotesCount = 0;
        StringBuilder recordValue = new StringBuilder();
        while (!(c == separator && !inQuotes)) {
            // A 0 char inside an open quote is a format error; otherwise the pending text, if not
            // blank, is stored.
            if (c == 0) {
                if (quoted && inQuotes){
                    throw new ImportException("Некорректный формат файла CSV");
                } else {
                    String value;
                    if (!(value = recordValue.toString().trim()).isEmpty()) {
                        addRecordValue(value);
                    }
                    return null;
                }
            }
            if (quoted) {
                if (inQuotes) {
                    // For the field "a""b"; the opening quote sets inQuotes, the doubled quote
                    // adds one quote to the value, and the quote before the separator clears
                    // inQuotes, so the loop ends with a"b.
                    if (CHAR_QUOTE == c){
                        ++quotesCount;
                        char nextChar;
                        if (CHAR_QUOTE == (nextChar = getNextChar())) {
                            ++quotesCount;
                            recordValue.append(CHAR_QUOTE);
                            c = getNextChar();
                        } else if (separator == nextChar) {
                            c = nextChar;
                            inQuotes = false;
                        } else if (quotesCount % 2 == 0){
                            if (nextChar == CHAR_CARET) {
                                nextChar = getNextChar();
                            }
                            if (nextChar == 0 || nextChar == CHAR_EOL) {
                                addRecordValue(recordValue.toString().trim());
                                return null;
                            }
                            String value = getNextRecordValue();
                            if (value == null) {
                                value = "";
                            }
                            value = (nextChar + value).trim();
                            if (value.length() != 0){
                                if (value.endsWith("\"")) {
                                    value = value.substring(0,value.length()-1);
                                }
                                int quotesMargin = value.length() - value.replace("\"","").length();
                                if (quotesMargin % 2 != 0) {
                                    recordValue.append(c);
                                }
                            }
                            recordValue.append(value);
                            inQuotes = false;
                            c = separator;
                        } else {
                            c = nextChar;
                        }
                        // следующий символ уже получен
                        continue;
                    } else if (acceptSymbol(c)) {
                        recordValue.append(c);
                    }
                } else if (CHAR_QUOTE == c){
                    inQuotes = true;
                    ++quotesCount;
                } else if (acceptSymbol(c)) {
                    recordValue.append(c);
                } else {
                    throw new ImportException("Некорректный формат файла CSV");
                }
            } else if (CHAR_EOL == c) {
                String value;
                if (!(value = recordValue.toString().trim()).isEmpty()) {
                    addRecordValue(value);
                }
                return null;
            } else {
                recordValue.append(c);
            }
            c = getNextChar();
        }
        return  recordValue.toString().trim();
    }

    /*принимаемые символы*/
    private boolean acceptSymbol(char c){
        return !(CHAR_EOL == c
                || CHAR_CARET == c
                || c == 0);
    }

    /**
     * With ';' as separator, a comma decimal amount gets a dot, so -1234,50 is stored as -1234.50.
     */
    private void addRecordValue(String value) throws IOException {
        if (records.size() + 1 > RECORD_COUNT_LIMIT) {
            throw new ImportCoreException("Превышено максимальное количество значений в одной строке");
        }
        String paymentAmount = value;
        if (separator == ';' && isAmountWithComma(value)) {
            paymentAmount = value.replace(',','.');
        }
        records.add(paymentAmount);
    }

    /*cчитываем очередной символ, при необходимости пропуская пробелы*/
    private char getNextChar(boolean needSkip) throws IOException{
        while (true) {
            if (readed){
                throw  new ImportCoreException("Файл уже вычитан");
            }
            if (cursor < readedCount) {
                if (!needSkip) {
                    return buffer[cursor++];
                }
                char c = buffer[cursor++];
                if (c != ' ') {
                    return c;
                }
            } else {
                readedCount = nativeReader.read(buffer);
                if (readedCount == -1) {
                    readed = true;
                    return CHAR_EOF;
                }
                cursor = 0;
            }
        }
    }

    private char getNextChar() throws IOException{
        return getNextChar(false);
    }

    private boolean isEndOfRecord(char c) {
        return c == CHAR_EOL || c == CHAR_EOF;
    }

    /**
     * True only for digits with an optional leading minus and exactly one comma that is not the
     * last character: 12,5 and ,5 pass, while 12, and 1,2,3 fail, and 12 fails for lacking a
     * comma.
     */
    private static boolean isAmountWithComma(String str) {
        if (str.isEmpty()) {
            return false;
        }
        boolean isComma = false;
        char c;
        for (int i = 0; i < str.length(); ++i){
            if (!Character.isDigit((c = str.charAt(i))) && !(i == 0 && c == '-')) {
                if (!isComma && c == ',' && i != str.length() - 1) {
                    isComma = true;
                } else {
                    return false;
                }
            }
        }
        return isComma;
    }
}
