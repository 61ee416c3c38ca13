package com.melrinia.util;

import java.io.IOException;

public class TextNode extends Node {
    /**
     * Holds the text until an attribute store exists; after that, getRawText reads the store's
     * text entry instead.
     */
    String text;

    private static final String TEXT_KEY = "text";

    /**
     Create a new TextNode representing the supplied (unencoded) text).

     @param text raw text
     @param baseUri base uri
     @see #createFromEncoded(String, String)
     */
    public TextNode(String text, String baseUri) {
        this.baseUri = baseUri;
        this.text = text;
    }

    @Override
    public String getNodeName() {
        return "#text";
    }

    /**
     Get the text content of this text node.
     @return Unencoded, normalised text.
     @see TextNode#getRawText()
     */
    public String getEscapedText() {
        // The result goes through whitespace normalisation; getRawText returns the text unchanged.
        return escapeText(getRawText());
    }

    /**
     Set the text content of this text node.
     @param text unencoded text
     @return this, for chaining
     */
    public TextNode setText(String text) {
        // Both copies are updated so the field and the store's text entry stay in step.
        this.text = text;
        if (attributes != null)
            attributes.put(TEXT_KEY, text);
        return this;
    }

    public String getRawText() {
        return attributes == null ? text : attributes.get(TEXT_KEY);
    }

    /**
     Test if this text node is blank -- that is, empty or only whitespace (including newlines).
     @return true if this document is empty or only whitespace, false if it contains any text content.
     */
    public boolean isBlank() {
        return StringUtil.isBlank(getRawText());
    }

    /**
     Split this text node into two nodes at the specified string offset. After splitting, this node will contain the
     original text up to the offset, and will have a new text node sibling containing the text after the offset.
     @param offset string offset point to split node at.
     @return the newly created text node containing the text after the offset.
     */
    public TextNode splitText(int offset) {
        // Offset 0 leaves this node empty, and the offset must stay below the length so the tail
        // is never empty. Splitting "hello" at 2 leaves "he" here and returns "llo".
        Preconditions.check(offset >= 0, "Split offset must be not be negative");
        Preconditions.check(offset < text.length(), "Split offset must not be greater than current text length");

        String head = getRawText().substring(0, offset);
        String tail = getRawText().substring(offset);
        setText(head);
        TextNode tailNode = new TextNode(tail, baseUri()); // the new text node
        if (parentNode() != null) // a detached node has no parent to receive the sibling
            parentNode().addChildren(siblingIndex() + 1, new Node[]{tailNode});
        return tailNode;
    }

    /**
     * Indents only when pretty-printing non-blank text that is either the first child of a
     * block-formatted element or, in outline mode, a node with siblings.
     */
    @Override
    void outerHtmlHead(Appendable accum, int depth, TransformParams params) throws IOException {
        // insert the text with a newline if it's important
        if ((params.prettyPrint() && ((siblingIndex() == 0 && parentNode instanceof Element2 && ((Element2) parentNode).tag().formatAsBlock() && !isBlank()) || (params.outline() && siblingNodes().size()>0 && !isBlank()) )))
            indent(accum, depth, params);

        // Whitespace is collapsed only when pretty-printing inside an element that does not
        // preserve whitespace.
        boolean normaliseWhite = params.prettyPrint() && parentNode() instanceof Element2 && !Element2.preserveWhitespace(parentNode());
        Entities.escape(accum, getRawText(), params, false, normaliseWhite, false);
    }

    @Override
    void outerHtmlTail(Appendable accum, int depth, TransformParams params) {}

    @Override
    public String toString() {
        return outerHtml();
    }

    /** Create a new TextNode from HTML encoded (aka escaped) data.
     @param encodedText Text containing encoded HTML (e.g. &amp;lt;)
     @return TextNode containing unencoded data (e.g. &lt;)
     */
    public static TextNode createFromEncoded(String encodedText, String baseUri) {
        // The encoded input is unescaped first, so the node holds unencoded text.
        String text = Entities.unescape(encodedText);
        return new TextNode(text, baseUri);
    }

    static String escapeText(String text) {
        return StringUtil.normaliseWhitespace(text);
    }

    static String stripLeading(String text) {
        // The anchor limits the match to the start, so only leading whitespace is removed.
        return text.replaceFirst("^\\s+", "");
    }

    static boolean endsWithSpace(StringBuilder accum) {
        // An empty builder returns false rather than reading charAt(-1).
        return accum.length() == 0 ? false : accum.charAt(accum.length() -1) == ' ';
    }

    /**
     * Creates the attribute store lazily, seeded with the current text under the text key. Every
     * attribute accessor below calls this first, so that key is always present when the store is
     * read.
     */
    private void ensureAttributes() {
        if (attributes == null) {
            attributes = new AttributeStore();
            attributes.put(TEXT_KEY, text);
        }
    }

    @Override
    public String getAttribute(String key) {
        ensureAttributes();
        return super.getAttribute(key);
    }

    @Override
    public AttributeStore getAttributes() {
        ensureAttributes();
        return super.getAttributes();
    }

    @Override
    public Node setAttribute(String key, String value) {
        ensureAttributes();
        return super.setAttribute(key, value);
    }

    @Override
    public boolean hasAttribute(String key) {
        ensureAttributes();
        return super.hasAttribute(key);
    }

    @Override
    public Node removeAttribute(String key) {
        ensureAttributes();
        return super.removeAttribute(key);
    }

    @Override
    public String absUrl(String key) {
        ensureAttributes();
        return super.absUrl(key);
    }
}
