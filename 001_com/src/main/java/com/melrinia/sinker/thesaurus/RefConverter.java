/*
 * Converts reference records (AbstractRef) to and from Content key/value maps and a line-based
 * text form. Field names, ids and typed values come from the ContentMeta that
 * RefInformator.REF_INFORMATOR returns for a type, so each type used here must be known there. The
 * text form is one "key=value" line per field followed by an empty line, with backslash and LF
 * escaped as \\ and \n. writeStringValue produces that form and toContent(InputStream) reads it
 * back, both using the same charset.
 */
package com.melrinia.sinker.thesaurus;

import com.melrinia.imp.core.content.InfTopic;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.KeyFieldInfo;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.PlainRef;
import com.melrinia.sinker.web.protocol.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Преобразователь типов объектов в Content и обратно для работы со справочниками.
 *
 */
class RefConverter {
    /**
     * The charset used both to encode strings into bytes when writing and to decode line bytes
     * when reading; Cp1251 by default.
     */
    private final String encoding;

    RefConverter() {
        this("Cp1251");
    }

    RefConverter(String encoding) {
        this.encoding = encoding;
    }

    Content toContent(boolean byName, AbstractRef ref) {
        return toContent(byName, ref, false);
    }

    Content toContent(boolean byName, AbstractRef ref, boolean onlyOnlineFields) {
        Content content = new Content();
        toMap(ref, byName, content, onlyOnlineFields);
        return content;
    }

    InfTopic toTopicContent(AbstractRef ref) {
        InfTopic topic = new InfTopic();
        // Topic content always uses online field names, whatever byName would otherwise choose.
        toMap(ref, true, topic, true);
        return topic;
    }

    /**
     * Читает строки вида "ключ=значение" до пустой строки, раскрывая экранирование \\ и \n.
     */
    Content toContent(InputStream stream) throws IOException {
        Content content = new Content();
        // The buffer starts at 80 bytes and doubles when full. b is the current byte, next is the
        // byte after it, and pending holds a lone CR that must be stored right after b.
        byte[] buffer = new byte[80];
        int pending = 0;
        int b = stream.read();
        // A leading CR is skipped, so a stream that starts with CRLF ends at once with empty
        // content.
        if (b == 13)
            b = stream.read();
        // Each outer pass reads one line; reading stops at an empty line (b is LF) or at end of
        // stream (-1).
        while (b != 10 && b >= 0) {
            int len = 0;
            int next;
            while (b != 10 && b >= 0) {
                // "\\\\" yields one backslash and "\\n" yields an LF byte inside the value. Any
                // other byte after a backslash keeps the backslash and becomes next, so "\\t"
                // stays two bytes.
                if (b == 92) {
                    int escaped = stream.read();
                    switch (escaped) {
                        case 92:
                            b = 92;
                            next = stream.read();
                            break;
                        case 110:
                            b = 10;
                            next = stream.read();
                            break;
                        default:
                            next = escaped;
                            b = 92;
                            break;
                    }
                } else if ((next = stream.read()) == 13 && (next = stream.read()) != 10) {
                    // одиночный CR сохраняется после текущего байта
                    pending = 13;
                }
                // Room for two bytes is checked because one pass may store both b and a pending
                // CR.
                if (len + 1 >= buffer.length) {
                    byte[] newBuffer = new byte[buffer.length << 1];
                    System.arraycopy(buffer, 0, newBuffer, 0, len);
                    buffer = newBuffer;
                }
                buffer[len++] = (byte)b;
                if (pending != 0) {
                    buffer[len++] = (byte)pending;
                    pending = 0;
                }
                b = next;
            }
            // This reads the first byte of the following line. A CRLF there is the terminating
            // empty line (b becomes LF and the outer loop stops), while a CR followed by anything
            // else is appended to the current line.
            if ((b = stream.read()) == 13) {
                b = stream.read();
                if (b != 10) {
                    if (len >= buffer.length) {
                        byte[] newBuffer = new byte[buffer.length << 1];
                        System.arraycopy(buffer, 0, newBuffer, 0, len);
                        buffer = newBuffer;
                    }
                    buffer[len++] = 13;
                }
            }
            String string = new String(buffer, 0, len, encoding);
            // The line is split at the first '=', so "name=a=b" gives key "name" and value "a=b".
            // A line without '=' is dropped.
            int idx = string.indexOf('=');
            if (idx != -1)
                content.put(string.substring(0, idx), string.substring(idx + 1));
        }

        return content;
    }

    AbstractRef toRef(String type, boolean byName, Content content) {
        // ContentRef types get a positional column array; all other types have their fields set by
        // reflection.
        if (ContentRef.class.isAssignableFrom(RefInformator.REF_INFORMATOR.getRefClass(type))) {
            return toContentRef(type, byName, content);
        } else {
            return toPlainRef(type, byName, content);
        }
    }

    ContentRef toContentRef(String type, boolean byName, Content content) {
        ContentRef ref = RefInformator.REF_INFORMATOR.createContentRef(type);
        ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(type);
        // Column i holds the typed value of meta field i, so the array order follows the meta's
        // field order.
        Object[] columns = new Object[meta.getFieldCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = meta.getTypedValue(i, byName, content);
        }
        ref.content = columns;

        return ref;
    }

    PlainRef toPlainRef(String type, boolean byName, Content content) {
        PlainRef ref = RefInformator.REF_INFORMATOR.createPlainRef(type);
        ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(type);
        try {
            for (int i = 0; i < meta.getFieldCount(); i++) {
                Object value = meta.getTypedValue(i, byName, content);
                // Each typed value is written into the record's field by reflection; any failure
                // becomes a RuntimeException with a fixed message.
                meta.getField(i).getClassField().set(ref, value);
            }
            return ref;
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при инициализации значений справочника");
        }
    }

    /**
     * With writeAll false, fields marked excluded in the meta are left out of the text.
     */
    String toDocumentString(boolean byName, AbstractRef ref, boolean writeAll) throws IOException {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        try {
            writeRef(byName, ref, writeAll, outs);
            return outs.toString(encoding);
        } finally {
            outs.close();
        }
    }

    String toDocumentString(Content content) throws IOException {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        try {
            writeContent(content, outs);
            return outs.toString(encoding);
        } finally {
            outs.close();
        }
    }

    /**
     * The key is the online name when onlyOnlineFields is set, otherwise the name when byName is
     * set, otherwise the numeric id as a string. The value is always looked up by the field name.
     */
    private void toMap(AbstractRef ref, boolean byName, Map<String, String> map, boolean onlyOnlineFields) {
        ContentMeta refMeta = RefInformator.REF_INFORMATOR.getRefMeta(ref.getType());
        for (ContentField desc : refMeta.getFields()) {
            String fieldName = desc.getName();
            if (onlyOnlineFields)
                fieldName = desc.getOnlineName();
            else if (!byName)
                fieldName = String.valueOf(desc.getId());

            map.put(fieldName, ref.getStringValue(desc.getName()));
        }

        // Значение ключевого поля, если оно есть
        KeyFieldInfo idInfo = refMeta.getKeyFieldInfo();
        if (idInfo != null) {
            String idName = idInfo.getContentIdName();
            Object id = idInfo.getValue(ref);
            // The key field is added after the regular fields, so a field with the same key is
            // replaced. Its key is lowercased in online mode, and a null id becomes an empty
            // string.
            map.put(onlyOnlineFields ? idName.toLowerCase() : idName, id == null ? "" : String.valueOf(id));
        }
    }

    private void writeContent(Content content, OutputStream stream) throws IOException {
        for (Map.Entry<String, String> entry : content.entrySet()) {
            writeStringValue(entry.getKey(), stream);
            stream.write('=');
            writeStringValue(entry.getValue(), stream);
            stream.write('\n');
        }
        // The final LF produces the empty line at which toContent(InputStream) stops reading.
        stream.write('\n');
        stream.flush();
    }

    private void writeRef(boolean byName, AbstractRef ref, boolean writeAll, OutputStream stream) throws IOException {
        ContentMeta refMeta = RefInformator.REF_INFORMATOR.getRefMeta(ref.getType());
        for (ContentField desc : refMeta.getFields()) {
            if (!writeAll && desc.isExcluded())
                continue;
            String fieldName = byName ? desc.getName() : String.valueOf(desc.getId());
            String strValue = ref.getStringValue(desc.getName());
            writeStringValue(fieldName, stream);
            stream.write('=');
            writeStringValue(strValue, stream);
            stream.write('\n');
        }
        stream.write('\n');
        stream.flush();
    }

    private void writeStringValue(String value, OutputStream stream) throws IOException {
        // Escaping works on encoded bytes: 10 becomes "\n" and 92 becomes "\\\\", while CR passes
        // through unchanged. A null value is written as empty.
        for (byte b : (value == null ? "" : value).getBytes(encoding)) {
            switch (b) {
                case 10:
                    stream.write('\\');
                    stream.write('n');
                    break;
                case 92:
                    stream.write('\\');
                    stream.write('\\');
                    break;
                default:
                    stream.write(b);
                    break;
            }
        }
    }
}
