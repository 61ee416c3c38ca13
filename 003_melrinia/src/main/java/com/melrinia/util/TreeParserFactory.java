/*
 * Singleton that parses XML from a string, a Reader, a file or a path and wraps the root
 * XmlElement in a NodeWrapper as a PathNode. Load failures become ConfigParseException.
 */
package com.melrinia.util;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;

public final class TreeParserFactory {

    private static TreeParserFactory INSTANCE = new TreeParserFactory();

    private TreeParserFactory() {
    }

    public PathNode parse(String xmlContent) {
        XmlElement element = new XmlElement();
        try {
            element.loadText(xmlContent);
        } catch (Exception ex) {
            throw new ConfigParseException("Ошибка при парсинге файла", ex);
        }
        return new NodeWrapper(element);
    }

    public PathNode parse(Reader reader) {
        XmlElement element = new XmlElement();
        try {
            element.load(reader);
        } catch (Exception ex) {
            throw new ConfigParseException("Ошибка при парсинге файла", ex);
        }
        return new NodeWrapper(element);
    }

    public PathNode parseFile(File file) {
        try {
            // FileReader decodes with the platform default charset and is closed after parsing,
            // even when parsing fails.
            try (Reader reader = new FileReader(file)) {
                return parse(reader);
            }
        } catch (ConfigParseException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new ConfigParseException("File error: " + file.getAbsolutePath(), ex);
        }
    }

    public PathNode parseFile(String filePath) {
        return parseFile(new File(filePath));
    }

    public PathNode parse(XmlElement rootElement) {
        return new NodeWrapper(rootElement);
    }

    public static TreeParserFactory getInstance() {
        return INSTANCE;
    }

}
