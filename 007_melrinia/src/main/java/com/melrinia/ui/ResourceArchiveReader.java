/*
 * Reads a stream that holds a text XML index followed by resource bodies. The constructor consumes
 * the index up to the first empty line and turns each child element into a SourceLink carrying a
 * name, a type and a length. nextResource then reads the bodies straight from the stream in index
 * order, so resources must be taken one after another without skipping.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ResourceArchiveReader {


    private InputStream input;
    private int dataOffset;

    /**
     * Walked once; nextResource consumes this enumeration and the stream together.
     */
    private Enumeration entries;

    public ResourceArchiveReader(InputStream input) throws IOException {
        this.input = input;
        readIndex();
    }

    private void readIndex() throws IOException {

        // the index runs up to the first empty line; pos counts every byte read, including that line break
        StringBuffer buffer = new StringBuffer();
        int pos = 0;
        int newlines = 0;
        int c;
        while ((c = input.read()) != -1) {
            pos++;

            // Two newlines in a row end the index. The first is kept in the buffer and the second
            // is not, but pos counts both: a 4-character index plus two newlines gives pos 6.
            if (c == '\n') {
                if (newlines != 0) {
                    break;
                }
                newlines++;
            } else {
                newlines = 0;
            }
            buffer.append((char) c);
        }

        XmlElement index = new XmlElement();
        index.parse(buffer.toString());

        Enumeration subelements = index.children();
        Vector entries = new Vector();

        while (subelements.hasMoreElements()) {
            XmlElement resource = (XmlElement) subelements.nextElement();

            String name = resource.getAttribute("name");
            int length = Integer.parseInt(resource.getAttribute("length"));
            dataOffset = pos + Integer.parseInt(resource.getAttribute("offset"));
            String type = resource.getAttribute("type");

            SourceLink link = new SourceLink(this);
            // The SourceLink's position holds the body length, its value holds the type and its
            // label holds the name.
            link.position = length;
            link.value = type;
            link.label = name;
            entries.addElement(link);
        }
        this.entries = entries.elements();

    }

    public boolean hasMoreResources() {
        return entries.hasMoreElements();
    }

    public NamedContent nextResource() throws IOException {
        if (!entries.hasMoreElements()) {
            throw new IllegalArgumentException("No more resources");
        }

        SourceLink link = (SourceLink) entries.nextElement();

        byte[] data = new byte[link.position];
        int pos = 0;

        // read may return fewer bytes than asked, so the loop repeats until exactly length bytes
        // are in; an early end of stream throws IOException.
        do {
            int read = input.read(data, pos, link.position - pos);
            if (read < 0) {
                throw new IOException("Unexpected end of stream encountered, incorrect resource.");
            }
            pos += read;
        } while (pos < link.position);

        NamedContent entry = new NamedContent(link.label, link.value, data);
        return entry;
    }

    public void close() throws IOException {
        this.input.close();
    }


}
