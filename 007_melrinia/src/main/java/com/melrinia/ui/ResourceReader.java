/*
 * Loads every resource in a resource file into an ObjectContent. After ResourceFile reads the
 * entry table, each entry's body is read in table order from the same stream, so the bodies must
 * follow the table in that order. Text-based types are decoded here, using the file header as the
 * charset name. Raw objects and string, file and localized resources are delegated to subclass
 * methods.
 */
package com.melrinia.ui;

import com.melrinia.entity.ElementInputStream;

import com.melrinia.util.RecordHeader2;

import com.melrinia.service.ObjectContent;

import com.melrinia.util.XmlElement;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Класс для чтения файла ресурсов
 */
abstract class ResourceReader {

    ObjectContent readResources(InputStream inputSource) throws Exception {
        ObjectContent resources = new ObjectContent();

        ResourceFile resFile = new ResourceFile(inputSource);
        int resourceCount = resFile.getEntryCount();

        for (int i = 0; i < resourceCount; i++) {
            RecordHeader2 entry = resFile.getEntry(i);
            int typeCode = entry.getFlags();
            // The entry's flags give the type code, and its offset field gives the body's byte
            // count.
            int byteCount = entry.getOffset();
            String resKey = entry.getName();

            Object obj = null;
            ElementInputStream bytesSource = new ElementInputStream(inputSource, byteCount);
            switch(typeCode)
            {
				case 1 :       obj = readText(bytesSource, resFile.getHeader()); break;
				case 2 :       obj = readDocument(bytesSource, resFile.getHeader()); break;
				case 5 :        obj = readRawObject(bytesSource, byteCount); break;
				// Types 0, 6 and 7 return nothing, so their entries are added with a null object.
				case 6 :		   readFileResource(bytesSource, byteCount, resKey); break;
				case 4 :       obj = readTextTree(bytesSource, resFile.getHeader()); break;
				case 0 :		   readStringResource(bytesSource, byteCount, resKey); break;
				case 7 :		   readLocalizedResource(bytesSource, byteCount, resKey, resFile.getHeader()); break;
				case 3 : obj = readBytes(bytesSource, byteCount);
                    break;
                default:
                    // An unknown type code aborts the whole load.
                    throw new RuntimeException("Unsupported resource type code: " + typeCode);
            }

            resources.add(resKey, obj, ResourceType.nameOf(typeCode));

        }
        return resources;
    }

    abstract Object readRawObject(ElementInputStream inputSource, int byteCount) throws IOException;

    abstract void readStringResource(ElementInputStream inputSource, int byteCount, String resKey) throws  IOException;

    abstract void readFileResource(ElementInputStream inputSource, int byteCount, String resKey) throws  IOException;

    abstract void readLocalizedResource(ElementInputStream inputSource, int byteCount, String resKey, String encoding) throws Exception;

    byte[] readBytes(InputStream inputSource, int count) throws IOException {
        byte[] bytes = new byte[count];
        int shift = 0;
        // Loops because a single read may return fewer bytes than asked for. A count of 0 gives an
        // empty array, and an early end of stream throws EOFException.
        while (shift < count) {
            int read = inputSource.read(bytes, shift, count-shift);
            if (read < 0) {
                throw new EOFException();
            }
            shift+= read;
        }
        return bytes;
    }

    private Object readText(InputStream inputSource, String encoding) throws IOException {
        // The reader is closed when parsing ends, which also closes the stream it wraps.
        try (BufferedReader txtReader = new BufferedReader(new InputStreamReader(inputSource, encoding))) {
            XmlElement el = new XmlElement();
            el.load(txtReader);
            return el;
        }

    }

    private Object readDocument(InputStream inputSource, String encoding) throws IOException {
        return PropertiesLoader.load(inputSource, encoding);
    }

    private Object readTextTree(InputStream inputSource, String encoding) throws IOException {
        XmlElement elem = (XmlElement) readText(inputSource, encoding);
        // Parses the body as XML first, then converts the element tree with RecordSet.fromXml.
        return convertTree(elem);
    }

    private Object convertTree(XmlElement elem) {
        return RecordSet.fromXml(elem);
    }

}
