package com.melrinia.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import com.melrinia.awtx.ImageLoader;
import com.melrinia.document.ObjectContent;
import com.melrinia.entity.ElementInputStream;
import com.melrinia.ui.ResourceType;

/**
 * Loads packed resource documents from a stream.
 */
public final class ResourceLoader {
    /**
     * Set once by the static initializer; when false, type 0 and type 6 records are skipped
     * instead of being handed to the interpreter.
     */
    private static boolean bundleAvailable;
    
    static {
        // the interpreter classes are optional at runtime
        try {
            // Only the presence of this class is tested; loading it here runs its static
            // initialization as well.
            Class.forName("com.melrinia._.l111l1ll1");
            bundleAvailable = true;
        } catch (ClassNotFoundException e) {
            bundleAvailable = false;
        }
    }
    
    private ResourceLoader() {
    }
    
    public static ObjectContent readDocument(final String namePrefix, final InputStream source) throws InterpreterException, LoadException, IOException {
        return readDocument(namePrefix, source, false);
    }
    
    /**
     * Reads a packed document from a stream.
     * @param namePrefix a prefix for the names of resources handed to the interpreter
     * @param source a stream to read from
     * @param lazyMode if true, resources for the interpreter are skipped
     * @return an instance of object content
     */
    public static ObjectContent readDocument(final String namePrefix, final InputStream source, boolean lazyMode) throws InterpreterException, LoadException, IOException {
        ObjectContent result = new ObjectContent();
        ResourceFile file = new ResourceFile(source);
        int records = file.getRecordCount();
        for (int i = 0; i < records; ++i) {
            RecordHeader2 header = file.getRecord(i);
            int resourceType = header.getFlags();
            String key = header.getName();
            Object data = null;
            // One wrapper per record over the shared stream, so records must be consumed strictly
            // in header order.
            ElementInputStream reader = new ElementInputStream(source, header.getOffset());
            switch (resourceType) {
                case 0:
                    if (bundleAvailable && !lazyMode) {
                        loadCachedResource(namePrefix + key, reader);
                    } else {
                        // Skipping still advances past the record's bytes so the next record
                        // starts at the right place; a null entry is still added for this key
                        // below.
                        reader.skip(header.getOffset());
                    }
                    break;
                case 1:
                    data = readTextResource(reader, file.getDescription());
                    break;
                case 2:
                    data = readObjectResource(reader, file.getDescription());
                    break;
                case 3:
                    // The header offset doubles as the byte count for raw payloads, so a record is
                    // read as exactly that many bytes.
                    data = readBytes(reader, header.getOffset());
                    break;
                case 4:
                    data = readTextModel(reader, file.getDescription());
                    break;
                case 5:
                    data = readImageBytes(reader, header.getOffset());
                    break;
                case 6:
                    if (bundleAvailable && !lazyMode) {
                        Object script = readSerialized(reader);
                        // The deserialized object must be a LineInfoProvider or this cast throws
                        // ClassCastException.
                        LispInterpreter.getInstance().addHook(namePrefix + key, (LineInfoProvider) script);
                    } else {
                        reader.skip(header.getOffset());
                    }
                    break;
                default:
                    // An unknown type code aborts the whole read; records already read are
                    // discarded with the partial result.
                    throw new RuntimeException("Unsupported resource type code: " + resourceType);
            }
            // Every record, including skipped interpreter ones, gets an entry, so the result has
            // one entry per record.
            result.add(key, data, ResourceType.nameOf(resourceType));
        }
        return result;
    }
    
    /**
     * Only type 4 records are returned, parsed as plain XmlElement rather than converted to a
     * model; an empty key list selects all of them.
     */
    public static ObjectContent readDocumentTypes(final String namePrefix, final InputStream source, final String ...keysToRead) throws IOException {
        ObjectContent result = new ObjectContent();
        ResourceFile file = new ResourceFile(source);
        int records = file.getRecordCount();
        List keys = Arrays.asList(keysToRead);
        for (int i = 0; i < records; ++i) {
            RecordHeader2 header = file.getRecord(i);
            int resourceType = header.getFlags();
            String key = header.getName();
            ElementInputStream reader = new ElementInputStream(source, header.getOffset());
            if (resourceType == 4 && (keys.isEmpty() || keys.contains(key))) {
                Object data = readTextResource(reader, file.getDescription());
                result.add(key, data, ResourceType.nameOf(resourceType));
            } else {
                reader.skip(header.getOffset());
            }
        }
        return result;
    }
    
    private static Object readTextResource(InputStream reader, String charset) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(reader, charset));
        try {
            XmlElement doc = new XmlElement();
            doc.parse(r);
            return doc;                
        } finally {
            // Closing the reader also closes the wrapper stream passed in.
            r.close();
        }
    }

    private static Object readObjectResource(InputStream reader, String charset) throws IOException {
        return PropertiesLoader.load(reader, charset);
    }
    
    private static Object loadCachedResource(final String key, final InputStream source) throws InterpreterException, LoadException {
        return LispInterpreter.getInstance().loadModule(key, source);
    }

    private static Object readSerialized(final InputStream source) {
        return LineInfoProvider.fromStream(source);
    }
    
    private static Object readBytes(final InputStream reader, int length) throws IOException {
        byte[] bytes = new byte[length];
        int offs = 0;
        while (offs < length) {
            int read = reader.read(bytes, offs, length - offs);
            // A stream ending before length bytes is an error rather than a short array; zero
            // length returns an empty array.
            if (read < 0) throw new EOFException();
            offs += read;
        }
        return bytes;
    }
    
    private static Object readTextModel(InputStream reader, String charset) throws IOException {
        return toModel((XmlElement) readTextResource(reader, charset));
    }
    
    private static Object toModel(XmlElement doc) {
        return new ConfigSection(doc);
    }
    
    private static Object readImageBytes(InputStream reader, int length) throws IOException {
        // The image is decoded from the full byte array read for this record.
        return new ImageLoader("", (byte[]) readBytes(reader, length)).getImage();
    }
}
