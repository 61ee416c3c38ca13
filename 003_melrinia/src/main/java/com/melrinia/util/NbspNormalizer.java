package com.melrinia.util;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Заменяет пробелы и неразрывные пробелы в заданной области документа.
 *
 */ 
public class NbspNormalizer {
    private StyledDocument doc;
    private DocumentFilter.FilterBypass bypass = null; //для проверки перехода в фильтре

    public NbspNormalizer(StyledDocument doc) {
        this.doc = doc;
    }

    public NbspNormalizer(StyledDocument doc, DocumentFilter.FilterBypass bypass) {
        this.doc = doc;
        this.bypass = bypass;
    }

    /**
     * Нормализация пробелов в области документа.
     * @param offs начало области работы
     * @param end конец области работы
     * @throws BadLocationException
     */
    public void normalizeSpaces(int offs, int end) throws BadLocationException {
        int start = offs < 0 ? 0 : offs;        // начало области работы по своей сути
        // текст области читаем один раз, а не для каждого символа
        String text = doc.getText(start, Math.min(end - start + 1, doc.getLength() - start));
        Element current = null;         // используем для определение атрибутов текущего символа, а также изменения и объединения одинаковых атрибутов
        int currentEnd = -1;            // используем для определения атрибутов одинаковых на участке символов
        int paragraphEnd = -1;          // необходим для определения, не дошли ли до конца параграфа, так как doc.getCharacterElement из последней \n выстраивает характеры и это мешает общей работе при некоторых условиях
        StringBuilder sameAttStrBuilder = new StringBuilder();      // используется для сбора одинаковых характеров для удобство работы с изменением атрибутов
        for (int pos = start; pos < end; pos++) {
            // Paragraph bounds are refreshed only on crossing into the next paragraph.
            if (pos >= paragraphEnd) paragraphEnd = doc.getParagraphElement(pos).getEndOffset();      // парное  doc.getCharacterElement
            // The paragraph's final newline position is skipped entirely.
            if (pos != (paragraphEnd-1)) {                                      // если не составляем новый элемент за концом параграфа - пытаться делать это со всеми последними \n вообще недопустимо 
                if (pos >= currentEnd) {
                    current = doc.getCharacterElement(pos);
                    currentEnd = current.getEndOffset();
                }
                // essence of work start
                char currentChar = text.charAt(pos-start);
                // At the last real character the next character is taken as a newline, so a
                // trailing space is never turned non-breaking.
                char next = pos == paragraphEnd-2 ? '\n' : text.charAt(pos-start+1);        // на конце параграфа вместо следующего символа берём \n
                boolean spaceFlag = (next == ' ' || next == '\u00a0');
                Character cc = null;
                // A space followed by a space or non-breaking space becomes non-breaking; a lone
                // non-breaking space reverts to a plain space. For "a  b" the first of the two
                // spaces becomes non-breaking.
                if (currentChar == ' ' && spaceFlag) {
                    cc = '\u00a0';
                } else if (currentChar == '\u00a0' && !spaceFlag) {
                    cc = ' ';
                }
                if (cc != null) sameAttStrBuilder.append(cc); //сборка накопившихся одинаковых атрибутов + последний атрибут
                if (sameAttStrBuilder.length() > 0) {
                    int posEnd = pos+1;
                    if (cc == null) {
                        // A run ends at an unchanged character, so the buffered replacements end
                        // just before pos.
                        replaceText(pos-sameAttStrBuilder.length(), sameAttStrBuilder.length(), sameAttStrBuilder.toString(), (current.getAttributes()));
                        sameAttStrBuilder.setLength(0);
                    } else if (currentEnd == posEnd || posEnd == end || pos == paragraphEnd -2) {        //paragraphEnd-1 - это сама спец. позиция разрыва параграфа, тот, который \n в виде первого элемента. Если её трогать, то начинаются проблемы.
                        replaceText(posEnd-sameAttStrBuilder.length(), sameAttStrBuilder.length(), sameAttStrBuilder.toString(), (current.getAttributes()));
                        sameAttStrBuilder.setLength(0);
                    }
                }
            }
        }
    }

    private void replaceText(int posStart, int posEnd, String str, AttributeSet attrs) throws BadLocationException {
        if (bypass != null) {
            // Inside a DocumentFilter the bypass must be used so the filter is not re-entered.
            bypass.replace(posStart, posEnd, str, attrs);
        } else {
            doc.remove(posStart, posEnd);
            doc.insertString(posStart, str, attrs);
        }
    }

}
