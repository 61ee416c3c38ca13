/*
 * Streams an XML file, optionally gzip-compressed, through a StAX reader and passes each element
 * whose tag matches a registered handler to that handler as an XmlElement. Handlers are registered
 * by local name or by a "parent/child" path before parse() is called. doParse keeps a linked stack
 * of ParentTag entries for open elements, which serves both the path lookup and the closing-tag
 * bookkeeping. For a matched element, parseContent first reads its text; then either a
 * NodeEnumeration lets the handler pull whole child subtrees, built recursively by parseElement,
 * or the main loop keeps scanning the children itself. doParse, parseContent and the enumeration
 * all advance the same reader, so the stack is handed back through Content and the closeParent
 * flag.
 */
package com.melrinia.pc_banking.xml;

import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import static javax.xml.stream.XMLStreamConstants.CHARACTERS;
import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

/**
 * Парсер XML-файла.
 */
public class XmlFileParser {
    private final File xmlFile;
    private final String encoding;
    private final boolean gzip;

    /**
     * Keyed by local tag name or by "parentName/tag"; when both match, the plain name wins.
     */
    private final Map<String, AbstractNodeHandler> handlers;

    public XmlFileParser(File xmlFile, String encoding) {
        this(xmlFile, encoding, false);
    }

    /**
     * When gzip is true the file bytes are gunzipped before being decoded with encoding; the file
     * is not opened until parse().
     */
    public XmlFileParser(File xmlFile, String encoding, boolean gzip) {
        this.xmlFile = xmlFile;
        this.encoding = encoding;
        this.gzip = gzip;

        this.handlers = new HashMap<>();
    }

    /**
     * Добавление слушателя для определенного тега.
     *
     * @param tag имя тэга
     * @param handler обработчик тэга
     */
    public void addNodeListener(String tag, AbstractNodeHandler handler) {
        // Each key holds one handler; registering the same tag or path twice is rejected instead
        // of replacing the first handler.
        if (handlers.containsKey(tag)) {
            throw new IllegalArgumentException("Слушатель с таким именем уже существует");
        }
        handlers.put(tag, handler);
    }

    /**
     * Разбор XML-файла с вызовом зарегистрированных обработчиков.
     */
    public void parse() throws Exception {
        // The inner finally closes the StAX reader before try-with-resources closes this reader
        // chain, so the stream stays open for the whole parse.
        try (
            Reader reader =
                new BufferedReader(
                    new InputStreamReader(
                        gzip ? new GZIPInputStream(new FileInputStream(xmlFile)) : new FileInputStream(xmlFile),
                        encoding
                    )
                );
        ) {
            XMLStreamReader parser = null;
            try {
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // внешние сущности не загружаются
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                parser = factory.createXMLStreamReader(reader);
                doParse(parser);
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        } catch (XMLStreamException e) {
            // Only XMLStreamException is wrapped here; exceptions thrown by handlers propagate
            // unchanged.
            throw new RuntimeException("Ошибка при разборе XML-файла", e);
        }
    }

    /**
     * Рассбор xml-файла.
     *
     * @param parser разборщик.
     */
    private void doParse(XMLStreamReader parser) throws Exception {
        // Top of a linked stack of open element names; null means no element is open yet.
        ParentTag parent = null;
        // Set when parseContent has already moved the reader onto a child's start tag that no
        // enumeration will consume, so the next iteration handles that child without calling
        // next().
        boolean reuseStart = false;
        while (parser.hasNext()) {
            int event = reuseStart ? START_ELEMENT : parser.next();
            reuseStart = false;
            switch(event) {
                case START_ELEMENT: {
                    String tag = parser.getLocalName();
                    AbstractNodeHandler handler = handlers.get(tag);
                    // Path lookup uses only the immediate parent: a handler under "doc/row"
                    // matches <row> inside <doc>, but not inside <doc><set>.
                    if (handler == null && parent != null && parent.name != null) {
                        handler = handlers.get(parent.name + "/" + tag);
                    }

                    // Pushed whether or not a handler matched, so closing tags and later path
                    // lookups see every open element.
                    parent = new ParentTag(tag, parent);
                    if (handler != null) {
                        // создаём узел
                        XmlElement node = new XmlElement(new Hashtable(), true, false);
                        node.setName(tag);

                        // добавляем атрибуты к узлу
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            // Attribute names are local names without prefix; names and values are
                            // both trimmed.
                            node.setAttribute(parser.getAttributeLocalName(i).trim(), parser.getAttributeValue(i).trim());
                        }

                        // присваиваем узлу контент
                        boolean emptyNode = false; // признак узла без дочерних узлов
                        String nextTag = null;
                        Content content;
                        // Skipped for the root element (parent.parent is null), so a root handler
                        // gets no content. parseContent returns null only if the stream ends.
                        if (parent.parent != null && (content = parseContent(parser, parent)) != null) {
                            node.setContent(content.content);
                            // parseContent has popped this element if it reached its closing tag.
                            parent = content.parent;
                            if (content.event == START_ELEMENT) { // за контентом следует дочерний тэг
                                // определяем следующий тэг
                                nextTag = parser.getLocalName();
                            } else if (content.event == END_ELEMENT) { // узел закрылся сразу после контента
                                emptyNode = true;
                            }
                        }

                        NodeEnumeration child = null;
                        if (emptyNode) {
                            // The closing tag is already consumed and popped, so the handler gets
                            // an enumeration with no children even when loadChild is false.
                            child = makeEmptyEnumeration(parser, parent, tag);
                        } else if (handler.isLoadChild()) {
                            // With nextTag set, the reader already sits on the first child's start
                            // tag, so first=true makes the enumeration parse that tag without
                            // advancing.
                            child = nextTag != null
                                ? new NodeEnumeration(parser, parent, nextTag, true)
                                : new NodeEnumeration(parser, parent, tag);
                        } else if (nextTag != null) {
                            // дочерний тэг уже прочитан, обрабатываем его на следующем шаге
                            reuseStart = true;
                        }

                        // The stack is popped below only if the handler drains child up to the
                        // closing tag; if it stops early, the remaining children and the closing
                        // tag are seen by this loop.
                        handler.handle(node, child);
                        // For an empty node parseContent already popped the entry, so popping
                        // again here would drop the enclosing element.
                        if (!emptyNode) {
                            // при окончании загрузки дочерних узлов поднимаем родительский тэг
                            if (child != null && child.closeParent) {
                                parent = parent.parent;
                            }
                        }
                    }

                    break;
                }
                case END_ELEMENT:
                    // Pops only when the closing name matches the top entry; any other closing tag
                    // leaves the stack unchanged.
                    if (parent != null && parser.getLocalName().equals(parent.name)) {
                        parent = parent.parent;
                    }
                    break;
                case CHARACTERS: // пропускаем '\n\t' для обычного узла и '\n\r' для пустого узла, например <node />
                    break;
            }
        }
    }

    /**
     * Reads text up to the next start or end tag and returns it together with the event that
     * stopped the scan and the possibly popped stack.
     */
    private Content parseContent(XMLStreamReader parser, ParentTag parent) throws XMLStreamException {
        StringBuilder content = new StringBuilder();

        while (parser.hasNext()) {
            int event = parser.next();
            switch (event) {
                case START_ELEMENT:
                    return new Content(getCleanContent(content.toString()), event, parent);
                case CHARACTERS:
                    // Whitespace-only chunks are kept only after some text has been collected, and
                    // getCleanContent trims the tail: events "\n  ", "abc", "\n" give "abc".
                    if (parser.isWhiteSpace()) {
                        if (content.length() > 0) {
                            content.append(parser.getText());
                        }
                    } else {
                        content.append(parser.getText());
                    }
                    break;
                case END_ELEMENT:
                    // This closing tag belongs to the element just pushed, so it is popped before
                    // returning.
                    if (parent != null && parser.getLocalName().equals(parent.name)) {
                        parent = parent.parent;
                    }
                    return new Content(getCleanContent(content.toString()), event, parent);
            }
        }
        return null;
    }

    /**
     * Создание импровизированного пустого перечислителя.
     */
    private NodeEnumeration makeEmptyEnumeration(final XMLStreamReader parser, final ParentTag parent, final String tag) {
        // closeParent stays false here, which fits because the element's closing tag was already
        // consumed.
        return new NodeEnumeration(parser, parent, tag) {
            @Override
            public boolean hasMoreElements() {
                return false;
            }
            @Override
            public XmlElement nextElement() {
                throw new NoSuchElementException();
            }
        };
    }

    /**
     * Перечислитель дочерних узлов.
     */
    static class NodeEnumeration implements Enumeration<XmlElement> {
        /**
         * Advances the shared reader lazily: each hasMoreElements reads one whole child subtree
         * into current, and nextElement hands it over.
         */
        private final XMLStreamReader parser;
        private final ParentTag parent;
        private final String currentTag;
        private XmlElement current;
        private boolean first;
        private boolean end;
        /**
         * Tells doParse that the owning element's closing tag was consumed here, so its stack
         * entry must be popped.
         */
        private boolean closeParent;

        private NodeEnumeration(XMLStreamReader parser, ParentTag parent, String currentTag) {
            this(parser, parent, currentTag, false);
        }

        private NodeEnumeration(XMLStreamReader parser, ParentTag parent, String currentTag, boolean first) {
            this.parser = parser;
            this.parent = parent;
            this.currentTag = currentTag;
            this.first = first;
        }

        @Override
        public boolean hasMoreElements() {
            if (end) {
                return false;
            }

            // A cached element is kept, so repeated hasMoreElements calls don't skip children.
            if (current != null) {
                return true;
            } else {
                try {
                    while (parser.hasNext()) {
                        int event = first ? START_ELEMENT : parser.next();
                        first = false;
                        switch (event) {
                            case START_ELEMENT:
                                current = parseElement(parser, event);
                                return current != null;
                            case END_ELEMENT:
                                // parent.name is always the owning element's name, and currentTag
                                // is either that name or the first child's name, so the owning
                                // element's closing tag ends the enumeration.
                                if (parser.getLocalName().equals(currentTag)
                                    || (parent != null && parser.getLocalName().equals(parent.name))
                                ) {
                                    closeParent = true;
                                    end = true;
                                    return false;
                                }

                                // Other closing tags and the text between children are skipped.
                                break;
                        }
                    }
                } catch (XMLStreamException e) {
                    throw new RuntimeException("Ошибка при разборе XML", e);
                }
            }

            // Reached when the stream ends; in that case end stays false and closeParent is not
            // set.
            return false;
        }

        @Override
        public XmlElement nextElement() {
            // nextElement never reads from the reader, so hasMoreElements must be called before
            // each nextElement.
            if (end || current == null) {
                throw new NoSuchElementException();
            }

            XmlElement element = current;
            current = null;
            return element;
        }

        /**
         * The first pass uses the given START_ELEMENT without advancing, nested start tags
         * recurse, and only the element's own text is gathered, with the same whitespace rule as
         * parseContent; returns null if the stream ends first.
         */
        private XmlElement parseElement(XMLStreamReader parser, int event) throws XMLStreamException {
            String tag = null;
            StringBuilder content = new StringBuilder();
            XmlElement element = new XmlElement(new Hashtable(), true, false);

            while(parser.hasNext()) {
                event = tag == null ? event : parser.next();
                switch (event) {
                    case START_ELEMENT:
                        if (tag == null) {
                            tag = parser.getLocalName();
                            element.setName(tag);

                            // добавляем атрибуты к узлу
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                element.setAttribute(parser.getAttributeLocalName(i).trim(), parser.getAttributeValue(i).trim());
                            }
                        } else {
                            // дочерний узел
                            XmlElement subElement = parseElement(parser, event);
                            if (subElement != null) {
                                element.addChild(subElement);
                            }
                        }
                        break;
                    case CHARACTERS:
                        if (parser.isWhiteSpace()) {
                            if (content.length() > 0) {
                                content.append(parser.getText());
                            }
                        } else {
                            content.append(parser.getText());
                        }
                        break;
                    case END_ELEMENT:
                        // Child closing tags are consumed by the recursive calls, so the first
                        // matching name here is this element's own.
                        if (parser.getLocalName().equals(tag)) {
                            element.setContent(getCleanContent(content.toString()));
                            return element;
                        }
                }
            }

            return null;
        }
    }

    /**
     * Обработанный котент тэга.
     */
    static class Content {
        /**
         * The node's text, the event that ended the scan (START_ELEMENT or END_ELEMENT), and the
         * stack after the scan.
         */
        private final String content;
        private final int event;
        private final ParentTag parent;

        private Content(String content, int event, ParentTag parent) {
            this.content = content;
            this.event = event;
            this.parent = parent;
        }
    }

    /**
     * Обертка для родительского тэга.
     */
    static class ParentTag {
        /**
         * Immutable stack node: pushing creates a new node, and popping moves back to parent.
         */
        private final String name;
        private final ParentTag parent;

        private ParentTag(String name, ParentTag parent) {
            this.name = name;
            this.parent = parent;
        }
    }

    /**
     * Удаление завершающих символов '\n', '\t', ' ', '\r' в указанной строке.
     */
    private static String getCleanContent(String content) {
        // Removes one trailing whitespace char per pass; lastIndexOf lands on the char just
        // matched, so "ab \n" becomes "ab " and then "ab". Leading whitespace is kept.
        if (content != null && !content.isEmpty()) {
            Character whiteSpace;
            while ((whiteSpace = getWhiteSpace(content)) != null) {
                content = content.substring(0, content.lastIndexOf(whiteSpace));
            }
        }

        return content;
    }

    /**
     * Returns the last char if it is '\n', '\t', ' ' or '\r', otherwise null; an emptied string
     * also gives null and ends the loop.
     */
    private static Character getWhiteSpace(String content) {
        if (content.isEmpty()) {
            return null;
        }

        switch (content.charAt(content.length() - 1)) {
            case '\n':
            case '\t':
            case ' ':
            case '\r':
                return content.charAt(content.length() - 1);
        }
        return null;
    }
}
