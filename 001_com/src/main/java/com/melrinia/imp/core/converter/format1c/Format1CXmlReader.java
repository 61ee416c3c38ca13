/*
 * Streams an XML 1C file and turns each element named nodeName into one flat ImportDocument whose
 * keys are dot-joined element paths. readNext parses up to and through the next such element.
 * nextDocument hands that document out, merged with the header values taken so far from the
 * attributes of any СчетаПК element. Children of the pathListField element get a running index in
 * their key, so repeated list items stay apart. Limits on attribute count, key length and nesting
 * depth make oversized input fail with ImportException.
 */
package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.converter.AbstractFormatReader;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.melrinia.imp.core.utils.ImportUtils;
import com.sun.org.apache.xerces.internal.impl.PropertyManager;
import com.sun.org.apache.xerces.internal.impl.XMLStreamReaderImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

class Format1CXmlReader extends AbstractFormatReader {

    /**
     * Input limits: attributes per element, characters in a built key (checked in checkTagName)
     * and key stack depth inside a document node.
     */
    private static final int ATTRIBUTE_COUNT_LIMIT = 20;
    private static final int LENGTH_KEY_LIMIT = 200;
    private static final int INNER_TAG_LIMIT = 15;
    private static final String HN_CARD_ACCOUNT = "СчетаПК";
    private String nodeName;
    /**
     * Collects СчетаПК attributes across the whole file; because it is merged when a document is
     * returned, a document only gets header values parsed before it.
     */
    private ImportDocument header = new ImportDocument();
    /**
     * Full key of the element whose children are numbered; when null, no key ever matches, so no
     * numbering happens.
     */
    private String pathListField;
    /**
     * Created on the first readNext call and reused, so each call resumes where the previous one
     * stopped.
     */
    private XMLStreamReaderImpl xmlStreamReader;
    private final InputStreamReader isr;

    Format1CXmlReader(File inputFile, Charset charset, String nodeName) throws Exception {
        this(inputFile, charset, nodeName, null);
    }

    Format1CXmlReader(File inputFile, Charset charset, String nodeName, String pathListField) throws Exception {
        this.nodeName = nodeName;
        this.pathListField = pathListField;
        // The file is opened here with any BOM skipped, so close() is needed even if readNext is
        // never called.
        isr = new InputStreamReader(ImportUtils.skipBom(new FileInputStream(inputFile)), charset);

    }

    @Override
    public ImportDocument nextDocument() throws Exception {
        // The field is cleared before the document is returned, and header values are merged into
        // it at hand-off.
        if (hasDocument()) {
            ImportDocument document = this.document;
            this.document = null;
            document.putAll(header);
            return document;
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        isr.close();
        if (xmlStreamReader != null) {
            xmlStreamReader.close();
            xmlStreamReader = null;
        }
    }

    @Override
    protected boolean readNext() throws Exception {
         // A fresh document on each call; if the stream ends before another nodeName element, it
         // stays empty and false is returned.
         document = new ImportDocument();
        try {
            if (xmlStreamReader == null) {
                // External entities are switched off before the stream reader is built.
                PropertyManager propertyManager = new PropertyManager(PropertyManager.CONTEXT_READER);
                // внешние сущности не подгружаются
                propertyManager.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                xmlStreamReader = new XMLStreamReaderImpl(isr, propertyManager);
            }
            parseXml();
        } catch (XMLStreamException e) {
            throw new ImportException("Некорректный формат файла 1С", e);
        }
        return document.isEmpty() ? false : true;
    }

    /**
     * Skips forward to the next nodeName start tag, copying СчетаПК attributes into header on the
     * way, then parses that node and returns. Attributes of the nodeName element itself are not
     * read unless it is also СчетаПК.
     */
    private void parseXml() throws Exception {
        String localName;
        while (xmlStreamReader.hasNext()) {
            switch (xmlStreamReader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    localName = xmlStreamReader.getLocalName();
                    if (HN_CARD_ACCOUNT.equals(localName)) {
                        parseAttribute(HN_CARD_ACCOUNT, header);
                    }
                    if (nodeName.equals(localName)) {
                        parseNode();
                        return;
                    }
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    return;
            }
        }
    }

    /**
     * Entered just after the nodeName start tag, so the stack starts empty and that tag is not
     * part of any key; its end tag is met with an empty stack and ends the loop. Example:
     * <Плательщик><ИНН>123</ИНН></Плательщик> yields Плательщик.ИНН=123. With pathListField
     * "Строки", two <Строки><Сумма> items give Строки.0.Сумма and Строки.1.Сумма, because closing
     * each Строки raises listIndex. listIndex is local, so it restarts at 0 for each document.
     */
    private void parseNode() throws Exception {
        String localName;
        String key;
        String parentKey;
        Deque<String> keys = new ArrayDeque<>();
        int listIndex = 0;
        StringBuilder text = new StringBuilder();
        while (xmlStreamReader.hasNext()) {
            switch (xmlStreamReader.next()) {
                // Text can arrive in several chunks; they are joined in text and the same key is
                // rewritten with the joined value. Whitespace-only chunks are dropped.
                case XMLStreamConstants.CHARACTERS:
                    if (!xmlStreamReader.isWhiteSpace()) {
                        text.append(xmlStreamReader.getValue());
                        document.put(keys.peek(), text.toString());
                    }
                    break;
                case XMLStreamConstants.START_ELEMENT:
                    localName = xmlStreamReader.getLocalName();
                    // Attributes are keyed by the bare local name, not the full path, so
                    // same-named elements at different depths write the same attribute keys.
                    parseAttribute(localName, document);
                    // Text is reset at every start and end tag, so a parent does not get its
                    // children's text.
                    text.setLength(0);
                    key = makeKey(localName, keys.peek(), listIndex);
                    keys.push(key);
                    if (keys.size() > INNER_TAG_LIMIT) {
                        throw new ImportException("Некорректный формат файла 1С");
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    text.setLength(0);
                    parentKey = keys.peek();
                    if (parentKey == null) {
                        return;
                    }
                    // Closing a list element (its key is pathListField) moves on to the next list
                    // index.
                    if (parentKey.equals(pathListField)) {
                        listIndex++;
                    }
                    keys.pop();
                    break;
            }

        }
    }

    /**
     * Only direct children of a pathListField element get the index; deeper elements carry it
     * through their parent key. Both the local name and the joined key are checked against
     * LENGTH_KEY_LIMIT.
     */
    private String makeKey(String localName, String parentKey, int listIndex) {
        checkTagName(localName);
        if (parentKey == null) {
            return localName;
        }
        StringBuilder sb = new StringBuilder();
        if (parentKey.equals(pathListField)) {
            sb.append(parentKey).append('.').append(listIndex).append('.').append(localName);
        } else {
            sb.append(parentKey).append('.').append(localName);
        }
        checkTagName(sb.toString());
        return sb.toString();
    }

    /**
     * A null key passes.
     */
    private void checkTagName(String key) {
        if (key != null && key.length() > LENGTH_KEY_LIMIT) {
            throw new ImportException("Некорректный формат файла 1С");
        }
    }

    /**
     * Attributes without a local name are skipped; for prefix СчетаПК and attribute a, the value
     * is stored under СчетаПК.a.
     */
    private void parseAttribute(String key, ImportDocument destination) {
        int attrCount = xmlStreamReader.getAttributeCount();

        if (attrCount > ATTRIBUTE_COUNT_LIMIT) {
            throw new ImportException("Некорректный формат файла 1С");
        }

        if (attrCount > 0) {
            String atrrLocalName;
            String attrKey;
            for (int i = 0; i < attrCount; i++) {
                atrrLocalName = xmlStreamReader.getAttributeLocalName(i);

                if (atrrLocalName != null) {
                    attrKey = key + '.' + atrrLocalName;
                    checkTagName(attrKey);
                    destination.put(attrKey, xmlStreamReader.getAttributeValue(i));
                }
            }
        }
    }

}
