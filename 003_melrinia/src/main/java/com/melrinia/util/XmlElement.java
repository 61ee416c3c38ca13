package com.melrinia.util;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One element of the program's XML: a tag name, ordered attributes, child elements and text.
 * Documents (definitions, client.xml, settings, server answers) are parsed from a Reader or a
 * String and written back as compact XML text without a declaration; the caller's Reader or
 * Writer carries the encoding (Cp1251 for the program's own files).
 * <p>
 * Attribute values are kept as set (a String, a number, an Image...); the string getters return
 * their text, a byte[] value is written as Base64. Lookups by name or path ("a/b", "*",
 * "item[@NAME=x]") give the first match or null, lists are never null. Many members are other
 * names the callers use for the same thing.
 */
public class XmlElement {

    private static final Pattern STEP = Pattern.compile("\\[@([^=\\]]+)(?:=([^\\]]*))?\\]");

    private String name;
    private final LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();
    private final Vector<XmlElement> children = new Vector<XmlElement>();
    private String text;
    private XmlElement parent;

    private Hashtable entities;
    private boolean skipLeadingWhitespace;
    private boolean ignoreCase;

    public XmlElement() {
        this((String) null);
    }

    public XmlElement(String name) {
        this.name = name;
    }

    public XmlElement(boolean skipLeadingWhitespace) {
        this(null, skipLeadingWhitespace);
    }

    public XmlElement(String name, boolean skipLeadingWhitespace) {
        this.name = name;
        this.skipLeadingWhitespace = skipLeadingWhitespace;
    }

    public XmlElement(String name, String text) {
        this.name = name;
        this.text = text;
    }

    /**
     * @param entities extra entities (name to replacement text) known to the parser
     * @param skipLeadingWhitespace trim the text of parsed elements
     * @param ignoreCase match element names in lookups regardless of case
     */
    public XmlElement(Hashtable entities, boolean skipLeadingWhitespace, boolean ignoreCase) {
        this.entities = entities;
        this.skipLeadingWhitespace = skipLeadingWhitespace;
        this.ignoreCase = ignoreCase;
    }

    /**
     * A list of elements that is also an Enumeration over them, so callers may take it as a
     * Vector, a List or an Enumeration.
     */
    public static class Nodes extends Vector<XmlElement> implements Enumeration<XmlElement> {
        private int next;

        public boolean hasMoreElements() {
            return next < size();
        }

        public XmlElement nextElement() {
            if (next >= size()) {
                throw new NoSuchElementException();
            }
            return get(next++);
        }
    }

    // ---- name

    public String getName() {
        return name;
    }

    public String getTagName() {
        return getName();
    }

    public String getTag() {
        return getName();
    }

    public String getType() {
        return getName();
    }

    public String name() {
        return getName();
    }

    public String getOperation() {
        return getName();
    }

    public String action() {
        return getName();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTagName(String name) {
        setName(name);
    }

    // ---- text

    /** The element's text, or null when it has none. */
    public String getText() {
        return text;
    }

    public String getContent() {
        return getText();
    }

    public String text() {
        return getText();
    }

    public String getValue() {
        return getText();
    }

    /**
     * Sets the element's text. An element that has no name yet takes markup ("&lt;Client ...")
     * as the document it holds: it becomes that document's root, as parse does.
     */
    public void setText(String text) {
        if (name == null && text != null && text.trim().startsWith("<")) {
            try {
                parse(text);
                return;
            } catch (XmlTypeException e) {
                // not a document: kept as text
            }
        }
        this.text = text;
    }

    public void setContent(String text) {
        setText(text);
    }

    public void setValue(String text) {
        setText(text);
    }

    /** Text of the first element at the path, or null. */
    public String getChildValue(String path) {
        XmlElement e = getElement(path);
        return e == null ? null : e.getText();
    }

    // ---- attributes

    /** The value as set, or null when the attribute is absent. */
    public Object getObjectAttribute(String name) {
        if (name == null) {
            return null;
        }
        if (attributes.containsKey(name)) {
            return attributes.get(name);
        }
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            if (name.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    public Object getObjectAttribute(String name, Object defaultValue) {
        Object value = getObjectAttribute(name);
        return value == null ? defaultValue : value;
    }

    public Object getObject(String name) {
        return getObjectAttribute(name);
    }

    public Object getObject(String name, Object defaultValue) {
        return getObjectAttribute(name, defaultValue);
    }

    public Object getAttributeObject(String name) {
        return getObjectAttribute(name);
    }

    public Object rawAttr(String name) {
        return getObjectAttribute(name);
    }

    /** The value as text, or null when the attribute is absent. */
    public String getAttribute(String name) {
        return toText(getObjectAttribute(name));
    }

    /** The value as text, or defaultValue when the attribute is absent. */
    public String getAttribute(String name, String defaultValue) {
        String value = getAttribute(name);
        return value == null ? defaultValue : value;
    }

    public String getStringAttribute(String name) {
        return getAttribute(name);
    }

    public String getStringAttribute(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getAttributeValue(String name) {
        return getAttribute(name);
    }

    public String getAttributeValue(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getAttributeString(String name) {
        return getAttribute(name);
    }

    public String attributeValue(String name) {
        return getAttribute(name);
    }

    public String attributeValue(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String attr(String name) {
        return getAttribute(name);
    }

    public String attr(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String attrValue(String name) {
        return getAttribute(name);
    }

    public String attrValue(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String findAttribute(String name) {
        return getAttribute(name);
    }

    public String getProperty(String name) {
        return getAttribute(name);
    }

    public String getProperty(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    /**
     * The attribute's value as set or, with no such attribute, the first child element at that
     * path; null when neither exists. The caller's target type (String, XmlElement) is the type
     * it expects there.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String name) {
        Object value = getObjectAttribute(name);
        return (T) (value != null ? value : selectNode(name));
    }

    public String getValue(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getString(String name) {
        return getAttribute(name);
    }

    public String getString(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getStringValue(String name) {
        return getAttribute(name);
    }

    public String getTextValue(String name) {
        return getAttribute(name);
    }

    public String getContent(String name) {
        return getAttribute(name);
    }

    public String getContent(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getAttributeOr(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getAttributeOrDefault(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    public String getStringOrDefault(String name, String defaultValue) {
        return getAttribute(name, defaultValue);
    }

    /** The value as an int, 0 when absent; a value that is no number throws NumberFormatException. */
    public int getIntAttribute(String name) {
        return getIntAttribute(name, 0);
    }

    public int getIntAttribute(String name, int defaultValue) {
        String value = getAttribute(name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public int getInt(String name) {
        return getIntAttribute(name);
    }

    public int getIntValue(String name) {
        return getIntAttribute(name);
    }

    public int intAttr(String name) {
        return getIntAttribute(name);
    }

    /**
     * True for trueValue, false for falseValue; an absent attribute or any other value gives
     * defaultValue.
     */
    public boolean getBooleanAttribute(String name, String trueValue, String falseValue,
                                       boolean defaultValue) {
        String value = getAttribute(name);
        if (value == null) {
            return defaultValue;
        }
        if (value.equals(trueValue)) {
            return true;
        }
        if (value.equals(falseValue)) {
            return false;
        }
        return defaultValue;
    }

    public boolean getFlagAttribute(String name, String trueValue, String falseValue,
                                    boolean defaultValue) {
        return getBooleanAttribute(name, trueValue, falseValue, defaultValue);
    }

    public boolean getBoolean(String name, String trueValue, String falseValue,
                              boolean defaultValue) {
        return getBooleanAttribute(name, trueValue, falseValue, defaultValue);
    }

    public boolean boolAttr(String name, String trueValue, String falseValue,
                            boolean defaultValue) {
        return getBooleanAttribute(name, trueValue, falseValue, defaultValue);
    }

    /**
     * Sets the attribute (replacing one of the same name, in its place). A null value is kept as
     * set and is not written out.
     */
    public void setAttribute(String name, Object value) {
        if (value instanceof CharSequence) {
            value = value.toString();
        }
        String key = name;
        if (!attributes.containsKey(name)) {
            for (String k : attributes.keySet()) {
                if (k.equalsIgnoreCase(name)) {
                    key = k;
                    break;
                }
            }
        }
        attributes.put(key, value);
    }

    public void setIntAttribute(String name, int value) {
        setAttribute(name, Integer.valueOf(value));
    }

    public void setAttr(String name, String value) {
        setAttribute(name, value);
    }

    public void setValue(String name, String value) {
        setAttribute(name, value);
    }

    /** Whether any attribute holds a non-empty value. */
    public boolean hasValues() {
        for (Object value : attributes.values()) {
            String text = toText(value);
            if (text != null && text.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The attribute names in document order. */
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
    }

    public Enumeration<String> enumerateAttributeNames() {
        return getAttributeNames();
    }

    public Enumeration<String> attributeNames() {
        return getAttributeNames();
    }

    // ---- children

    public void addChild(XmlElement child) {
        child.parent = this;
        children.add(child);
    }

    public void appendChild(XmlElement child) {
        addChild(child);
    }

    public void removeChild(XmlElement child) {
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    public void removeNode(XmlElement child) {
        removeChild(child);
    }

    public int getChildCount() {
        return children.size();
    }

    public int countChildren() {
        return getChildCount();
    }

    /** A snapshot of the children, in document order. */
    public Nodes getChildren() {
        Nodes list = new Nodes();
        list.addAll(children);
        return list;
    }

    public Nodes children() {
        return getChildren();
    }

    public Nodes getChildList() {
        return getChildren();
    }

    public Nodes getChildrenList() {
        return getChildren();
    }

    public Nodes getChildNodes() {
        return getChildren();
    }

    public Nodes getChildElements() {
        return getChildren();
    }

    public Nodes childElements() {
        return getChildren();
    }

    public Nodes childList() {
        return getChildren();
    }

    public Nodes elements() {
        return getChildren();
    }

    public Nodes getElements() {
        return getChildren();
    }

    public Nodes getNodes() {
        return getChildren();
    }

    public Nodes getItems() {
        return getChildren();
    }

    public Nodes getChildMap() {
        return getChildren();
    }

    public Nodes enumerateChildren() {
        return getChildren();
    }

    public Nodes unwrap() {
        return getChildren();
    }

    /** The children's names, in document order. */
    public Vector<String> getChildNames() {
        Vector<String> names = new Vector<String>();
        for (XmlElement child : children) {
            names.add(child.name);
        }
        return names;
    }

    // ---- paths: "a/b/c", "*" for any name, "name[@attr=value]" to match an attribute

    /** Every element at the path below this one, in document order; empty when none. */
    public Nodes selectNodes(String path) {
        Nodes found = new Nodes();
        found.add(this);
        for (String step : path.split("/")) {
            if (step.length() == 0 || step.equals(".")) {
                continue;
            }
            Nodes next = new Nodes();
            for (XmlElement e : found) {
                for (XmlElement child : e.children) {
                    if (child.matches(step)) {
                        next.add(child);
                    }
                }
            }
            found = next;
        }
        return found;
    }

    /** The first element at the path below this one, or null. */
    public XmlElement selectNode(String path) {
        Nodes found = selectNodes(path);
        return found.isEmpty() ? null : found.get(0);
    }

    private boolean matches(String step) {
        int bracket = step.indexOf('[');
        String tag = (bracket < 0 ? step : step.substring(0, bracket)).trim();
        if (!tag.equals("*") && !(ignoreCase ? tag.equalsIgnoreCase(name) : tag.equals(name))) {
            return false;
        }
        if (bracket >= 0) {
            Matcher m = STEP.matcher(step.substring(bracket));
            while (m.find()) {
                String value = getAttribute(m.group(1).trim());
                if (value == null || (m.group(2) != null && !value.equals(unquote(m.group(2).trim())))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String unquote(String s) {
        if (s.length() > 1 && (s.charAt(0) == '\'' || s.charAt(0) == '"')
            && s.charAt(s.length() - 1) == s.charAt(0)) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public XmlElement select(String path) {
        return selectNode(path);
    }

    public XmlElement selectFirst(String path) {
        return selectNode(path);
    }

    public XmlElement selectElement(String path) {
        return selectNode(path);
    }

    public XmlElement getSingleNode(String path) {
        return selectNode(path);
    }

    public XmlElement getElement(String path) {
        return selectNode(path);
    }

    public XmlElement getChild(String path) {
        return selectNode(path);
    }

    public XmlElement getNamedChild(String path) {
        return selectNode(path);
    }

    public XmlElement child(String path) {
        return selectNode(path);
    }

    public XmlElement find(String path) {
        return selectNode(path);
    }

    public XmlElement findElement(String path) {
        return selectNode(path);
    }

    public XmlElement findChild(String path) {
        return selectNode(path);
    }

    public Nodes getNodes(String path) {
        return selectNodes(path);
    }

    public Nodes getChildren(String path) {
        return selectNodes(path);
    }

    public Nodes children(String path) {
        return selectNodes(path);
    }

    public Nodes getElements(String path) {
        return selectNodes(path);
    }

    public Nodes findAll(String path) {
        return selectNodes(path);
    }

    public Nodes getChildrenNamed(String path) {
        return selectNodes(path);
    }

    public Nodes getNamedChildren(String path) {
        return selectNodes(path);
    }

    public Nodes getChildrenByName(String path) {
        return selectNodes(path);
    }

    public Nodes childrenNamed(String path) {
        return selectNodes(path);
    }

    public Nodes elementsNamed(String path) {
        return selectNodes(path);
    }

    // ---- tree

    /** The top element of the tree this element is in. */
    public XmlElement getDocumentRoot() {
        XmlElement e = this;
        while (e.parent != null) {
            e = e.parent;
        }
        return e;
    }

    /** The names from the document root down to this element, joined by "/". */
    public String getPath() {
        return parent == null ? name : parent.getPath() + "/" + name;
    }

    /** A deep copy, detached from this element's parent. */
    public XmlElement copy() {
        XmlElement c = new XmlElement(entities, skipLeadingWhitespace, ignoreCase);
        c.name = name;
        c.text = text;
        c.attributes.putAll(attributes);
        for (XmlElement child : children) {
            c.addChild(child.copy());
        }
        return c;
    }

    /** Trims the text of this element and all below it; text left empty is dropped. */
    public void normalize() {
        if (text != null) {
            text = text.trim();
            if (text.length() == 0) {
                text = null;
            }
        }
        for (XmlElement child : children) {
            child.normalize();
        }
    }

    public void resolve() {
        normalize();
    }

    public void finish() {
        normalize();
    }

    // ---- reading

    /**
     * Replaces this element's content with the root element of the XML text and returns this
     * element. Malformed text throws XmlTypeException.
     */
    public XmlElement parse(String xml) {
        XmlElement root = new XmlElement(entities, skipLeadingWhitespace, ignoreCase);
        new Parser(xml).parseDocument(root);
        for (XmlElement child : children) {
            child.parent = null;
        }
        name = root.name;
        text = root.text;
        attributes.clear();
        attributes.putAll(root.attributes);
        children.clear();
        for (XmlElement child : root.children) {
            addChild(child);
        }
        return this;
    }

    public XmlElement parse(Reader reader) throws IOException {
        return parse(readAll(reader));
    }

    public XmlElement load(Reader reader) throws IOException {
        return parse(reader);
    }

    public XmlElement read(Reader reader) throws IOException {
        return parse(reader);
    }

    public XmlElement readFrom(Reader reader) throws IOException {
        return parse(reader);
    }

    public XmlElement parseFromReader(Reader reader) throws IOException {
        return parse(reader);
    }

    public static XmlElement readXml(Reader reader) throws IOException {
        return new XmlElement().parse(reader);
    }

    /** Reads the XML file at the path, in the encoding its declaration names (Cp1251 if none). */
    public XmlElement load(String path) throws IOException {
        byte[] data = Files.readAllBytes(new File(path).toPath());
        String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
        Matcher m = Pattern.compile("^\\s*<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)").matcher(head);
        return parse(new String(data, m.find() ? m.group(1) : "Cp1251"));
    }

    public XmlElement parseString(String xml) {
        return parse(xml);
    }

    public XmlElement loadText(String xml) {
        return parse(xml);
    }

    public XmlElement loadContent(String xml) {
        return parse(xml);
    }

    public static XmlElement makeFromString(String xml) {
        return new XmlElement().parse(xml);
    }

    public static XmlElement fromString(String xml) {
        return makeFromString(xml);
    }

    public static XmlElement fromXml(String xml) {
        return makeFromString(xml);
    }

    /** The XML text as the program's Cp1251 bytes. */
    public static byte[] toBytes(String xml) {
        try {
            return xml.getBytes("Cp1251");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    // ---- writing

    /** The element as compact XML text, without a declaration. */
    public String toString() {
        StringWriter w = new StringWriter();
        try {
            write(w);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    /** The element as XML text, one element a line, each level indented by the given spaces. */
    public String toString(int indent) {
        StringWriter w = new StringWriter();
        try {
            write(w, indent, 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return w.toString();
    }

    public void write(Writer writer) throws IOException {
        write(writer, -1, 0);
    }

    /** With indent < 0 everything goes on one line. */
    private void write(Writer writer, int indent, int level) throws IOException {
        if (indent >= 0) {
            for (int i = indent * level; i > 0; i--) {
                writer.write(' ');
            }
        }
        writer.write('<');
        writer.write(name);
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            String value = toText(e.getValue());
            if (value == null) {
                continue;
            }
            writer.write(' ');
            writer.write(e.getKey());
            writer.write("=\"");
            writer.write(escape(value, true));
            writer.write('"');
        }
        if (children.isEmpty() && (text == null || text.length() == 0)) {
            writer.write("/>");
        } else {
            writer.write('>');
            if (text != null) {
                writer.write(escape(text, false));
            }
            if (indent >= 0 && !children.isEmpty()) {
                writer.write('\n');
            }
            for (XmlElement child : children) {
                child.write(writer, indent, level + 1);
            }
            if (indent >= 0 && !children.isEmpty()) {
                for (int i = indent * level; i > 0; i--) {
                    writer.write(' ');
                }
            }
            writer.write("</");
            writer.write(name);
            writer.write('>');
        }
        if (indent >= 0) {
            writer.write('\n');
        }
    }

    public void writeTo(Writer writer) throws IOException {
        write(writer);
    }

    private static String toText(Object value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }

    protected static String escape(String s, boolean attribute) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String r;
            switch (c) {
                case '&': r = "&amp;"; break;
                case '<': r = "&lt;"; break;
                case '>': r = "&gt;"; break;
                case '"': r = attribute ? "&quot;" : null; break;
                case '\n': r = attribute ? "&#10;" : null; break;
                case '\r': r = "&#13;"; break;
                case '\t': r = attribute ? "&#9;" : null; break;
                default: r = null;
            }
            if (r != null && sb == null) {
                sb = new StringBuilder(s.length() + 16).append(s, 0, i);
            }
            if (sb != null) {
                if (r != null) {
                    sb.append(r);
                } else {
                    sb.append(c);
                }
            }
        }
        return sb == null ? s : sb.toString();
    }

    // ---- parser

    private final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        void parseDocument(XmlElement root) {
            skipMisc();
            if (!s.startsWith("<", pos)) {
                throw error("no root element");
            }
            parseElement(root);
        }

        /** Skips declarations, processing instructions, comments, DOCTYPE and whitespace. */
        private void skipMisc() {
            while (true) {
                while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == '\uFEFF')) {
                    pos++;
                }
                if (s.startsWith("<?", pos)) {
                    pos = end("?>", pos);
                } else if (s.startsWith("<!--", pos)) {
                    pos = end("-->", pos);
                } else if (s.startsWith("<!", pos)) {
                    skipDeclaration();
                } else {
                    return;
                }
            }
        }

        private void skipDeclaration() {
            int depth = 0;
            for (; pos < s.length(); pos++) {
                char c = s.charAt(pos);
                if (c == '[') {
                    depth++;
                } else if (c == ']') {
                    depth--;
                } else if (c == '>' && depth <= 0) {
                    pos++;
                    return;
                }
            }
            throw error("unterminated declaration");
        }

        private int end(String terminator, int from) {
            int i = s.indexOf(terminator, from);
            if (i < 0) {
                throw error("missing " + terminator);
            }
            return i + terminator.length();
        }

        private void parseElement(XmlElement e) {
            pos++; // '<'
            e.name = readName();
            while (true) {
                skipSpace();
                if (pos >= s.length()) {
                    throw error("unterminated tag <" + e.name);
                }
                char c = s.charAt(pos);
                if (c == '/') {
                    if (!s.startsWith("/>", pos)) {
                        throw error("'>' expected in <" + e.name);
                    }
                    pos += 2;
                    return;
                }
                if (c == '>') {
                    pos++;
                    break;
                }
                String attr = readName();
                skipSpace();
                if (pos >= s.length() || s.charAt(pos) != '=') {
                    throw error("'=' expected after " + attr);
                }
                pos++;
                skipSpace();
                if (pos >= s.length() || (s.charAt(pos) != '"' && s.charAt(pos) != '\'')) {
                    throw error("quoted value expected for " + attr);
                }
                char quote = s.charAt(pos++);
                int close = s.indexOf(quote, pos);
                if (close < 0) {
                    throw error("unterminated value of " + attr);
                }
                e.attributes.put(attr, decode(s.substring(pos, close)));
                pos = close + 1;
            }
            StringBuilder content = new StringBuilder();
            while (true) {
                int lt = s.indexOf('<', pos);
                if (lt < 0) {
                    throw error("missing </" + e.name + ">");
                }
                content.append(decode(s.substring(pos, lt)));
                pos = lt;
                if (s.startsWith("</", pos)) {
                    pos += 2;
                    String closing = readName();
                    if (!closing.equals(e.name)) {
                        throw error("</" + e.name + "> expected, found </" + closing + ">");
                    }
                    skipSpace();
                    if (pos >= s.length() || s.charAt(pos) != '>') {
                        throw error("'>' expected in </" + e.name);
                    }
                    pos++;
                    break;
                } else if (s.startsWith("<![CDATA[", pos)) {
                    int close = end("]]>", pos);
                    content.append(s, pos + 9, close - 3);
                    pos = close;
                } else if (s.startsWith("<!--", pos)) {
                    pos = end("-->", pos);
                } else if (s.startsWith("<?", pos)) {
                    pos = end("?>", pos);
                } else {
                    XmlElement child = new XmlElement(e.entities, e.skipLeadingWhitespace, e.ignoreCase);
                    parseElement(child);
                    e.addChild(child);
                }
            }
            String t = content.toString();
            if (e.skipLeadingWhitespace || t.trim().length() == 0) {
                t = t.trim();
            }
            e.text = t.length() == 0 ? null : t;
        }

        private String readName() {
            int start = pos;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c) || c == '/' || c == '>' || c == '=' || c == '<') {
                    break;
                }
                pos++;
            }
            if (pos == start) {
                throw error("name expected");
            }
            return s.substring(start, pos);
        }

        private void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        /** Replaces character and entity references; an unknown entity stays as written. */
        private String decode(String raw) {
            int amp = raw.indexOf('&');
            if (amp < 0) {
                return raw;
            }
            StringBuilder sb = new StringBuilder(raw.length());
            int i = 0;
            while (amp >= 0) {
                sb.append(raw, i, amp);
                int semi = raw.indexOf(';', amp);
                String ref = semi < 0 ? null : raw.substring(amp + 1, semi);
                String value = ref == null ? null : entity(ref);
                if (value == null) {
                    sb.append('&');
                    i = amp + 1;
                } else {
                    sb.append(value);
                    i = semi + 1;
                }
                amp = raw.indexOf('&', i);
            }
            return sb.append(raw, i, raw.length()).toString();
        }

        private String entity(String ref) {
            switch (ref) {
                case "amp": return "&";
                case "lt": return "<";
                case "gt": return ">";
                case "quot": return "\"";
                case "apos": return "'";
                default:
            }
            if (ref.startsWith("#")) {
                try {
                    int code = ref.startsWith("#x") || ref.startsWith("#X")
                        ? Integer.parseInt(ref.substring(2), 16) : Integer.parseInt(ref.substring(1));
                    return new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
            Object value = entities == null ? null : entities.get(ref);
            return value == null ? null : value.toString();
        }

        private XmlTypeException error(String message) {
            int line = 1;
            for (int i = 0; i < pos && i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    line++;
                }
            }
            return new XmlTypeException("XML error at line " + line + ": " + message);
        }
    }
}
