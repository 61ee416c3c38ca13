package com.melrinia.document;

import com.melrinia.util.FieldFormatter;
import com.melrinia.util.XmlElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class DocumentData extends TypedContent implements Serializable {

    private static final long serialVersionUID = 7321304995554902914L;

    XmlElement descriptor           = null;
    private String   description;
    private String[] fieldNames;
    String[] fieldIds;
    Object[] fieldValues;
    private String[] fieldDescriptions;
    private List     excludedIds;
    private List     optionalIds;    // fields which are not required
    private byte[]   binaryData;
    protected Vector fieldEntries   = new Vector();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public DocumentData(XmlElement descriptor, String encoding) {
        init(descriptor, encoding);
    }

    /**
     * Copy-constructor.
     */
    public DocumentData(DocumentData that) {
        super(that);

        descriptor = that.descriptor;
        description = that.description;
        fieldNames = that.fieldNames == null ? null : that.fieldNames.clone();
        fieldIds = that.fieldIds == null ? null : that.fieldIds.clone();

        if (that.fieldValues != null) {
            fieldValues = new Object[that.fieldValues.length];
            for (int i = 0; i < that.fieldValues.length; i++) {
                Object item = that.fieldValues[i];
                if (item instanceof IndexedRecordSet) {
                    fieldValues[i] = ((IndexedRecordSet) item).copy();
                } else {
                    fieldValues[i] = item;
                }
            }
        }

        fieldDescriptions = that.fieldDescriptions == null ? null : that.fieldDescriptions.clone();
        excludedIds = null;
        if (that.excludedIds != null) {
            excludedIds = new ArrayList(that.excludedIds);
        }
        optionalIds = null;
        if (that.optionalIds != null) {
            optionalIds = new ArrayList(that.optionalIds);
        }
        binaryData = that.binaryData == null ? null : that.binaryData.clone();

        fieldEntries = that.fieldEntries;
    }

    protected void init(XmlElement descriptor, String encoding) {
        if (descriptor == null)
            throw new IllegalArgumentException("Document description can't be null");
        if (encoding == null)
            throw new IllegalArgumentException("Document encoding can't be null");

        this.descriptor = descriptor;

        if (!this.descriptor.getTagName().equals("document"))
            throw new IllegalArgumentException("XML description doesn't contains root tag <document>");

        String type = this.descriptor.getAttribute("type");
        if (type == null)
            throw new IllegalArgumentException("XML description doesn't containts doc's type");

        this.type = type;

        String desc = this.descriptor.getAttribute("desc", "");
        if (desc == null)
            throw new IllegalArgumentException("XML description doesn't containts doc's description");

        this.description = desc;

        this.encoding = encoding;

        Vector xmlfields = this.descriptor.getChildren();
        int l = xmlfields.size();

        List names = new ArrayList();
        List ids = new ArrayList();
        List values = new ArrayList();
        List descrs = new ArrayList();
        excludedIds = new ArrayList();
        optionalIds = new ArrayList();
        for (int i = 0; i < l; i++) {
            XmlElement field = (XmlElement) xmlfields.elementAt(i);
            if (!field.getTagName().equals("field")) {
                continue;
            }
            String name = field.getAttribute("name");
            if (name == null) {
                continue;
            }
            names.add(name);
            String id = field.getAttribute("id", name);
            ids.add(id);
            descrs.add(field.getAttribute("desc", name));
            if (field.getAttribute("exclude", "0").equals("1")) {
                excludedIds.add(id);
            }
            if (field.getAttribute("required", "1").equals("0")) {
                optionalIds.add(id);
            }
            if ("list".equals(field.getProperty("formater"))) {
                values.add(new IndexedRecordSet(name, this.descriptor, this.encoding));
            } else {
                values.add(null);
            }
        }
        this.fieldNames = (String[]) names.toArray(new String[0]);
        this.fieldIds = (String[]) ids.toArray(new String[0]);
        this.fieldValues = values.toArray();
        this.fieldDescriptions = (String[]) descrs.toArray(new String[0]);

        collectFieldEntries(this.descriptor);
    }

    private void collectFieldEntries(XmlElement node) {
        for (Enumeration children = node.enumerateChildren(); children.hasMoreElements();) {
            XmlElement element = (XmlElement) children.nextElement();

            if (element.getTagName().equals("field")) {
                fieldEntries.addElement(new DocumentField(this, element));
            }
        }
    }

    public void setField(String name, String field) {
        if (name == null) {
            throw new IllegalArgumentException("Name can't be null!");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                fieldValues[i] = field;
                return;
            }
        }
        throw new IllegalArgumentException("Field " + name + " not found!");
    }

    public void setValueById(String id, String field) {
        if (id == null) {
            throw new IllegalArgumentException("Identifier can't be null!");
        }
        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(id)) {
                fieldValues[i] = field;
                return;
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public String getStringField(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cann't be null!");
        }
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                Object value = fieldValues[i];
                if (!(value instanceof String) && value != null)
                    throw new IllegalArgumentException("Type of field " + name + " is not \"String\"!");
                return (String) fieldValues[i];
            }
        }
        throw new IllegalArgumentException("Field " + name + " not found!");
    }

    public String getStringById(String id) {
        if (fieldIds == null) {
            throw new IllegalArgumentException("Identifier can't be null!");
        }

        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(id)) {
                Object value = fieldValues[i];
                if (!(value instanceof String) && value != null)
                    throw new IllegalArgumentException("Type of field with ID " + id + " is not \"String\"!");
                return (String) fieldValues[i];
            }
        }

        throw new IllegalArgumentException("Identifier " + id + " not found!");
    }

    public Object getValueById(String id) {
        if (fieldIds == null) {
            throw new IllegalArgumentException("Identifier can't be null!");
        }

        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(id)) {
                return fieldValues[i];
            }
        }

        throw new IllegalArgumentException("Identifier " + id + " not found!");
    }

    public String getDescById(String id) {
        if (fieldIds == null) {
            throw new IllegalArgumentException("Identifier can't be null!");
        }

        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(id)) {
                return fieldDescriptions[i];
            }
        }

        // look the identifier up in the nested list fields
        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i] instanceof IndexedRecordSet) {

                IndexedRecordSet set = (IndexedRecordSet) fieldValues[i];

                try {
                    return set.getValue(id);
                } catch (IllegalArgumentException e) {
                    continue;
                }

            }
        }
        throw new IllegalArgumentException("Identifier " + id + " not found!");
    }

    public String getNameById(String id) {
        if (fieldIds == null || fieldNames == null) {
            throw new IllegalArgumentException("Identifier can't be null!");
        }

        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(id)) {
                return fieldNames[i];
            }
        }

        throw new IllegalArgumentException("Identifier " + id + " not found!");
    }

    public String getIdByName(String name) {
        if (fieldIds == null || fieldNames == null) {
            return "";
        }

        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equals(name)) {
                return fieldIds[i];
            }
        }
        return "";
    }

    public String[] getIds() {
        return fieldIds;
    }

    public String findFirstEmptyId() {
        int l = fieldIds.length;

        for (int i = 0; i < l; i++) {
            Object value = fieldValues[i];

            if (value instanceof IndexedRecordSet) {
                IndexedRecordSet iset = (IndexedRecordSet) value;

                if (iset.getCount() == 0 && !optionalIds.contains(String.valueOf(fieldIds[i]))) {
                    return fieldIds[i];
                }

                String empty = iset.findFirstValue(fieldIds[i]);
                if (empty != null) {
                    return empty;
                }
            } else if ((value == null || "".equals(value)) && !optionalIds.contains(String.valueOf(fieldIds[i]))) {
                return fieldIds[i];
            }
        }
        return null;
    }

    public XmlElement getDescriptor() {
        return descriptor;
    }

    public void setBinaryData(byte[] data) {
        binaryData = data;
    }

    public byte[] getBinaryData() {
        return binaryData;
    }

    public final byte[] encodeWithCharset(String charset) {
        if (charset == null) {
            return getEncoded();
        }

        try {
            return toString().getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public final byte[] getEncoded() {
        return toBytes(toString().toCharArray());
    }

    public final byte[] encodeWithoutExcluded() {
        return toBytes(toString(true).toCharArray());
    }

    protected byte[] toBytes(char[] chars) {
        byte[] res = new byte[chars.length << 1];
        for (int i = 0; i < chars.length; i++) {
            res[i << 1] = (byte) ((chars[i] & 0xff00) >>> 8);
            res[(i << 1) + 1] = (byte) (chars[i] & 0xff);
        }
        return res;
    }

    public boolean isExcluded(String id) {
        if (fieldIds == null || fieldNames == null) {
            throw new IllegalArgumentException("Identifier can't be null!");
        }

        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(id)) {
                return excludedIds.contains(fieldIds[i]);
            }
        }

        throw new IllegalArgumentException("Identifier " + id + " not found!");
    }

    @Override
    public final String toString() {
        return toString(false);
    }

    private String toString(boolean ignoreExcluded) {
        return toString("", ignoreExcluded);
    }

    final String toString(String prefix, boolean ignoreExcluded) {
        StringBuffer res = new StringBuffer(256);
        for (int i = 0, l = fieldNames.length; i < l; i++) {
            if (!ignoreExcluded && excludedIds.contains(fieldIds[i])) {
                continue;
            }

            if (fieldValues[i] instanceof IndexedRecordSet) {
                res.append(((IndexedRecordSet) fieldValues[i]).toString(ignoreExcluded));
            } else {
                res.append(prefix)
                        .append(fieldNames[i])
                        .append('=')
                        .append(fieldValues[i] == null ? "" : fieldValues[i].toString())
                        .append('\n');
            }
        }

        return res.toString();
    }

    boolean containsIndex(int[] indices, int index) {
        for (int i = 0; i < indices.length; i++) {
            if (index == indices[i]) {
                return true;
            }
        }
        return false;
    }

    public DefaultContent toContent() {
        return fillContent(new DefaultContent(getType()));
    }

    public DefaultContent fillContent(DefaultContent content) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i] == null) {
                continue;
            }

            Object field = fieldValues[i];
            if (field instanceof IndexedRecordSet) {
                ((IndexedRecordSet) field).copyInto(fieldIds[i], content);
            } else {
                content.set(fieldIds[i], (String) fieldValues[i]);
            }
        }
        return content;
    }

    public DefaultContent toFlatContent() {
        DefaultContent content = new DefaultContent(getType());
        for (int i = 0; i < fieldNames.length; i++) {
            String name = fieldNames[i];
            if (fieldNames[i] == null) {
                continue;
            }

            Object field = fieldValues[i];
            if (field instanceof IndexedRecordSet) {
                IndexedRecordSet recordSet = (IndexedRecordSet) field;
                int[] indices = recordSet.getIndexes();
                for (int j = 0; j < indices.length; j++) {
                    int index = indices[j];
                    DocumentData record = recordSet.getRecord(index);
                    String[] names = record.fieldNames;
                    for (int k = 0; k < names.length; k++) {
                        String nestedName = names[k];
                        content.set(name + "." + index + "." + nestedName, record.getStringField(nestedName));
                    }
                }
            } else {
                content.set(name, (String) fieldValues[i]);
            }
        }
        return content;
    }

    public void applyContent(DefaultContent content) {
        String[] keys = content.keys;
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            if (key == null) {
                continue;
            }

            Object value = content.getFieldValue(key);
            if (!(value instanceof String)) {
                continue;
            }

            String svalue = (String) value;
            int pos = key.indexOf('.');
            if (pos == -1) {
                setValueById(key, svalue);
            } else {
                String listName = key.substring(0, pos);
                key = key.substring(pos + 1);
                pos = key.indexOf('.');
                String listIndex = key.substring(0, pos);
                String listFieldName = key.substring(pos + 1);

                setNestedById(listName, Integer.parseInt(listIndex), listFieldName, svalue);
            }
        }
    }

    public void applyListContent(DefaultContent content) {
        String[] names = this.fieldNames;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];

            if (fieldValues[i] instanceof IndexedRecordSet) {
                IndexedRecordSet setField = getListByName(name);

                int currentIndex = 0;

                while (currentIndex>=0) {
                    int count = 0;
                    for (String iname : setField.recordView.fieldNames) {
                        String cvalue = content.getValue(name + "." + currentIndex + "." + iname);
                        if (cvalue == null) {
                            continue;
                        }
                        setNestedField(name, currentIndex, iname, cvalue);
                        count++;
                    }
                    currentIndex++;
                    if (count == 0)
                        currentIndex = -1;
                }
            }

            String value = content.getValue(name);
            if (value == null) {
                continue;
            }
            if (fieldValues[i] == null) {
                setField(name, value);
            }
        }
    }

    public void writeTo(OutputStream os) throws IOException {
        writeTo(os, encoding);
    }

    public void writeTo(OutputStream os, String enc) throws IOException {
        writeToWithPrefix(os, enc, "");
        os.write('\n');
        os.flush();
        if (binaryData != null) {
            os.write(binaryData);
            os.flush();
        }
    }

    public void writeToWithPrefix(OutputStream os, String enc, String prefix) throws IOException {
        if (enc == null) {
            throw new IllegalArgumentException("Document encoding can't be null");
        }

        for (int i = 0, l = fieldNames.length; i < l; i++) {
            if (fieldNames[i] == null) {
                continue;
            }

            Object field = fieldValues[i];
            if (field instanceof IndexedRecordSet) {
                ((IndexedRecordSet) field).writeTo(os, enc, fieldIds[i]);
            } else {
                byte[] barr = (prefix + fieldIds[i] + "=" + (field == null ? "" : field)).getBytes(enc);

                for (int j = 0; j < barr.length; j++) {
                    switch (barr[j]) {
                        case '\n':
                            os.write('\\');
                            os.write('n');
                            break;
                        case '\\':
                            os.write('\\');
                            os.write('\\');
                            break;
                        default:
                            os.write(barr[j]);
                    }
                }
                os.write('\n');
            }
        }
    }

    public void writeTo(Writer wr, boolean ignoreExcluded) throws IOException {
        writeToWithPrefix(wr, "", ignoreExcluded);
    }

    void writeToWithPrefix(Writer wr, String prefix, boolean ignoreExcluded) throws IOException {
        for (int i = 0, l = fieldNames.length; i < l; i++) {
            if (fieldNames[i] == null) {
                continue;
            }

            Object field = fieldValues[i];
            if (field instanceof IndexedRecordSet) {
                ((IndexedRecordSet) field).writeTo(wr, getNameById(fieldIds[i]), ignoreExcluded);
            } else {
                if (ignoreExcluded && isExcluded(fieldIds[i])) {
                    continue;
                }

                String fieldStr = prefix + getNameById(fieldIds[i]) + "=" + (field == null ? "" : field);
                for (int j = 0; j < fieldStr.length(); j++) {
                    switch (fieldStr.charAt(j)) {
                        case '\n':
                            wr.write('\\');
                            wr.write('n');
                            break;
                        case '\\':
                            wr.write('\\');
                            wr.write('\\');
                            break;
                        default:
                            wr.write(fieldStr.charAt(j));
                    }
                }
                wr.write('\n');
            }
        }
    }

    public void readFrom(InputStream is) throws IOException {
        byte[] barr = new byte[80];

        for (int i = 0, ch = is.read(); ch != '\n' && ch >= 0;) {
            for (i = 0; ch != '\n' && ch >= 0;) {
                int next;
                if (ch == '\\') {
                    next = is.read();
                    switch (next) {
                        case 'n':
                            ch = '\n';
                            next = is.read();
                            break;
                        case '\\':
                            ch = '\\';
                            next = is.read();
                            break;
                        default:
                    }
                } else {
                    next = is.read();
                }

                if (i >= barr.length) {
                    byte[] tmp = new byte[barr.length * 2];
                    System.arraycopy(barr, 0, tmp, 0, i);
                    barr = tmp;
                }
                barr[i++] = (byte) ch;
                ch = next;
            }

            ch = is.read();
            String str;
            if (encoding == null) {
                str = new String(barr, 0, i);
            } else {
                str = new String(barr, 0, i, encoding);
            }

            int eq = str.indexOf('=');
            if (eq == -1) {
                continue;
            }

            String id = str.substring(0, eq);
            if (id.indexOf('.') == -1) {
                setValueById(id, str.substring(eq + 1));
                continue;
            }

            int pos = id.indexOf('.');
            String listName = id.substring(0, pos);
            id = id.substring(pos + 1);
            pos = id.indexOf('.');
            String listIndex = id.substring(0, pos);
            String listFieldName = id.substring(pos + 1);
            String listFieldValue = str.substring(eq + 1);

            setNestedById(listName, Integer.parseInt(listIndex), listFieldName, listFieldValue);
        }

        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        barr = new byte[32];
        for (int count; (count = is.read(barr)) >= 0;) {
            bas.write(barr, 0, count);
        }
        binaryData = bas.toByteArray();
    }

    public String findFirstInvalid() {
        String eldesc = "";
        for (Enumeration entries = fieldEntries.elements(); entries.hasMoreElements();) {
            DocumentField entry = (DocumentField) entries.nextElement();
            Object item = getValueById(entry.itemId);
            if (item instanceof IndexedRecordSet) {
                eldesc = ((IndexedRecordSet)item).findValue(entry.itemId);
                if (eldesc != null) {
                    return eldesc;
                }
                continue;
            }

            String value = (String) item;
            if (value == null || value.length() == 0) {
                if (entry.required) {
                    return entry.itemId;
                }
                continue;
            }

            try {
                String entformat = entry.formatter.toLowerCase();
                if (entformat.equals("date")) {
                    Date date = dateFormat.parse(value);
                    if (date.getYear() <= 0) {
                        return entry.itemId;
                    }
                    String s = dateFormat.format(date);
                    if (!s.equals(value)) {
                        return entry.itemId;
                    }
                } else if (entformat.equals("data")) {
                    continue;
                } else {
                    Format format = FieldFormatter.createFormat(entformat, entry.formatterRule);
                    if (format.format(value).equals(value) && format.parseObject(value).equals(value)) {
                        continue;
                    }
                    return entry.itemId;
                }
            } catch (Exception e) {
                return entry.itemId;
            }
        }

        return null;
    }

    public int getListSize(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name can't be null!");
        }
        return getListByName(name).getCount();
    }

    public String getNestedString(String listName, int index, String fieldName) {
        DocumentData record = getListByName(listName).getRecord(index);
        return record.getStringField(fieldName);
    }

    public DocumentData getNestedDocument(String listName, int index) {
        DocumentData list = getListByName(listName).getRecord(index);
        if (list == null) {
            throw new IllegalArgumentException("Field with name '" + listName + "' and index=" + index +" not found.");
        }
        return new DocumentData(list);
    }

    public void trimValues() {
        for (int i = 0; i < fieldNames.length; i++) {
            Object fieldValue = fieldValues[i];
            if (fieldValue instanceof IndexedRecordSet) {
                ((IndexedRecordSet) fieldValue).reset();
            } else if (fieldValue instanceof String) {
                fieldValues[i] = ((String) fieldValue).trim();
            }
        }
    }

    public void setNestedField(String name, int index, String fieldName, String fieldValue) {
        IndexedRecordSet list = getListByName(name);
        list.getRecord(index).setField(fieldName, fieldValue);
    }

    public void setNestedById(String id, int index, String fieldId, String fieldValue) {
        IndexedRecordSet list = getListById(id);
        list.getRecord(index).setValueById(fieldId, fieldValue);
    }

    public void clearListField(String name) {
        IndexedRecordSet list = getListByName(name);
        list.clear();
    }

    public void clearValues() {
        for (int i = 0; i < fieldValues.length; i++) {
            Object item = fieldValues[i];
            if (item instanceof IndexedRecordSet) {
                ((IndexedRecordSet) fieldValues[i]).clear();
            } else if (item instanceof String) {
                fieldValues[i] = null;
            }
        }
    }

    private IndexedRecordSet getListByName(String name) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (name.equals(fieldNames[i])) {
                Object value = fieldValues[i];
                if (value == null) {
                    throw new IllegalArgumentException("Value of field " + name + " is null!");
                }
                if (!(value instanceof IndexedRecordSet)) {
                    throw new IllegalArgumentException("Type of field " + name + " is not \" list\"!");
                }
                return (IndexedRecordSet) value;
            }
        }
        throw new IllegalArgumentException("Field with name " + name + " not found!");
    }

    private IndexedRecordSet getListById(String id) {
        for (int i = 0; i < fieldNames.length; i++) {
            if (id.equals(fieldIds[i])) {
                Object value = fieldValues[i];
                if (value == null) {
                    throw new IllegalArgumentException("Value of field " + id + " is null!");
                }
                if (!(value instanceof IndexedRecordSet)) {
                    throw new IllegalArgumentException("Type of field " + id + " is not \" list\"!");
                }
                return (IndexedRecordSet) value;
            }
        }
        throw new IllegalArgumentException("Field with name " + id + " not found!");
    }

    public DocumentField getFieldEntry(String fldId) {
        for (int i = 0; i < fieldIds.length; i++) {
            if (fieldIds[i].equals(fldId)) {
                return (DocumentField) fieldEntries.get(i);
            }
        }
        throw new IllegalArgumentException("Identifier " + fldId + " not found!");
    }

    public void removeField(int index) {
        if (index < 0 || index > fieldNames.length - 1) {
            throw new IllegalArgumentException("Wrong index!");
        }
        fieldNames[index] = null;
        fieldValues[index] = null;
    }
}
