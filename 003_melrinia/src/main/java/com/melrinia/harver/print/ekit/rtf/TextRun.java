/*
 * Holds one stretch of paragraph text with its style bits and its owning paragraph.
 */
package com.melrinia.harver.print.ekit.rtf;

final class TextRun {
    final RTFParagraph paragraph;
    int style;
    String text;

    TextRun(RTFParagraph paragraph, int style, String text) {
        this.paragraph = paragraph;
        this.style = style;
        this.text = text;
    }
}
