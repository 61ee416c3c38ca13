package com.melrinia.util;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pull parser over an HTML body: each parse() call returns one text or table object built by the
 * handler, tracking open b, i and u tags so every text knows its formatting depth.
 */
public class HtmlParser {
    
    private static final Pattern TAG_PATTERN = Pattern.compile("</?(b|i|u)>", Pattern.CASE_INSENSITIVE);
    
    private static final int TOKEN_NONE = 0;
    private static final int TOKEN_EOF = 1;
    private static final int TOKEN_TAG_START = 2;
    
    // Tag start and tag end token types
    private static final int TOKEN_TAG_MASK = 6;
    
    // Token types which close a tag
    private static final int TOKEN_SKIP_MASK = 24;
    
    // All token types except whitespace
    private static final int TOKEN_ANY_MASK = -65;
    
    private Lexer lexer;
    
    private MarkupHandler handler;
    
    private int state;
    
    private boolean tokenPushedBack;
    
    // Bold, italic and underlined tag depths
    private int[] tagDepth = new int[3];

    public HtmlParser(Lexer lexer, MarkupHandler handler) {
        this.lexer = lexer;
        this.handler = handler;
    }
    
    // Returns the next parsed part of the body, or null when the body
    // has been read completely.

    public Object parse() throws IOException, ParseException {
        // Cases fall through on purpose: the first call seeks the body start tag and then reads
        // the first part at once; after the body end tag, state 2 makes every later call return
        // null.
        switch (state) {

            case 0:
                seekElement("body", null);
                state = 1;
            case 1:
                Object result = parseCell("body");
                if (result != null) {
                    return result;
                }
                state = 2;
        }
        return null;
    }
    
    // Seeks forward to the next start tag elementName or end tag endTagName.
    // Returns true if found start tag, false if found end tag.

    private boolean seekElement(String elementName, String endTagName) throws IOException, ParseException {
        boolean isEndTag = false;
        boolean done;
        do {
            isEndTag = nextToken(TOKEN_TAG_MASK, TOKEN_NONE) == 4;
            if (isEndTag) {
                done = lexer.tokenValue.equalsIgnoreCase(endTagName);
            } else {
                done = lexer.tokenValue.equalsIgnoreCase(elementName);
            }
            // Always read up to the end of the tag; self-closing tags do not count
            done = done & nextToken(TOKEN_SKIP_MASK, TOKEN_TAG_MASK) != 16;
        } while (!done);
        return !isEndTag;
    }
    
    // Reads tokens until one whose type is in the 'skip' bit mask and
    // returns its type. Throws a parser exception on end of file or on any
    // token type found in 'exceptTypes'.

    private int nextToken(int skip, int exceptTypes) throws IOException, ParseException {
        String msg;
        int typ = TOKEN_NONE;
        // End of file is always an error here, so no caller can loop forever past the end of
        // input.
        exceptTypes |= TOKEN_EOF;
        // Token types are single bits, so one type is matched against a mask with a bitwise and;
        // the loop starts at TOKEN_NONE, which matches no mask, so at least one token is always
        // read.
        while ((typ & skip) == 0) {
            // A pushed-back token is returned once more from the lexer's current type without
            // advancing, letting a caller peek one token ahead.
            if (tokenPushedBack) {
                tokenPushedBack = false;
                typ  = lexer.tokenType;
            } else {
                typ = lexer.nextToken();
            }
            if ((typ & exceptTypes) != 0) {
                switch (typ) {
                case TOKEN_EOF:
                    msg = "Unexpected end of file";
                    break;
                default:
                    msg = "Token of this type not allowed here";
                    break;
                }
                throw new ParseException(msg, lexer.getPosition());
            }
        }
        return typ;
    }
    
    // Parses the next part of an element: a nested table or a piece of text.
    // Attributes in the tags are ignored. Returns null at the end tag.

    private Object parseCell(String endTagName) throws IOException, ParseException {
        StringBuilder builder = new StringBuilder();
        while (true) {
            // Closing-tag tokens are rejected here because every tag handled below consumes its
            // own closing token.
            int typ = nextToken(TOKEN_ANY_MASK, TOKEN_SKIP_MASK);
            String val = lexer.tokenValue;
            switch (typ) {
            case TOKEN_TAG_START:
                if (val.equalsIgnoreCase("table")) {
                    // Start of nested table
                    return parseTable(parseAttributes());
                }
                nextToken(TOKEN_SKIP_MASK, TOKEN_NONE);
                if (val.equalsIgnoreCase("br")) {
                    // A line break before any text yields a text holding only the tags collected
                    // so far, so each break still produces one part.
                    return makeText(builder.toString());
                }
                if (val.equalsIgnoreCase("b") || val.equalsIgnoreCase("i") || val.equalsIgnoreCase("u")) {
                    builder.append('<').append(val).append('>');
                    continue;
                }
                continue;
            case 4:
                nextToken(TOKEN_SKIP_MASK, TOKEN_NONE);
                if (val.equalsIgnoreCase(endTagName)) {
                    // End of this element
                    return null;
                }
                if (val.equalsIgnoreCase("b") || val.equalsIgnoreCase("i") || val.equalsIgnoreCase("u")) {
                    builder.append("</").append(val).append('>');
                    continue;
                }
                continue;
            default:
                // The first plain token is left for parseText, which starts its text with the tags
                // collected so far.
                tokenPushedBack = true;
                return parseText(endTagName, builder);
            }
        }
    }
    
    // Parses attributes of a tag
    // The return value is a Map with String keys (attribute names in lower
    // case) and String values

    private Map parseAttributes() throws IOException, ParseException {
        Map map = new HashMap();
        while (true) {
            // Accepts only names (256) and tag close (8); any other token in a tag is a parse
            // error.
            int typ = nextToken(256 | 8, TOKEN_ANY_MASK & ~(256 | 8));
            if (typ == 8) {
                break;
            }
            String attrName = lexer.tokenValue.toLowerCase();
            typ = nextToken(256 | 32 | 8, TOKEN_ANY_MASK & ~(256 | 32 | 8));
            // An attribute without '=' is read and dropped; with '=' the quoted value (128) is
            // stored, and a repeated name keeps the last value.
            if (typ == 32) {
                nextToken(128, TOKEN_ANY_MASK & ~128);
                map.put(attrName, lexer.tokenValue);
            } else {
                tokenPushedBack = true;
            }
        }
        return map;
    }
    
    private Object makeText(String text) {
        // The handler receives the depths as they were before this text, copied so later updates
        // do not change them; depths after the text's own tags take effect for the next part only.
        int[] depth = new int[3];
        System.arraycopy(tagDepth, 0, depth, 0, depth.length);
        Object result = handler.createText(text, depth);
        updateTagDepth(text);
        return result;
    }
    
    private void updateTagDepth(String text) {
        Matcher m = TAG_PATTERN.matcher(text);
        // Depths are not clamped, so a stray closing tag can drive a depth below zero.
        while (m.find()) {
            String tag = m.group().toLowerCase();
            if (tag.equals("<b>")) {
                tagDepth[0]++;
            } else if (tag.equals("</b>")) {
                tagDepth[0]--;
            } else if (tag.equals("<i>")) {
                tagDepth[1]++;
            } else if (tag.equals("</i>")) {
                tagDepth[1]--;
            } else if (tag.equals("<u>")) {
                tagDepth[2]++;
            } else if (tag.equals("</u>")) {
                tagDepth[2]--;
            }
        }
    }
    
    // Collects text up to the end tag, a nested table or a line break
    // and returns it as a text object of the handler

    private Object parseText(String endTagName, StringBuilder builder) throws IOException, ParseException {
        while (true) {
            int typ = nextToken(-1, TOKEN_SKIP_MASK);
            String val = lexer.tokenValue;
            switch (typ) {
            case 64:
                builder.append(' ');
                continue;
            case 256:
                builder.append(val);
                continue;
            case 128:
                builder.append('"').append(val).append('"');
                continue;
            case 32:
                builder.append('=');
                continue;
            case 4:
                if (val.equalsIgnoreCase(endTagName)) {
                    // The end tag is pushed back so the next parseCell call sees it and returns
                    // null for the element.
                    tokenPushedBack = true;
                    // End of this element
                    return makeText(builder.toString());
                }
                // A closing tag's terminator is consumed here, as in parseCell, before the next
                // token is read.
                nextToken(8, TOKEN_NONE);
                if (val.equalsIgnoreCase("b") || val.equalsIgnoreCase("i") || val.equalsIgnoreCase("u")) {
                    builder.append("</").append(val).append('>');
                    continue;
                }
                continue;
            default:
                if (val.equalsIgnoreCase("table")) {
                    // Pushed back so the following parseCell call opens the nested table with its
                    // attributes.
                    tokenPushedBack = true;
                    // Start of nested table
                    return makeText(builder.toString());
                }
                nextToken(TOKEN_SKIP_MASK, TOKEN_NONE);
                if (val.equalsIgnoreCase("br")) {
                    return makeText(builder.toString());
                }
                if (val.equalsIgnoreCase("b") || val.equalsIgnoreCase("i") || val.equalsIgnoreCase("u")) {
                    builder.append('<').append(val).append('>');
                    continue;
                }
                continue;
            }
        }
    }
    
    // Parses the rows and cells of a table into a table object of the handler
    
    private Object parseTable(Map attribList) throws IOException, ParseException {
        ListSelectionListener2 tbl = handler.createTable();
        
        // Parse table width
        String s = (String)attribList.get("width");
        // Only percentage widths are used; "50.5%" gives 50 after truncation, and a value that is
        // not a number leaves the table unchanged.
        if (s != null && s.endsWith("%")) {
            try {
                float val = Float.parseFloat(s.substring(0, s.length() - 1));
                tbl.setSelection((int)val);
            } catch (NumberFormatException e) {
            }
        }
        // Rows and cells are found by seeking, so any tokens between them are skipped; the loop
        // ends at the table's end tag.
        while (seekElement("tr", "table")) {
            // Row
            List rowList = new ArrayList();
            while (seekElement("td", "tr")) {
                // Cell
                List cellList = new ArrayList();
                for (Object part = parseCell("td"); part != null; part = parseCell("td")) {
                    cellList.add(part);
                }
                rowList.add(handler.createCell(cellList));
            }
            // Called once per row with the list holding only that row's cells.
            tbl.setItems(rowList);
        }
        return tbl;
    }
}
