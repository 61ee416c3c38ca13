/*
 * Text accumulator with a fixed indent of stepSize spaces; appendIndent adds that indent to the
 * text and getText returns everything gathered.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

class IndentBuffer {
    final XmlElement owner;
    private String indent;
    private StringBuffer buffer;

    public IndentBuffer(XmlElement owner, int stepSize) {
        this.owner = owner;
        buffer = new StringBuffer();
        StringBuffer indentSb = new StringBuffer(stepSize);
        for (int i = 0; i < stepSize; i++)
            indentSb.append(' ');
        indent = indentSb.toString();
    }

    public String getIndent() {
        return indent;
    }

    public void appendIndent() {
        buffer.append(indent);
    }

    public void reset() {
        // Removes the first indent-length characters: with stepSize 4 and eight spaces of text,
        // four spaces remain, and shorter text is emptied.
        buffer.delete(0, indent.length());
    }

    public String getText() {
        return buffer.toString();
    }
}
