/*
 * Writes an XML document to a byte stream in Windows-1251, one element per line, ending each line
 * with CRLF and indenting four spaces per nesting level. Calls must come in a fixed order: begin
 * writes the declaration and the opening root tag and stores the root name, write may then be
 * called any number of times, and end closes the root. Each write renders a whole Tree of Tag
 * objects one level below the root by recursing through processTag. Attributes go into every
 * opening tag through buildTag.
 */
package com.melrinia.ibank.export.machine.opers.ufebs.writers;

import com.melrinia.ibank.export.MachineExportUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

public class UfebsOutputWriter {

    private static final String OPEN_TAG = "<{0}>";
    private static final String CLOSE_TAG = "</{0}>";
    private static final String ONE_LINE_TAG = "<{0}/>";

    private static final String WHITESPACE = " ";

    /**
     * Level 0 gets no padding in writeBlock, so the declaration and the root tags start at column
     * zero.
     */
    private static final int ROOT_INDENT_LEVEL = 0;
    private static final int INDENT_LENGTH = 4;

    private static final String ATTRIBUTE_TEMPLATE = "{0}=\"{1}\"";

    private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"WINDOWS-1251\"?>";

    private final OutputStream outputStream;

    private String rootTagName;

    public UfebsOutputWriter(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * Must be called first, because end reads the root name stored here.
     */
    public void begin(Tag rootTag) throws IOException {
        writeBlock(DECLARATION, ROOT_INDENT_LEVEL);
        String startRootTag = buildTag(rootTag);
        String formattedOpenTag = MessageFormat.format(OPEN_TAG, startRootTag);
        writeBlock(formattedOpenTag, ROOT_INDENT_LEVEL);
        rootTagName = rootTag.getName();
    }

    /**
     * Each call adds one top-level child of the root, starting at indent level 1, which is four
     * spaces.
     */
    public void write(Tag tag) throws IOException {
        processTag(tag, ROOT_INDENT_LEVEL + 1);
    }

    /**
     * The closing root tag is written without a trailing line break, so the output ends right
     * after it.
     */
    public void end() throws IOException {
        byte[] content = MessageFormat.format(CLOSE_TAG, rootTagName).getBytes("Cp1251");
        outputStream.write(content);
    }

    /**
     * Picks one of three layouts. A tag with no children and blank content becomes self-closing. A
     * tag with non-blank content goes on one line with its content, and any children are skipped.
     * Otherwise the open and close tags get their own lines, with the children between them one
     * level deeper.
     */
    private void processTag(Tag tag, int indentLevel) throws IOException {
        String tagContent = tag.getContent();
        if (tag.getChildren().isEmpty() && MachineExportUtils.isBlank(tagContent)) {
            String oneLineTag = MessageFormat.format(ONE_LINE_TAG, buildTag(tag));
            writeBlock(oneLineTag, indentLevel);
        } else if (MachineExportUtils.isNotBlank(tagContent)) {
            String formattedOpenTag = MessageFormat.format(OPEN_TAG, buildTag(tag));
            String formattedCloseTag = MessageFormat.format(CLOSE_TAG, tag.getName());
            writeBlock(formattedOpenTag + tagContent + formattedCloseTag, indentLevel);
        } else {
            String formattedOpenTag = MessageFormat.format(OPEN_TAG, buildTag(tag));
            writeBlock(formattedOpenTag, indentLevel);
            for (Tag childTag : tag.getChildren()) {
                processTag(childTag, indentLevel + 1);
            }
            String formattedCloseTag = MessageFormat.format(CLOSE_TAG, tag.getName());
            writeBlock(formattedCloseTag, indentLevel);
        }
    }

    private void writeBlock(String content, int indentLevel) throws IOException {
        String indent;
        if (indentLevel != ROOT_INDENT_LEVEL) {
            // The pattern is built first, for example "%8s%s" at level 2. Padding the single space
            // to width 8 yields eight spaces before the content.
            indent = String.format(MessageFormat.format("%{0}s%s", indentLevel * INDENT_LENGTH), WHITESPACE, content);
        } else {
            indent = content;
        }
        outputStream.write(indent.getBytes("Cp1251"));
        outputStream.write("\r\n".getBytes("Cp1251"));
    }

    /**
     * Returns the tag name followed by each attribute as key="value", separated by single spaces.
     * Example: name Doc with attribute ID=5 gives Doc ID="5".
     */
    private String buildTag(Tag tag) {
        StringBuilder builder = new StringBuilder();
        builder.append(tag.getName());
        for (Tag.Attribute attribute : tag.getAttributes()) {
            builder.append(WHITESPACE).append(MessageFormat.format(ATTRIBUTE_TEMPLATE, attribute.getKey(), attribute.getValue()));
        }
        return builder.toString();
    }
}
