package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.converter.AbstractFormatReader;
import com.melrinia.imp.core.converter.WordPair;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.io.LineIterator;
import com.melrinia.imp.core.utils.ImportUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Читалка 1С файлов в ImportDocument
 */
class Format1CReader extends AbstractFormatReader implements Format1CKey {
    private LineIterator lines;
    private File file;
    private Charset encoding;

    Format1CReader(File file, Charset encoding) {
        this.file = file;
        this.encoding = encoding;
    }

    @Override
    public void close() throws IOException {
        if (lines != null)
            lines.close();
    }

    /**
     * Разбор 1С файла по частям.
     * @return true - если очередная часть успешно получена, false - если файл закончился.
     * @throws IOException при ошибке чтения файла
     */
    @Override
    protected boolean readNext() throws IOException {
        // The file is opened and its header parsed lazily, on the first read only.
        ensureHeaderRead();
        document = new ImportDocument();
        fillContent(document);
        // An empty document means there is nothing left to read, so reading stops; a section with
        // no fields also ends reading.
        if (!document.isEmpty())
            return true;
        // конец текущей пачки уже достигнут
        else
            return false;
    }

    private void ensureHeaderRead() throws IOException {
        if (lines == null) {
            lines = new LineIterator(file, encoding.name());
            parseHeader();
        }
    }

    private void parseHeader() throws IOException {
        // Заголовок: до появления лексемы "СекцияДокумент" или "Секция"
        while (lines.hasLine() && processHeaderLine(lines.nextLine().trim()))
            ;
        // A header that uses up the whole file is an error: at least one line must remain after
        // the header.
        if (!lines.hasLine())
            throw new ImportException("Некорректный формат файла 1С: отсутствует секция документа");
    }

    /** Обработка каждой строки заголовка.
     *  @return false, если дальше секция не нужна, true, если текущую строку обработали и надо переходить к следующей */
    protected boolean processHeaderLine(String line) throws IOException {
        // Returning here leaves the document-section line unread, and the first
        // processDocumentLine call then ends an empty document.
        if (line.startsWith(SN_DOCUMENT)) {
            return false; // происходит переход к разбору документа (без перехода на следующую строку)
        } else if (line.contains(HN_SECTION)) {
            // Lines up to the next document section, including that section line, are consumed
            // here, so the document's fields are read next.
            moveToNextDocument();
            return false;
        }
        return true; // Переходим к следующей линии заголовка
    }

    /** @return имя следующего документа или null, если документов больше нет или имя пустое */
    protected String moveToNextDocument() throws IOException {
        while (lines.hasLine()) {
            // The SN_DOCUMENT line itself is consumed, so the caller's next line is the document's
            // first field.
            String line = lines.nextLine(); // Считаем строки в любом случае, включая пустые
            WordPair wordpair = WordPair.makeSingle(line);
            if (SN_DOCUMENT.equals(wordpair.getKey())) {
                String docType = wordpair.getValue();
                return ImportUtils.isEmpty(docType) ? null : docType;
            }
        }
        return null;
    }

    /** Обработка каждой строки документа. Обычно внутри этого метода в targetDoc извлекаются данные из текущего файла.
     * @return false, если дальше секция не нужна, true, если текущую строку обработали и надо переходить к следующей */
    protected boolean processDocumentLine(String line, ImportDocument targetDoc) throws IOException {
        if (line.startsWith(SN_DOCUMENT) || SN_FILE_END.equalsIgnoreCase(line)) {
            // At the next document's section line, nothing is skipped, because that line has
            // already been consumed.
            return false; // процесс разбора закончен (если это строка секции документа, переход на следующую строку не нужен!)
        } else if (SN_DOCUMENT_END.equalsIgnoreCase(line)) {
            moveToNextDocument();
            return false;
        }

        final WordPair wordpair = WordPair.make(line);
        if (wordpair != WordPair.WORD_PAIR_EMPTY)
            targetDoc.put(wordpair.getKey(), wordpair.getValue());
        return true;
    }

    private void fillContent(ImportDocument targetDoc) throws IOException {
        // Считаем строки в любом случае, включая пустые
        while (lines.hasLine() && processDocumentLine(lines.nextLine().trim(), targetDoc))
            ;
    }
}
