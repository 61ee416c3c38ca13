/*
 * Markup node for a declaration such as <?name ...?> or <!name ...!>, where the bang flag chooses
 * the marker and the attributes are written between.
 */
package com.melrinia.util;

import java.io.IOException;

public class XmlDeclaration
extends MarkupNode {
    private final String name;
    private final boolean bang;

    public XmlDeclaration(String name, String baseUri, boolean bang) {
        super(baseUri);
        Preconditions.notNull((Object)name);
        this.name = name;
        this.bang = bang;
    }

    @Override
    public String getNodeName() {
        return "#declaration";
    }

    public String getName() {
        return this.name;
    }

    public String getContent() {
        // Renders the attributes and trims the surrounding whitespace.
        return this.attributes.toHtml().trim();
    }

    @Override
    void write(Appendable appendable, int depth, TransformParams transformParams) throws IOException {
        // For the name xml without bang, this writes <?xml, then the attributes, then ?>.
        appendable.append("<").append(this.bang ? "!" : "?").append(this.name);
        this.attributes.writeHtml(appendable, transformParams);
        appendable.append(this.bang ? "!" : "?").append(">");
    }

    /**
     * Writes nothing, since a declaration has no closing tag.
     */
    @Override
    void writeEnd(Appendable appendable, int depth, TransformParams transformParams) {
    }

    @Override
    public String toString() {
        return this.toMarkup();
    }
}
