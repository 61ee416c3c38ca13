/*
 * Swing panel holding a JTextPane in a scroll pane, with an optional toolbar of bold, italic and
 * underline toggles bound to StyledEditorKit actions. Character styles round-trip through a
 * compact string. getEncodedStyles walks the document's leaf elements, folds their attributes into
 * flag values and merges adjacent leaves with equal flags into runs. setEncodedContent takes that
 * string plus the plain text and rebuilds the styled document run by run. normalizeLineBreaks
 * turns wrapped rows into hard line breaks.
 */
package com.melrinia.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.Utilities;

public class RichTextPanel extends JPanel {

    JTextPane editor;

    /**
     * These bit flags combine into one style value from 0 to 7, so each style fits a single
     * decimal digit of the encoded string, which applyEncodedStyles relies on.
     */
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINE = 4;

    /**
     * Created only when the constructor's panel flag is true; otherwise they stay null and their
     * getters return null.
     */
    JToggleButton boldButton, italicButton, underlineButton;

    public RichTextPanel(boolean editable, boolean panel) {
        setLayout(new BorderLayout());
        editor = new JTextPane();
        if (panel) {
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
            boldButton = createToggleButton("rc/bold.png", new StyledEditorKit.BoldAction());
            p.add(boldButton);
            italicButton = createToggleButton("rc/italic.png", new StyledEditorKit.ItalicAction());
            p.add(italicButton);
            underlineButton = createToggleButton("rc/underline.png", new StyledEditorKit.UnderlineAction());
            p.add(underlineButton);
            add(p, BorderLayout.NORTH);
            editor.addCaretListener(new CaretUpdater(this));
        }
        setPreferredSize(new Dimension(400, 300));
        editor.addFocusListener(new FocusLostHandler(this));
        editor.setFont(new Font("Monospaced", Font.PLAIN, 12));
        editor.setCaretPosition(0);
        editor.setEditable(editable);
        add(new JScrollPane(editor), BorderLayout.CENTER);
    }

    private JToggleButton createToggleButton(String icon_path, Action action) {
        // The icon path is resolved relative to this class's package by Class.getResource.
        JToggleButton button = new JToggleButton(new ImageIcon(getClass().getResource(icon_path)));
        button.setBorderPainted(false);
        button.addActionListener(action);
        button.addActionListener(new FocusRequestListener(this));
        return button;
    }

    /**
     * Walks the rows as laid out in the editor: where a row ends on a character other than a
     * newline, a newline with that character's attributes is inserted after it, so each wrapped
     * row becomes its own line. A BadLocationException ends the walk silently and keeps the breaks
     * already inserted.
     */
    public void normalizeLineBreaks() {
        int offs;
        try {
            offs = Utilities.getRowEnd(editor, 0);
            StyledDocument doc = editor.getStyledDocument();
            while (offs < doc.getLength()) {
                String txt = doc.getText(offs, 1);
                if (!txt.equals("\n")) {
                    doc.insertString(offs + 1, "\n", doc.getCharacterElement(offs).getAttributes());
                }
                offs = Utilities.getRowEnd(editor, offs + 1);
            }
        } catch (BadLocationException e) {
        }
    }

    /**
     * Depth-first, so the leaves come out in document order.
     */
    private void collectLeaves(ArrayList fragments, Element elt) {
        if (elt.isLeaf()) {
            fragments.add(elt);
            return;
        }
        for (int i = 0; i < elt.getElementCount(); i++) {
            collectLeaves(fragments, elt.getElement(i));
        }
    }

    /**
     * Builds the style digits, then '#', then each run length ended by ';'. For example, leaves of
     * lengths 3, 2 and 4 with flags 1, 1 and 0 fold into runs 1 of 5 and 0 of 4, and the final
     * decrement makes it "10#5;3;".
     */
    private String encodeStyles(ArrayList fragments) {
        StringBuilder length_code = new StringBuilder(), style_code = new StringBuilder();
        int style, next_style;
        int length;
        length = elementLength((Element) fragments.get(0));
        style = getStyleFlags((Element) fragments.get(0));
        // The document's trailing implicit newline, held in the last leaf, is subtracted from the
        // final run.
        for (int i = 1; i < fragments.size(); i++) {
            next_style = getStyleFlags((Element) fragments.get(i));
            if (next_style == style) {
                length += elementLength((Element) fragments.get(i));
                continue;
            }
            style_code.append(style);
            length_code.append(length).append(";");
            style = next_style;
            length = elementLength((Element) fragments.get(i));
        }
        --length;
        style_code.append(style);
        length_code.append(length).append(";");
        return style_code.append("#").append(length_code).toString();
    }

    /**
     * A missing attribute counts as off; bold and underline together give 1 | 4 = 5.
     */
    final int getStyleFlags(Element leaf) {
        int style = 0;
        AttributeSet attrs = leaf.getAttributes();
        style |= flagValue(attrs.getAttribute(StyleConstants.Bold), STYLE_BOLD);
        style |= flagValue(attrs.getAttribute(StyleConstants.Italic), STYLE_ITALIC);
        style |= flagValue(attrs.getAttribute(StyleConstants.Underline), STYLE_UNDERLINE);
        return style;
    }

    private int flagValue(Object attr, int style_flag) {
        if (attr == null) {
            return 0;
        } else {
            return ((Boolean) attr).booleanValue() ? style_flag : 0;
        }
    }

    private int elementLength(Element leaf) {
        return leaf.getEndOffset() - leaf.getStartOffset();
    }

    /**
     * Clears the document, then takes one style digit at a time with the next length, adds the
     * lengths to get end offsets, and appends each slice with that style's attributes. For
     * "10#5;3;" and "HelloBye", "Hello" goes in bold and "Bye" plain. Attribute sets are cached
     * per style value.
     */
    private void applyEncodedStyles(String text, String style_data) throws BadLocationException {
        int divider_pos;
        String style_code, length_code;
        StringTokenizer length_tok;

        divider_pos = style_data.indexOf("#");
        style_code = style_data.substring(0, divider_pos);
        length_code = style_data.substring(divider_pos + 1, style_data.length());
        length_tok = new StringTokenizer(length_code, ";");

        Document doc = editor.getDocument();
        doc.remove(0, doc.getLength());

        HashMap styles = new HashMap();
        int style;
        int start_pos = 0, end_pos = 0;

        for (int i = 0; i < style_code.length(); i++) {
            style = Integer.parseInt(style_code.substring(i, i + 1));
            if (!styles.containsKey(style)) {
                styles.put(style, createAttributes(style));
            }
            end_pos += Integer.parseInt(length_tok.nextToken());
            doc.insertString(doc.getLength(), text.substring(start_pos, end_pos), (AttributeSet)styles.get(style));
            start_pos = end_pos;
        }
    }

    /**
     * All three attributes are set explicitly to true or false, so getStyleFlags reads back the
     * same digit.
     */
    private AttributeSet createAttributes(int style) {
        SimpleAttributeSet attrs;
        attrs = new SimpleAttributeSet();
        attrs.addAttribute(StyleConstants.Bold, (style & STYLE_BOLD) == STYLE_BOLD);
        attrs.addAttribute(StyleConstants.Italic, (style & STYLE_ITALIC) == STYLE_ITALIC);
        attrs.addAttribute(StyleConstants.Underline, (style & STYLE_UNDERLINE) == STYLE_UNDERLINE);
        return attrs;
    }

    /**
     * A non-empty style string rebuilds the text run by run, and any BadLocationException is
     * dropped. Otherwise a fresh document and editor kit are installed and the toggles are cleared
     * when a toolbar exists; the text is not inserted in that branch.
     */
    public void setEncodedContent(String text, String styles) {
        if (styles != null && styles.length() > 0) {
            try {
                applyEncodedStyles(text, styles);
            } catch (BadLocationException e) {
            }
        } else {
            editor.setDocument(new DefaultStyledDocument());
            editor.setEditorKit(new StyledEditorKit());
            if (boldButton != null) { // has toolbar
                resetButtons();
            }
        }
    }

    /**
     * Needs the toolbar, which is why setEncodedContent checks boldButton first.
     */
    final void resetButtons() {
        boldButton.setSelected(false);
        italicButton.setSelected(false);
        underlineButton.setSelected(false);
    }

    public String getTextWithLineEnds() {
        // Stores "\n" under the end-of-line property key used by Swing's DefaultEditorKit before
        // the text is read.
        editor.getDocument().putProperty("__EndOfLine__", "\n");
        return editor.getText();
    }

    /**
     * Returns the style half of the pair setEncodedContent takes, while the editor's text supplies
     * the other half.
     */
    public String getEncodedStyles() {
        Document doc;
        ArrayList fragments;
        doc = editor.getDocument();
        fragments = new ArrayList();
        collectLeaves(fragments, doc.getDefaultRootElement());
        return encodeStyles(fragments);
    }

    public JToggleButton getBoldButton() {
        return boldButton;
    }

    public JToggleButton getItalicButton() {
        return italicButton;
    }

    public JTextPane getEditor() {
        return editor;
    }

    public JToggleButton getUnderlineButton() {
        return underlineButton;
    }
    

}
