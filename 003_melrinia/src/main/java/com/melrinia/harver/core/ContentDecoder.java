package com.melrinia.harver.core;

import com.melrinia.util.AttributeStore2;
import com.melrinia.util.CommandMessage;
import com.melrinia.util.CommandReader;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.ContentGroup;
import com.melrinia.util.ContentOwner;
import com.melrinia.util.LispInterpreter;
import com.melrinia.util.ListContent;
import com.melrinia.util.AppContext;
import com.melrinia.util.ResourceLoader;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.ScopedContext;
import com.melrinia.util.XmlElement;
import com.melrinia.util.XmlTypeException;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.document.ObjectContent;
import com.melrinia.document.UnicodeContent;
import com.melrinia.awtx.ImageLoader;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.ui.TransportEngine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * Преобразует содержимое ответа в объект в зависимости от типа контента.
 */

final public class ContentDecoder {
    private ContentDecoder() {
    }

    // Базовые типы
    public static final String LIST_TYPE = "list";
    public static final String COMMAND_TYPE = "command";
    public static final String RAW_STREAM_TYPE = "raw-stream";

    // остальные типы из CONTENT_TYPE_NAMES
    public static final int TYPE_RAW = 0; // возвращает byte[]
    public static final int TYPE_PROPERTIES = 1;
    public static final int TYPE_XML = 2;
    public static final int TYPE_RAW_PROPERTIES = 3; // возвращает Inputstream.
    public static final int TYPE_DOCUMENT = 4;
    public static final int TYPE_RAW_DOC = 5;
    public static final int TYPE_REF_XML = 6;
    public static final int TYPE_LISP_MODULE = 7;

    public static final int TYPE_LIST = 8;

    public static final int TYPE_TEXT_PLAIN = 9;
    public static final int TYPE_REF_LIST = 10;
    public static final int TYPE_ENTITY = 11;
    public static final int TYPE_IMAGE = 12;
    public static final int TYPE_MULTI_RESPONSE = 13;
    public static final int TYPE_CONTENT_LIST = 14;
    
    /**
     * The index of each name is its TYPE_* constant, so entries must keep the same order as those
     * constants. For example, "text/plain" sits at index 9, which is TYPE_TEXT_PLAIN.
     */
    public static final String[] CONTENT_TYPE_NAMES = {
            "raw",
            "properties",
            "xml",
            "raw-properties",
            "document",
            "raw-doc",
            "ref-xml",
            "lisp-module",
            "list",
            "text/plain",
            "ref-list",
            "entity",
            "image",
            "multi-response",
            "content-list"
    };

    /**
     * This table is matched by exact class and indexed like CONTENT_TYPE_NAMES, but it has one
     * entry fewer. There is no ContentGroup, and ConfigSection appears at both 6 and 10, so
     * only the first match is used.
     */
    public static final Class[] CONTENT_TYPE_CLASSES = {
            byte[].class,
            Properties.class,
            XmlElement.class,
            InputStream.class,
            DocumentData.class,
            DefaultContent.class,
            ConfigSection.class,
            AttributeStore2.class,
            ListContent.class,
            String.class,
            ConfigSection.class,
            ObjectContent.class,
            ImageLoader.class,
            Vector.class
    };

    /**
     * Читает содержимое соединения и преобразует его в объект по типу контента.
     * <DL>
     *  <DT><b>command</b>
     *  <DD> список команд
     *  <DT><b>list</b>
     *  <DD> список, дочитываемый из потока соединения
     *  <DT><b>doc/{document_name}</b>
     *  <DD> документ по описанию из ресурсов
     *  <DT><b>raw-stream</b>
     *  <DD> открытый поток
     *  <DT><b>Default</b>
     *  <DD> {@link #readByContentType(String, InputStream)}
     * </DL>
     *
     * @param content      тип контента
     * @param conn         коннекшн к которому относится этот контент
     * @param encoding     кодирование потока ("gzip" - сжатый поток)
     * @param ownerHandler обработчик списка; если null, берётся из реестра по типу
     * @return Генерёный обьект в зависимости от типа контента
     * @throws IOException при ошибке чтения
     */
    public final static Object readContent(String content,
                                           IBTPConnection conn,
                                           String encoding,
                                           ResultHandler ownerHandler
    ) throws IOException {
        // A null encoding throws here; callers must pass a value such as "identity". Only the
        // exact string "gzip" wraps the stream in a decompressor.
        InputStream inp = encoding.equals("gzip") ?
                new GZIPInputStream(conn.getInputStream()) : conn.getInputStream();

        if (COMMAND_TYPE.equals(content)) {
            try {
                return readCommand(inp);
            } finally {
                inp.close();
                conn.disconnect();
            }

        } else if (LIST_TYPE.equals(content)) {
            // The connection stays open here because ListContent keeps reading the rest of the
            // stream through ContentOwner.
            return readList(inp, conn, ownerHandler);

        } else if (content != null && content.startsWith("doc/")) {
            try {
                return readDocument(inp, conn);
            } finally {
                inp.close();
                conn.disconnect();
            }


        } else if (RAW_STREAM_TYPE.equals(content)) {
            // Поток возвращается открытым,
            // значит он будет закрыт в другом месте.
            return inp;

        } else {
            // The stream is closed and the connection dropped even when decoding throws. The other
            // branches leave closing to the returned object or its owner.
            try {
                return readByContentType(content, inp);
            } finally {
                inp.close();
                conn.disconnect();
            }
        }
    }

    /**
     * A null or empty type yields "" without reading the stream. An unknown name throws
     * IllegalArgumentException.
     */
    public final static Object readByContentType(String contentType, InputStream inp) throws IOException {
        int type = -1;
        if (contentType == null || contentType.length() == 0) {
            return "";
        }

        for (int i = 0; i < CONTENT_TYPE_NAMES.length; i++) {
            if (contentType.equals(CONTENT_TYPE_NAMES[i])) {
                type = i;
                break;
            }
        }
        if (type == -1) {
            throw new IllegalArgumentException("Content-Type " + contentType + " not supported !");
        }

        // Nested decoders such as the multi-response reader call back into this method. If the
        // stream is already buffered, wrapping is skipped, so no second buffer can swallow bytes
        // that belong to the next part.
        if (!(inp instanceof BufferedInputStream)) {
            inp = new BufferedInputStream(inp);
        }

        switch (type) {
            case TYPE_RAW:
                return readBytes(inp);
            case TYPE_PROPERTIES:
                return readProperties(inp);
            case TYPE_XML:
                return readXml(inp);
            case TYPE_RAW_PROPERTIES:
                // The whole body is read into memory, so the returned stream does not depend on
                // the connection, which the caller then closes.
                return new ByteArrayInputStream((byte[]) readBytes(inp));
            case TYPE_DOCUMENT:
                return readDocumentContent(inp);
            case TYPE_RAW_DOC:
                return readDefaultContent(inp);
            case TYPE_REF_XML:
                return readRefXml(inp);
            case TYPE_REF_LIST:
                return readRefList(inp);
            case TYPE_LISP_MODULE:
                return readLispModule(inp);
            case TYPE_TEXT_PLAIN:
                return readText(inp);
            case TYPE_IMAGE:
                return readImage(inp);
            case TYPE_ENTITY:
                return readEntity(inp);
            case TYPE_MULTI_RESPONSE:
                return readMultiResponse(inp);
            // "list" reached by name, rather than through readContent, is parsed like
            // "content-list" and returns a ContentGroup.
            case TYPE_LIST:
            case TYPE_CONTENT_LIST:
                return readContentList(inp);
            default:
                return null;
        }
    }

    /**
     * This only checks the type and never writes to out. The content must not be null, and
     * subclasses are rejected because the class must match exactly.
     */
    public final static void ensureSupportedClass(Object content, OutputStream out) {
        int type = -1;
        for (int i = 0; i < CONTENT_TYPE_CLASSES.length; i++) {
            if (content.getClass().equals(CONTENT_TYPE_CLASSES[i])) {
                type = i;
                break;
            }
        }
        if (type == -1) {
            throw new IllegalArgumentException("Class " + content.getClass().getName() + "not supported !");
        }
    }

    /**
     * Читает весь поток в массив байт.
     * Поток за методом - закрыт.
     *
     * @param inp Наш Поток :]
     * @return массив байт
     * @throws IOException В случае чего IO :-(
     */
    private static Object readBytes(InputStream inp) throws IOException {
        byte[] buf = new byte[256];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int p;

        // This closes the caller's stream too, so nothing more can be read from inp afterwards.
        BufferedInputStream bis = new BufferedInputStream(inp);
        while ((p = bis.read(buf)) >= 0) {
            out.write(buf, 0, p);
            out.flush();
        }
        bis.close();
        return out.toByteArray();
    }

    /**
     * Читает документ; описание документа берётся из ресурсов по типу контента соединения.
     *
     * @param inp  Наш Поток :]
     * @param conn соединение
     * @return документ, либо байты для "doc/attach"
     * @throws IOException В случае чего IO :-(
     */
    private static Object readDocument(InputStream inp, IBTPConnection conn) throws IOException {
        // A "DOCUMENT" request header means the raw DefaultContent is returned without looking up
        // a declaration.
        if (conn.getRequestProperty("DOCUMENT") != null)
            return readDefaultContent(inp);

        String content = conn.getContentType();

        if (content.equals("doc/attach")) {
            return readBytes(inp);
        } else {
            DefaultContent cont = (DefaultContent) readDefaultContent(inp);
            ConfigSection resources = AppContext.getInstance().lookup("resources");
            // substring(4) removes the "doc/" prefix, so "doc/pay" looks up the entry "pay". A
            // missing resources section or entry throws NullPointerException before the null check
            // below.
            XmlElement docDecl = (XmlElement) resources.getEntry(content.substring(4)).getValue(content);
            if (docDecl == null) {
                throw new IOException("Couldn't find doc definition : " + content);
            }
            // Document bodies are decoded as Cp1251, like every other text part in this class.
            DocumentData doc = cont.toDocumentContent2(docDecl, "Cp1251");
            return doc.toContent();
        }
    }

    private static Object readImage(InputStream inp) throws IOException {
        byte[] bytes = (byte[]) readBytes(inp);
        ImageLoader loader = new ImageLoader("", bytes);
        return loader.getImage();
    }

    /**
     * Получить только текст
     *
     * @param inp .
     * @return .
     * @throws IOException .
     */
    private static Object readText(InputStream inp) throws IOException {
        byte[] buf = new byte[256];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        int p;

        // Like readBytes, this reads to end of stream and closes the source. The bytes are decoded
        // as Cp1251.
        BufferedInputStream bis = new BufferedInputStream(inp);
        while ((p = bis.read(buf)) >= 0) {
            out.write(buf, 0, p);
        }
        bis.close();
        return new String(out.toByteArray(), "Cp1251");
    }

    /**
     * Читает сущность из потока.
     *
     * @param inp  .
     * @return .
     * @throws IOException .
     */
    private static Object readEntity(InputStream inp) throws IOException {
        try {
            return ResourceLoader.readDocument("", inp);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Считывает документ из потока: атрибуты, поля документа и, для "doc/attach",
     * список вложений.
     *
     * @param inp .
     * @return .
     * @throws IOException .
     */
    private static Object readDocumentContent(InputStream inp) throws IOException {

        Vector attachs;
        DefaultContent def;

        // The stream carries blocks in this order: extended attributes, document fields, a block
        // whose CT selects attachments, then attachment blocks. The reads must stay in this order.
        DefaultContent extAttrs = new DefaultContent(inp, "Cp1251");
        DefaultContent result = new DefaultContent(inp, "Cp1251");

        result.set("CT", extAttrs.getValue("CT"));
        result.set("ID", extAttrs.getValue("ID"));
        result.set("ST", extAttrs.getValue("ST"));
        result.set("ST_EXT", extAttrs.getValue("ST_EXT"));
        // The incoming key is "SIGNS" but it is stored under "SGS".
        result.set("SGS", extAttrs.getValue("SIGNS"));

        result.set("V", extAttrs.getValue("V"));
        result.set("H", extAttrs.getValue("H"));
        result.set("M", extAttrs.getValue("M"));
        result.set("C", extAttrs.getValue("C"));
        result.set("CC", extAttrs.getValue("CC"));
        result.set("BB", extAttrs.getValue("BB"));
        result.set("OWNER_ID", extAttrs.getValue("OWNER_ID"));

        def = new DefaultContent(inp, "Cp1251");
        String content = def.getValue("CT");

        if (!"doc/attach".equals(content)) {
            return result;
        }

        attachs = new Vector();
        def = new DefaultContent(inp, "Cp1251");
        // An empty block (zero keys) ends the attachment list. The same terminator is used by the
        // other list readers here.
        while (def.getNumKeys() != 0) {
            attachs.addElement(def);
            def = new DefaultContent(inp, "Cp1251");
        }

        result.set("ATTS", attachs, "doc/attach");
        return result;


    }

    /**
     * Читает DefaultContent из потока.
     *
     * @param inp Наш Поток :]
     * @return DefaultContent
     * @throws IOException В случае чего IO :-(
     */
    private static Object readDefaultContent(InputStream inp) throws IOException {
        return new DefaultContent(inp, "Cp1251");
    }

    /**
     * Строит справочник из элементов "item" xml.
     *
     * @param inp Наш Поток :]
     * @return ConfigSection
     * @throws IOException В случае чего IO :-(
     */
    private static Object readRefXml(InputStream inp) throws IOException {
        XmlElement root = (XmlElement) readXml(inp);
        ConfigSection section = new ConfigSection(root.getAttribute("name"));
        Enumeration items = root.getChildren();
        XmlElement item;
        ConfigEntry entry;
        String id;
        while (items.hasMoreElements()) {
            item = (XmlElement) items.nextElement();
            if (item.getName().equals("item")) {
                // The id falls back to the "name" attribute. Items with neither are skipped, and
                // so are children whose tag is not "item".
                id = item.getAttribute("id", item.getAttribute("name"));
                if (id != null) {
                    entry = new ConfigEntry(id, new ObjectContent());
                    Enumeration attrs = item.getAttributeNames();
                    String attrName;
                    while (attrs.hasMoreElements()) {
                        attrName = (String) attrs.nextElement();
                        entry.setValue(attrName, item.getAttribute(attrName), "String");
                    }
                    section.addEntry(entry);
                }
            }
        }
        return section;
    }

    /**
     * Загружает lisp-модуль.
     * Поток за методом - закрыт.
     *
     * @param inp Наш Поток :]
     * @return загруженный модуль
     * @throws IOException В случае чего IO :-(
     */
    private static Object readLispModule(InputStream inp) throws IOException {
        try {
            ByteArrayInputStream moduleStream = new ByteArrayInputStream((byte[]) readBytes(inp));
            // The whole module is buffered first so the interpreter receives a complete in-memory
            // stream.
            ScopedContext as = LispInterpreter.getInstance().loadModule("", moduleStream);
            moduleStream.close();
            return as;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Читает параметры списка; остальное содержимое дочитывается из потока позже.
     *
     * @param inp Наш Поток :]
     * @return список
     * @throws IOException В случае чего IO :-(
     */
    private static Object readList(InputStream inp, IBTPConnection conn, ResultHandler resultHandler)
            throws IOException {
        try {
            DefaultContent params = new DefaultContent(inp, "Cp1251");
            String type;
            // "Filter" takes priority over "CT" when choosing the handler type, and the lookup
            // happens only if no handler was passed in.
            if (params.getValue("Filter") != null) {
                type = params.getValue("Filter");
            } else {
                type = params.getValue("CT");
            }
            if (resultHandler == null) {
                resultHandler = TransportEngine.getInstance().getRegisteredHandler(type);
            }
            return new ListContent(params, new ContentOwner(inp, conn, resultHandler));
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

    }


    /**
     * Список представлений.
     *
     * @param inp поток
     * @return ...
     * @throws IOException ай
     */
    private static Object readRefList(InputStream inp) throws IOException {

        DefaultContent obj;

        DefaultContent def = new DefaultContent(inp, "Cp1251");
        String rid = def.getValue("CT");

        ConfigSection configSection = AppContext.getInstance().lookup(rid);
        if (configSection == null) {
            configSection = new ConfigSection(rid);
            AppContext.getInstance().register(configSection);
        }

        // The registered section is shared. Clearing it means an earlier result returned for the
        // same CT is overwritten in place.
        configSection.clear();

        configSection.setAttribute("SIZE", def.getValue("SIZE"));
        configSection.setAttribute("PERMS", def.getValue("PERMS"));


        ConfigSection resources = AppContext.getInstance().lookup("resources");

        XmlElement docDecl =
                (XmlElement) resources.getEntry("documentBrowser").getValue("struct/" + rid);
        if (docDecl == null) {
            throw new IOException("Couldn't find thesaurus definition : " + rid);
        }


        def = new DefaultContent(inp, "Cp1251");

        while (def.getNumKeys() != 0) {

            ConfigEntry configEntry;
            String id;

            if (def.getValue("ID") != null) {
                id = def.getValue("ID");
            } else {
                // Rows without "ID" use the value under key "0" as their id.
                id = def.getValue("0");
            }

            DocumentData newDoc = new DocumentData(docDecl, "Cp1251");
            newDoc.applyContent(def);

            // The id is copied into the document only when the declaration defines an ID field and
            // that field came back empty.
            if ((!"".equals(newDoc.getIdByName("ID"))) &&
                    ("".equals(newDoc.getStringField("ID")))) {
                newDoc.setField("ID", id);
            }

            obj = newDoc.toFlatContent();
            configEntry = new ConfigEntry(id, obj);
            // The lowercase "perms" is read from each row, unlike the section-level "PERMS".
            configEntry.setValue("PERMS", def.getValue("perms"), "String");

            configSection.addEntry(configEntry);
            def = new DefaultContent(inp, "Cp1251");

        }
        return configSection;
    }


    /**
     * Читает xml из потока.
     *
     * @param inp Наш Поток :]
     * @return XmlElement
     * @throws IOException В случае чего IO :-(
     */
    private static Object readXml(InputStream inp) throws IOException {
        XmlElement xml = new XmlElement();
        // The reader is not closed, so the caller keeps ownership of inp.
        BufferedReader bir = new BufferedReader(new InputStreamReader(inp, "Cp1251"));
        try {
            xml.parse(bir);
            xml.normalize();
            return xml;
        } catch (XmlTypeException xte) {
            throw new IOException(xte.getMessage());
        }
    }

    /**
     * метод рекурсивной обработки пакета...
     *
     * @param inp	...
     * @return ...
     * @throws IOException	...
     */
    private static Vector readMultiResponse(InputStream inp) throws IOException {
        Vector multirequest = new Vector();

        // type params ...
        UnicodeContent pnRespParam = new UnicodeContent(inp, "Cp1251");
        // Each header is followed by a body only when code is "0". A missing code field throws
        // NullPointerException. The vector alternates between header and body only for successful
        // parts.
        while (pnRespParam.getNumKeys() != 0) {

            multirequest.add(pnRespParam);

            // content process...
            if (pnRespParam.getFieldValue("code").equals("0")) {
                // The nested type is decoded from the same stream, so each body decoder must stop
                // at its own part's end for the next header to be read correctly.
                multirequest.add(readByContentType((String) pnRespParam.getFieldValue("content-type"), inp));
            }
            pnRespParam = new UnicodeContent(inp, "Cp1251");
        }
        return multirequest;
    }

    /**
     * Читает команды из потока.
     *
     * @param inp Наш Поток :]
     * @return список команд
     * @throws IOException В случае чего IO :-(
     */
    private static Vector readCommand(InputStream inp) throws IOException {
        Vector result = new Vector();
        CommandReader cp = new CommandReader(inp, "Cp1251");
        CommandMessage cm;

        cm = cp.readCommand();
        while (cm != null) {
            result.addElement(cm);
            cm = cp.readCommand();
        }

        return result;
    }

    /**
     * Читает параметры и следующий за ними список объектов.
     *
     * @param inp Наш Поток :]
     * @return параметры и список объектов
     * @throws IOException В случае чего IO :-(
     */
    private static Object readContentList(InputStream inp) throws IOException {
        Vector vec;
        UnicodeContent content;
        // The first block holds parameters. The items that follow are collected until an empty
        // block.
        UnicodeContent params = new UnicodeContent(inp, "Cp1251");
        vec = new Vector();

        content = new UnicodeContent(inp, "Cp1251");
        while (content.getNumKeys() != 0) {
            vec.add(content);
            content = new UnicodeContent(inp, "Cp1251");
        }
        return new ContentGroup(params, vec);// {Параметры, Список полученых объектов}
    }

    private static Object readProperties(InputStream inp) throws IOException {
        Properties props = new Properties();
        // Properties.load reads ISO-8859-1, unlike the Cp1251 used elsewhere in this class.
        props.load(inp);
        return props;
    }

}
