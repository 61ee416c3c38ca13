package com.melrinia.imp.core.converter.ufebs;

import com.melrinia.imp.core.converter.AbstractFormatReader;
import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.exception.ImportException;
import com.sun.org.apache.xerces.internal.impl.PropertyManager;
import com.sun.org.apache.xerces.internal.impl.XMLStreamReaderImpl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

/**
 * Реализация AbstractFormatReader для документов типа бюджетное поручение(УФЭБС).
 *
 */
class FormatUfebsReader extends AbstractFormatReader implements AutoCloseable {

    // Ограничение, по которому подсчитывается количество рекурсивно повторяющихся тегов в пределах одного
    // документа.
    private static final int INNER_TAG_LIMIT = 15;

    // Ограничение на количество атрибутов в одном теге
    private static final int ATTRIBUTE_COUNT_LIMIT = 20;

    /** Анализатор документа */
    private XMLStreamReaderImpl xmlStreamReader;

    /**
     * Поток для чтения входного файла.
     */
    private InputStreamReader isr;

    /**
     * Необходимость объединения char блоков в один. Если параметр true, все данные объединяются.
     *
     * <p>По умолчанию {@code true}</p>
     */
    private boolean coalescingFlag;

    /**
     * Character data is coalesced by default so each text node arrives as one CHARACTERS event.
     */
    FormatUfebsReader(InputStreamReader reader) {
        this(reader, true);
    }

    FormatUfebsReader(InputStreamReader isr, boolean coalescingFlag) {
        this.isr = isr;
        this.coalescingFlag = coalescingFlag;
    }

    @Override
    public void close() throws XMLStreamException, IOException {
        // Closes the underlying reader, and with it the caller's stream.
        isr.close();
        if (xmlStreamReader != null) {
            xmlStreamReader.close();
            xmlStreamReader = null;
        }
    }

    /**
     * Reads one ED101 element per call into a fresh document; an empty document signals that no
     * more remain.
     */
    @Override
    protected boolean readNext() {
        document = new ImportDocument();

        try {
            // The parser is created lazily and reused, so successive calls continue from where the
            // previous ED101 ended.
            if (xmlStreamReader == null) {
                PropertyManager propertyManager = new PropertyManager(PropertyManager.CONTEXT_READER);
                propertyManager.setProperty(XMLInputFactory.IS_COALESCING, coalescingFlag);
                // External entities are disabled so input cannot make the parser fetch outside
                // resources.
                propertyManager.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                xmlStreamReader = new XMLStreamReaderImpl(isr, propertyManager);
            }
            parseXml();
        } catch (XMLStreamException e) {
            throw new ImportException("Некорректный формат файла УФЭБС", e);
        }

        return !document.isEmpty();
    }

    /**
     * Непосредственно разбор документа. Построчный разбор xml с записью тегов и их значения в {@link ImportDocument}.
     *
     * @throws XMLStreamException
     */
    private void parseXml() throws XMLStreamException {
        int eventType;
        while (xmlStreamReader.hasNext()) {
            switch (eventType = xmlStreamReader.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    // Everything outside ED101 elements is ignored; parsing stops after one ED101
                    // so each call returns one document.
                    if ("ED101".equals(xmlStreamReader.getLocalName())) {
                        parseNode(eventType);
                        return;
                    }
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    return;
            }

        }
    }

    /**
     * Разбор дочерних тегов. Встретив первый тег разбор начанается и завершается при нахождении закрывающего тега:
     * <example><ns:tag1> <ns:tag2>data 2</ns:tag2> data 1</ns:tag1></example>
     *
     * @param eventType Тип тега
     */
    private void parseNode(int eventType) throws XMLStreamException {
        Deque<String> paths = new ArrayDeque<>();

        while (xmlStreamReader.hasNext()) {
            switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:
                    // Заносим в paths строку вида ED101.AccDoc, чтобы получить путь <ED101 ...><AccDoc ...>...</AccDoc>...</ED101>
                    String elementName = xmlStreamReader.getLocalName();
                    // Attributes are read before pushing, so their keys are built from the parent
                    // path plus this element name.
                    parseAttribute(elementName, paths.peek());

                    String parent = paths.peek();

                    // Обрываем, не возвращая документ, при нарушении тнтервалов повторений
                    if (paths.size() > INNER_TAG_LIMIT) {
                        throw new ImportException("Некорректный формат файла УФЭБС");
                    }

                    paths.push(parent != null ? parent + '.' + elementName : elementName);
                    break;
                case XMLStreamConstants.CHARACTERS:
                    if (!xmlStreamReader.isWhiteSpace()) {
                        // Repeated elements with the same path overwrite earlier values; the last
                        // one wins.
                        document.put(paths.peek(), xmlStreamReader.getValue());
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    // Nested ED101 elements are not expected; the first ED101 end tag finishes the
                    // document and the stack is discarded.
                    if ("ED101".equals(xmlStreamReader.getLocalName())) {
                        return;
                    }
                    paths.pop();
                    break;
            }
            eventType = xmlStreamReader.next();
        }
    }

    /**
     * Разбор атрибутов тега осуществляется в формате {@code <tag attr0=":data";... attrN="data">.}
     * Таким образом, разбор идет по аналогии с обычным тегом с разница того, что содержимое тега находится в элементе.
     *
     * @param elementName Название тега
     * @param parent Содержимое родительского тега
     */
    private void parseAttribute(String elementName, String parent) {
        int attrCount;
        // More than 20 attributes on one tag aborts the import, bounding work per element.
        if ((attrCount = xmlStreamReader.getAttributeCount()) > ATTRIBUTE_COUNT_LIMIT) {
            throw new ImportException("Некорректный формат файла УФЭБС");
        } else if (attrCount > 0) {
            String localName;
            for (int i = 0; i < attrCount; i++) {
                //Берем название аттрибута только простым образом, по идее атрибуты не содержат префиксов.
                if ((localName = xmlStreamReader.getAttributeLocalName(i)) != null) {
                    document.put((parent != null ? parent + "." : "") + elementName + "." + localName, xmlStreamReader.getAttributeValue(i));
                }
            }
        }
    }
}
