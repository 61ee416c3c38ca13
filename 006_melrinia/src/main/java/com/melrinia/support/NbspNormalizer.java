package com.melrinia.support;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Нормализация неразрывных пробелов в документе.
 * Пробел, за которым следует пробел или неразрывный пробел,
 * заменяется неразрывным; неразрывный пробел, за которым
 * нет пробела, заменяется обычным пробелом.
 */
public class NbspNormalizer {

    private StyledDocument document;
    private DocumentFilter.FilterBypass bypass;

    /**
     * ctor.
     *
     * @param document неразрывные пробелы в котором необходимо преобразовать
     */
    public NbspNormalizer(StyledDocument document) {
        this.document = document;
    }

    /**
     * Ctor.
     *
     * @param document неразрывные пробелы в котором необходимо преобразовать
     * @param bypass   позволяет перехватить операции с документом (замену текста и удаление)
     */
    public NbspNormalizer(StyledDocument document, DocumentFilter.FilterBypass bypass) {
        this.document = document;
        this.bypass = bypass;
    }

    /**
     * Нормализация неразрывных пробелов.
     * Нормализация происходит начиная с {@code beginOffset} до {@code endOffset}.
     *
     * @param beginOffset начало нормализации
     * @param endOffset   конец нормализации
     *
     * @throws BadLocationException если при доступе к тексту документа
     *                              попадаем в неинициализированную позицию
     */
    public void normalizeSpaces(int beginOffset, int endOffset) throws BadLocationException {
        // A negative start is clamped to zero; endOffset is not clamped and must lie within the
        // document.
        if (beginOffset < 0)
            beginOffset = 0;
        // помещаем весь текст в буфер
        String text = document.getText(beginOffset, Math.min(endOffset - beginOffset + 1, document.getLength() - beginOffset));
        Element element = null;
        int paragraphEndOffset = -1;
        int characterEndOffset = -1;
        StringBuilder buffer = new StringBuilder();
        for (int i = beginOffset; i < endOffset; i++) {
            // Paragraph bounds are fetched only when the index crosses the previous paragraph end.
            if (i >= paragraphEndOffset) {
                paragraphEndOffset = document.getParagraphElement(i).getEndOffset();
            }
            // The last position of a paragraph is its line break and is never rewritten.
            if (i == paragraphEndOffset - 1) {
                continue;
            }
            if (i >= characterEndOffset) {
                element = document.getCharacterElement(i);
                characterEndOffset = element.getEndOffset();
            }
            char currentChar = text.charAt(i - beginOffset);
            char nextChar;
            // The character before the line break is treated as followed by '\n', so a trailing
            // space is never turned into a non-breaking one.
            if (i == paragraphEndOffset - 2) {
                nextChar = '\n';
            } else {
                nextChar = text.charAt((i - beginOffset) + 1);
            }
            // A space followed by a space or non-breaking space becomes non-breaking; a
            // non-breaking space with no space after it becomes a plain space.
            boolean spaceAfter = nextChar == ' ' || nextChar == '\u00A0';
            Character charToPut = null;
            if (currentChar == ' ' && spaceAfter) {
                charToPut = '\u00A0';
            } else if (currentChar == '\u00A0' && !spaceAfter) {
                charToPut = ' ';
            }

            if (charToPut != null) {
                buffer.append(charToPut);
            }

            // Consecutive replacement characters are batched and written as one replace, keeping
            // each run within one character element's attributes.
            if (buffer.length() > 0) {
                int countInBuffer = buffer.length();
                int nextIndex = i + 1;
                if (charToPut == null) {
                    // An unchanged character ends the run; the batch covers the positions just
                    // before i, e.g. two pending characters at i=7 replace offsets 5 and 6.
                    replaceText(i - countInBuffer, countInBuffer, buffer.toString(), element.getAttributes());
                    buffer.setLength(0);
                } else if (nextIndex == characterEndOffset
                        || nextIndex == endOffset
                        || i == paragraphEndOffset - 2) {
                    // добрались до конца элемента, параграфа или текста
                    replaceText(nextIndex - countInBuffer,
                            countInBuffer,
                            buffer.toString(),
                            element.getAttributes());
                    buffer.setLength(0);
                }
            }
        }
    }

    /**
     * Заменяет текст через {@code bypass}, если он задан,
     * иначе удалением и вставкой текста в документ.
     */
    private void replaceText(int offset,
                             int length,
                             String text,
                             AttributeSet attributes) throws BadLocationException {
        // With a bypass the change skips the document filter, so the filter that owns this
        // normalizer is not re-entered.
        if (bypass != null) {
            bypass.replace(offset, length, text, attributes);
        } else {
            document.remove(offset, length);
            document.insertString(offset, text, attributes);
        }
    }

}
