/*
 * Converts an HTML fragment into RTF text. drawEkit feeds the HTML through the lexer and parser,
 * which build elements through an RTFElementFactory bound to this engine. Each element is sized,
 * laid out and written into the one output buffer this engine owns, and the collected text is
 * returned. Elements read the font settings from here while they measure and write.
 */
package com.melrinia.harver.print.ekit.rtf;

import com.melrinia.util.HtmlParser;
import com.melrinia.util.Lexer;

import java.io.StringReader;

public class RTFPrintEngine {
    private static RTFPrintEngine instance;
    private StringBuilder output;
    private String fontName;
    private int fontSize;
    private int fontIndex;

    public static RTFPrintEngine getInstance() {
        if (instance == null)
            instance = new RTFPrintEngine();
        return instance;
    }

    /**
     * Must be set before drawEkit, because paragraphs read these values when they measure and
     * write.
     */
    public void font(String fontName, int fontSize, int fontIndex) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.fontIndex = fontIndex;
    }

    public String drawEkit(String html, int availableWidth) {
        // Each call starts a fresh buffer, so output never carries over between calls.
        output = new StringBuilder();
        Lexer lexer = new Lexer(new StringReader(html));
        RTFElementFactory factory = new RTFElementFactory(this);
        HtmlParser parser = new HtmlParser(lexer, factory);

        try {
            for (RTFElement element = (RTFElement)parser.parse();
                    element != null; element = (RTFElement)parser.parse()) {
                element.setAvailableWidth(availableWidth);
                element.layout();
                element.write();
            }
        } catch (Exception e) {
            // Any parse or write failure ends the loop, and the RTF written so far is still
            // returned.
            e.printStackTrace();
        }
        return output.toString();
    }

    public StringBuilder getOutput() {
        return output;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getFontIndex() {
        return fontIndex;
    }
}
