/*
 * Tokenizer that reads a byte stream as Cp1251 text, with ';' starting comments, '"' and '\'' as
 * quotes, numbers parsed and '_' part of words. Each nextToken first marks the reader position, so
 * getMarkedColumn reports the column marked before the latest token was read, and pushBack asks
 * the reader to skip its next mark before pushing the token back.
 */
package com.melrinia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class LineNumberingTokenizer extends BaseTokenizer {

    private LineNumberingReader reader = null;

    private LineNumberingTokenizer(LineNumberingReader r) {

        super(r);

        commentChar(59);
        parseNumbers();
        quoteChar(34);
        secondaryQuoteChar(39);
        wordChars(95, 95);

        this.reader = r;
    }

    public LineNumberingTokenizer(InputStream is) throws UnsupportedEncodingException {

        this(new LineNumberingReader(new InputStreamReader(is, "Cp1251")));
    }

    @Override
    public int nextToken() throws IOException {

        reader.markPosition();

        return super.nextToken();
    }

    @Override
    public void pushBack() {

        reader.skipNextMark();

        super.pushBack();
    }

    public int getMarkedColumn() {

        return reader.getMarkedColumn();
    }
}
