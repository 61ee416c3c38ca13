/*
 * Turns text containing b, i and u tags into an RTF paragraph. The constructor splits the text
 * into TextRuns, each with a style bitmask (1 bold, 2 italic, 4 underline), starting from the tag
 * depths passed in styleCounts. write emits a paragraph header using the engine's font and writes
 * style control words only where consecutive runs differ. measureWidth sums the runs' rendered
 * widths in twips for table layout.
 */
package com.melrinia.harver.print.ekit.rtf;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RTFParagraph extends RTFElement {
    private static final Pattern TAG_PATTERN = Pattern.compile(
            "</?(b|i|u)>", Pattern.CASE_INSENSITIVE);
    public static final int STYLE_FLAG_COUNT = 4;
    private static final String[] RTF_CODES = { "b", "i", "ul" };
    /**
     * Bit 4 marks underline, which is not a Font style and is applied through a text attribute
     * instead. The entries line up with RTF_CODES.
     */
    private static final int[] STYLE_BITS = { Font.BOLD, Font.ITALIC, 4 };
    private boolean inTable;
    private List runs;
    private int[] styleCounts;

    public RTFParagraph(RTFPrintEngine engine, String text, int[] styleCounts) {
        super(engine);
        this.styleCounts = styleCounts;
        // Non-breaking spaces (char 160) become plain spaces before parsing.
        text = text.replace((char)160, ' ');
        runs = parseRuns(text);
    }

    public void setInTable(boolean inTable) {
        this.inTable = inTable;
    }

    public void write() {
        StringBuilder output = engine.getOutput();

        // Process empty paragraph
        if (runs.isEmpty()) {
            // A paragraph with no runs writes only a line break, with no paragraph header. An
            // empty string parses to no runs.
            output.append("\\line");

        } else {
            // Set paragraph default properties
            output.append("\\pard\\plain");
            if (inTable)
                output.append("\\intbl\\pvmrg");
            output.append("\\ql\\dxfrtext0\\dfrmtxtx0\\dfrmtxty0").append("\\f").
                append(engine.getFontIndex()).append("\\fs").append(engine.getFontSize());

            // Process text runs
            boolean[] styleOnOff = { false, false, false };
            for (int i = 0; i < runs.size(); i++) {
                TextRun run = (TextRun)runs.get(i);

                // Change styles on/off
                for (int j = 0; j < RTFParagraph.STYLE_FLAG_COUNT - 1; j++) {
                    boolean newStyleOn = (run.style & RTFParagraph.STYLE_BITS[j]) > 0;
                    if (newStyleOn != styleOnOff[j]) {
                        output.append("\\").append(RTFParagraph.RTF_CODES[j]);
                        if (!newStyleOn)
                            output.append('0');
                        styleOnOff[j] = newStyleOn;
                    }
                }

                // Write text run
                output.append(' ').append(escapeRtf(run.text));
            }
            // In a table, RTFTableCell writes the separators and the closing \cell, so no \par is
            // written here.
            if (!inTable)
                output.append("\\par");
        }
    }

    public int measureWidth() {
        String fontName = engine.getFontName();
        int fontSize = engine.getFontSize();
        Font baseFont = new Font(fontName, 0, fontSize);
        int width = 0;

        for (Iterator iter = runs.iterator(); iter.hasNext();) {
            TextRun run = (TextRun)iter.next();
            Font font = deriveStyledFont(baseFont, run.style);
            width += Toolkit.getDefaultToolkit().getFontMetrics(font).stringWidth(run.text);
        }
        // Pixel widths are multiplied by 20, treating one pixel as one point of 20 twips. Text 150
        // pixels wide measures 3000.
        return width * 20; // twips
    }

    private Font deriveStyledFont(Font font, int style) {
        Font styledFont = new Font(font.getName(), style & (Font.BOLD | Font.ITALIC),
                    font.getSize());
        // Any bit beyond bold and italic, here the underline bit 4, adds an underline attribute.
        if ((style & (Font.BOLD | Font.ITALIC)) != style) {
            Map textAttrs = new HashMap();
            textAttrs.put(TextAttribute.UNDERLINE,
                    TextAttribute.UNDERLINE_ON);
            styledFont = styledFont.deriveFont(textAttrs);
        }
        return styledFont;
    }

    private List parseRuns(String text) {
        List result = new ArrayList();
        int runStart = 0;
        StringBuilder pending = new StringBuilder();
        Matcher m = TAG_PATTERN.matcher(text);
        // The counts are the tag depths already open before this text, so a paragraph inside an
        // open <b> starts bold.
        int b = styleCounts[0];
        int i = styleCounts[1];
        int u = styleCounts[2];
        int style = (b == 0 ? 0 : Font.BOLD) + (i == 0 ? 0 : Font.ITALIC) +
            (u == 0 ? 0 : 4);

        while (m.find()) {
            String tag = m.group().toLowerCase();
            if (tag.equals("<b>"))
                b++;
            else if (tag.equals("</b>"))
                b--;
            else if (tag.equals("<i>"))
                i++;
            else if (tag.equals("</i>"))
                i--;
            else if (tag.equals("<u>"))
                u++;
            else if (tag.equals("</u>"))
                u--;
            else
                continue;

            // The style changes only when a depth crosses zero, and text keeps collecting while
            // tags leave the style as it is. For a<b>b</b>c with zero counts this gives runs (0,
            // a), (1, b), (0, c). A tag at the very start yields a first run with empty text.
            int newStyle = (b > 0 ? Font.BOLD : 0) +
                (i > 0 ? Font.ITALIC : 0) + (u > 0 ? 4 : 0);
            pending.append(text, runStart, m.start());
            runStart = m.end();
            if (newStyle != style) {
                result.add(new TextRun(this, style, pending.toString()));
                pending.setLength(0);
                style = newStyle;
            }
        }

        pending.append(text.substring(runStart));
        if (pending.length() > 0)
            result.add(new TextRun(this, style, pending.toString()));
        return result;
    }

    private String escapeRtf(String text) {
        try {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                String ch = text.substring(i, i + 1);
                // Only the first byte of the windows-1251 encoding is checked. Java bytes are
                // signed, so every character that encodes to 0x80 or above tests below 32 and is
                // escaped as well.
                byte byteCh = ch.getBytes("windows-1251")[0];
                if (ch.equals("\\") || ch.equals("{") || ch.equals("}") || byteCh < 32) {
                    // Integer.toHexString of a negative byte gives eight digits, so only the last
                    // two are kept. Byte -64 gives ffffffc0 and then c0, while byte 9 gives 9 and
                    // is padded to 09.
                    String hex = Integer.toHexString(byteCh).toLowerCase();
                    int len = hex.length();
                    if (len > 2)
                        hex = hex.substring(len - 2);
                    else if (len < 2)
                        hex = "0" + hex;
                    result.append("\\'").append(hex);
                } else {
                    result.append(ch);
                }
            }
            return result.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // If the charset is not available, the text is returned without escaping.
        return text;
    }
}
