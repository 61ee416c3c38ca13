/*
 * Reads 1C statement files like Format1CReader, but keeps header fields instead of skipping them
 * and tags each document with its section name. Non-empty header values before the first
 * СекцияДокумент are collected into header. The value of that line is held in documentName until
 * the next document line arrives, and is then stored under the СекцияДокумент key. getHeader is
 * therefore filled only after reading has begun.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.converter.WordPair;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.utils.ImportUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Читалка выписок 1С, заголовок файла извлекается в отдельное поле
 */
class Format1COpersReader extends Format1CReader {
    /**
     * Pending section name for the next document; null when the name was empty or no further
     * document exists.
     */
    private String documentName;
    private ImportDocument header = new ImportDocument();

    Format1COpersReader(File file, Charset encoding) {
        super(file, encoding);
    }

    public ImportDocument getHeader() {
        return header;
    }

    @Override
    protected boolean processHeaderLine(String line) throws IOException {
        final WordPair wordpair = WordPair.makeSingle(line);
        String c_key = wordpair.getKey();
        String c_value = wordpair.getValue();
        if (SN_DOCUMENT.equals(c_key)) {
            documentName = ImportUtils.isEmpty(c_value) ? null : c_value;
            return false;
        } else {
            if (!ImportUtils.isEmpty(c_value)) {
                header.put(c_key, c_value);
            }
        }
        return true;
    }

    @Override
    protected boolean processDocumentLine(String line, ImportDocument targetDoc) throws IOException {
        // The first line read for a new document carries over the name captured by the previous
        // boundary, and clearing it keeps the name out of later documents.
        if (documentName != null) {
            targetDoc.put(SN_DOCUMENT, documentName);
            documentName = null;
        }

        final WordPair wordpair = WordPair.makeSingle(line);
        final String c_key = wordpair.getKey();
        final String c_value = wordpair.getValue();

        if (SN_DOCUMENT.equals(c_key)) {
            documentName = ImportUtils.isEmpty(c_value) ? null : c_value;
            return false;
        } else if (SN_FILE_END.equalsIgnoreCase(line)) {
            return false;
        } else if (SN_DOCUMENT_END.equalsIgnoreCase(line)) {
            // Skips to the next СекцияДокумент and keeps its name; at file end this yields null
            // with all lines consumed, so the next readNext returns false.
            documentName = moveToNextDocument();
            return false;
        }

        // WORD_PAIR_EMPTY is compared by identity, so only the shared empty instance is skipped.
        if (wordpair != WordPair.WORD_PAIR_EMPTY) {
            targetDoc.put(c_key, c_value);
        }
        return true;
    }
}
