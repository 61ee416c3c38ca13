/*
 * Turns an HTTP response body into a Java object chosen by a content-type string. parseContent
 * wraps the response stream, undoing gzip when asked, and sends command lists, filtered lists and
 * "doc/" types to their own readers. The file types and every other type go through a branch whose
 * finally closes the stream and disconnects. parseByType maps a type name to its position in
 * CONTENT_TYPES and switches on that index, and readRecords calls it again for each nested
 * payload. Most readers take records one after another from the same stream in Cp1251 and end a
 * list at the first empty record.
 */
package com.melrinia.ui;

import com.melrinia.util.transaction.Command;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentParser {
    
    /**
     * Checked in parseContent before parseByType, so a "list" response goes to readFilteredList.
     * LIST_TYPE_INDEX is reached only when parseByType is called directly, as from readRecords.
     */
    private static final String LIST_TYPE = "list";
    
    private static final String COMMAND_TYPE="command";
    
    /**
     * Each index is the position of its name in CONTENT_TYPES, so adding or reordering a type
     * means changing both; otherwise parseByType dispatches to the wrong reader.
     */
    private static final int RAW_TYPE_INDEX = 0;
    private static final int PROPERTIES_TYPE_INDEX = 1;
    private static final int XML_TYPE_INDEX = 2;
    private static final int RAW_PROPERTIES_TYPE_INDEX = 3;
    private static final int DOCUMENT_TYPE_INDEX = 4;
    private static final int RAW_DOC_TYPE_INDEX = 5;
    private static final int LIST_TYPE_INDEX = 6;
    private static final int TEXT_PLAIN_TYPE_INDEX = 7;
    private static final int REF_LIST_TYPE_INDEX = 8;
    private static final int ENTITY_TYPE_INDEX = 9;
    private static final int IMAGE_TYPE_INDEX = 10;
    private static final int MULTI_RESPONSE_TYPE_INDEX = 11;
    private static final int XLS_TYPE_INDEX = 12;
    private static final int FILE_TYPE_INDEX = 13;
    private static final int FILE_WITH_HEADER_TYPE_INDEX = 14;
    private static final int IMAGE_GALLERY_TYPE_INDEX = 15;
    
    private final static String[] CONTENT_TYPES = { 
        "raw", "properties", "xml", "raw-properties", "document", "raw-doc",
        "list", "text/plain", "ref-list", "entity", "image", "multi-response",
        "xls", "file", "file-with-header", "image-gallery"
    };

    /**
     * Kept in lower case because readZipImages lowercases each entry's extension before the
     * lookup.
     */
    private final static List IMAGE_EXTENSIONS = Arrays.asList(new String[] {
            "png", "jpg", "jpeg", "gif" });
    
    public static Object parseContent(String type, HttpProxyClient service, String contentEncoding)
        throws Exception
    {
        // contentEncoding must not be null; any value other than "gzip" reads the stream as is.
        InputStream in;
        
        in = new BufferedInputStream(contentEncoding.equals("gzip") 
                ? new GZIPInputStream(service.getInputStream())
                : 
                service.getInputStream());
        
        if (COMMAND_TYPE.equals(type)) {
            return readCommandList(in);
            
        }
        else
        if (LIST_TYPE.equals(type)) {
            // The stream is not closed here, because the returned ResponseReader is given it
            // together with the service.
            return readFilteredList(in,service);
        } else
        if(type != null && type.startsWith("doc/")) {
            Map params = new HashMap();
            params.put("DOCUMENT",service.getRequestHeader("DOCUMENT"));
            params.put("FILE",service.getRequestHeader("FILE"));
            return parseDocument(in,service.getContentType(),params);
        } else {
            // In this method, only this branch closes the stream and disconnects, whether the
            // reader returns or throws. The readers below must therefore take everything they need
            // before returning.
            try {
                // File types compare case-insensitively, unlike the exact match in parseByType,
                // and the FILE request header gives the target path.
                if(CONTENT_TYPES[FILE_TYPE_INDEX].equalsIgnoreCase(type)) {
                    return saveToFile(in,service.getRequestHeader("FILE"));
                }
                else
                if(CONTENT_TYPES[FILE_WITH_HEADER_TYPE_INDEX].equalsIgnoreCase(type)) {
                    return readFileWithHeader(in,service.getRequestHeader("FILE"));
                }
                else {
                    return parseByType(type,in);
                }
            } finally {
                in.close();
                service.disconnect();
            }
        }
    }

    /**
     * Разобрать поток данных соответствующий типу
     * @param type		  тип контента
     * @param in java.io.InputStream  поток данных
     */
    public static Object parseByType(String type, InputStream in)
        throws Exception
    {		
        // A null type yields an empty string instead of an error.
        if (type == null) {
            return "";
        }
        
        int type_code = -1;
        
        // The match is exact and case-sensitive: "properties" gives index 1 and returns a
        // Properties object, while "Properties" is rejected below.
        for(int i = 0; i < CONTENT_TYPES.length; i++) {
            if(type.equals(CONTENT_TYPES[i])) {
                type_code = i;
                break;
            }
        }
        
        if(type_code == -1) {
            throw new IllegalArgumentException("Content-Type "+type+" not supported !");
        }
        
        // file and file-with-header have no case here, so for them this switch falls through to
        // return null; parseContent handles both before calling in.
        switch(type_code) {
            case RAW_TYPE_INDEX:    
                return readBytes(in);
                
            case PROPERTIES_TYPE_INDEX:
                return readProperties(in);
                
            case XML_TYPE_INDEX:
                return readDocumentDefinition(in);
                
            case RAW_PROPERTIES_TYPE_INDEX:
                // raw-properties returns the body unparsed, wrapped in a ByteArrayInputStream.
                return new ByteArrayInputStream((byte[])readBytes(in));

            case DOCUMENT_TYPE_INDEX:
                return readAttachmentHeader(in);
                
            case RAW_DOC_TYPE_INDEX:
                return newFieldRecord(in);

            case LIST_TYPE_INDEX:
                return readRecordGroup(in);
                
            case TEXT_PLAIN_TYPE_INDEX:
                return readString(in);
                
            case REF_LIST_TYPE_INDEX:
                return readThesaurus(in);
                
            case ENTITY_TYPE_INDEX:
                return readEntity(in);
                
            case IMAGE_TYPE_INDEX:
                return readBinaryValue(in);
                
            case MULTI_RESPONSE_TYPE_INDEX:
                return readRecords(in);
                
            case XLS_TYPE_INDEX:
                return readRaw(in);
                
            case IMAGE_GALLERY_TYPE_INDEX:
                return readZipImages(in);
        }
        
        return null;
    }
    
    /**
     * Returns the byte array typed as Object, and callers such as readBinaryValue cast it back.
     */
    public static Object readBytes(InputStream in) throws IOException {
        return readAll(in);
    }
    
    /**
     * Разобрать документ или вложение...
     */
    public static Object parseDocument(InputStream in, String content_type, Map paramsMap)
        throws IOException
    {
        KeyValueContent record = null;
        XmlElement definition = null;
        
        //состояние контента
        if (paramsMap.get("DOCUMENT") != null) {			
            // A non-null DOCUMENT header takes precedence over FILE, and the body is read as a
            // single key-value record.
            record = newFieldRecord(in);
            return record;
        } 
        
        String file_path = (String)paramsMap.get("FILE");
        
        if (file_path == null) {
            // content_type must be non-null here; for "doc/attach" the raw bytes are returned.
            if (content_type.equals("doc/attach")) {	
                return readBytes(in);
                
            }
            else {
                
                //определим внешний шаблонный документ
                definition = (XmlElement)ThesaurusManager.getInstance().find("resources").getRecord(content_type.substring(4)).getValue(content_type);
                
                // The definition comes from the "resources" thesaurus. The record is named by
                // content_type after its four-character prefix, and the value key is the full
                // type, so "doc/x" looks up record "x", key "doc/x". A missing definition throws
                // IOException.
                if(definition == null)
                    throw new IOException("Couldn't find doc definition : "+content_type);
                
                // Reads one record and builds a template document from it with the found
                // definition in Cp1251.
                return newFieldRecord(in).createTemplate(definition,"Cp1251");
            }
        }
        else{//полученную информацию записываем в файл
            // The stream is closed here after saving, since parseContent's doc branch has no
            // finally of its own.
            try{
                return saveToFile(in,file_path);				
            }
            finally{
                in.close();				
            }
        }
    }
    
    /**
     * Copies everything left in the stream to the path, replacing an existing file, and returns
     * the File. The stream itself is not closed here.
     */
    public static Object saveToFile(InputStream in,String file_path) throws IOException{
        File f = new File(file_path);
        Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }   
    
    /**
     * An XML entry maps each category's folder attribute to its ruName and starts an empty list.
     * Each image entry is appended to the list of the folder named before its first slash. The
     * result has one entry per category with at least one image, holding IMAGES, CATEGORY_NAME and
     * FOLDER. HashMap iteration leaves their order unspecified.
     */
    private static Vector readZipImages(InputStream in) throws IOException {
        Map<String,List<EncodedText>> imagesMap = new HashMap<String,List<EncodedText>>();
        Map<String,String> folderNameMap = new HashMap<String,String>();
        ZipEntry z;
        String name;
        String ext;
        XmlElement xml;
        Enumeration<XmlElement> e;
        String folder;
        EncodedText imageObj;
        Vector images;
        
        try(ZipInputStream zipStream = new ZipInputStream(in)){
            while ((z = zipStream.getNextEntry()) != null) {
                name = z.getName();
                // The extension is the text after the last dot, lowercased, so "cats/A.JPG" gives
                // "jpg"; a name without a dot yields the whole name.
                ext = name.substring(name.lastIndexOf(".") + 1, name.length())
                        .toLowerCase();
                //get folders
                if (CONTENT_TYPES[XML_TYPE_INDEX].equalsIgnoreCase(ext)) {
                    xml = new XmlElement();
                    // ZipInputStream reports end of stream at the end of the current entry, so the
                    // parser reads only this XML entry and the loop moves on to the next.
                    xml.parse(new InputStreamReader(zipStream, "Cp1251"));
                    xml.resolve();
                    //get category list
                    for (e = xml.getChildren("category"); e
                            .hasMoreElements();) {
                        // The same variable now holds each category child in turn. A folder that
                        // appears again replaces its earlier list, dropping images already
                        // collected for it.
                        xml = e.nextElement();
                        //get folder name
                        folder = xml.getAttribute("folder"); //$NON-NLS-1$
                        folderNameMap.put(folder,
                                xml.getAttribute("ruName"));  //$NON-NLS-1$
                        //create img list
                        imagesMap.put(folder, new ArrayList<EncodedText>());
                    }
                }
                //get images
                if (IMAGE_EXTENSIONS.contains(ext)) {
                    // For "cats/a.png" the folder is "cats" and IMAGE_NAME is "a.png". A name with
                    // no slash makes substring throw. A folder not declared by an earlier XML
                    // entry has no list, so adding its image fails.
                    folder = name.substring(0, name.indexOf("/")); //$NON-NLS-1$
                    imageObj = new EncodedText();
                    imageObj.putField("IMAGE_NAME", name.substring(name.indexOf("/") + 1)); //$NON-NLS-1$
                    // readAll stops at the end of this entry, so only this image's bytes are
                    // decoded.
                    imageObj.add("IMAGE",
                            new ImageHolder("",
                                    readAll(zipStream)).getImage(),
                            "IMAGE"); //$NON-NLS-1$
                    ((List) imagesMap.get(folder)).add(imageObj);
                }
            }
        }
        Vector result = new Vector();
        for (Map.Entry<String,List<EncodedText>> e1 : imagesMap.entrySet()) {
            // Categories declared without any images are left out of the result.
            if (!e1.getValue().isEmpty()) {
                EncodedText textObj = new EncodedText();
                images = new Vector();
                for (EncodedText img : e1.getValue()) {
                    images.add(img);
                }
                textObj.add("IMAGES", images, "VECTOR");
                textObj.putField("CATEGORY_NAME", folderNameMap.get(e1.getKey()));
                textObj.putField("FOLDER", e1.getKey());
                result.add(textObj);
            }
        }
        return result;
    }
    
    /**
     * Reads in 256-byte chunks until read returns -1 and does not close the input. Closing the
     * ByteArrayOutputStream does not affect the returned copy.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        byte xcode_buffer[] = new byte[256];
        try (ByteArrayOutputStream bas =
                new ByteArrayOutputStream(xcode_buffer.length);) {
            int j = 0;
            while ((j = in.read(xcode_buffer)) >= 0) {
                bas.write(xcode_buffer, 0, j);
            }
            return bas.toByteArray();
        }
    }
    
    /**
     * The header record is read first, and the rest of the stream is saved to the file unless
     * IS_FILE_EMPTY is "true" in any letter case. A missing value parses as false, so the file is
     * saved. The map always has HEADER, and has FILE only when a file was written.
     */
    private static Object readFileWithHeader(InputStream in, String fileName) throws IOException{
        Map result = new HashMap();
        EncodedText resHeader = new EncodedText(in, "Cp1251");
        result.put("HEADER", resHeader);
        boolean isFileEmpty = Boolean.valueOf(resHeader
                .getString("IS_FILE_EMPTY")); //$NON-NLS-1$
        if(!isFileEmpty)
            result.put("FILE", saveToFile(in, fileName));
        return result;
    }
    
    private static Object readBinaryValue(InputStream in) throws IOException
    {
        return new ImageHolder("",(byte[])readBytes(in)).getImage();
    }
    
    /**
     * Decodes the whole remaining stream as Cp1251.
     */
    private static Object readString(InputStream in) throws IOException{
        return new String(readAll(in),"Cp1251");
    }
    
    private static Object readEntity(InputStream in) throws Exception{
        return ProviderLoader.loadArchive("",in);
    }
    
    /**
     * Three records are read in fixed order: a source header, the record that is returned, and a
     * type record. The listed fields are copied from the first into the second, with SIGNS stored
     * as SGS. When the type record's CT is "doc/attach", further records up to the first empty one
     * are attached under ATTS.
     */
    private static Object readAttachmentHeader(InputStream in) throws IOException
    {
        KeyValueContent cc = null, attach_cc_real = null, typeRecord = null;
        
        cc = newFieldRecord(in);
        
        attach_cc_real = newFieldRecord(in);
        attach_cc_real.setField("CT",cc.getString("CT"));
        attach_cc_real.setField("ID",cc.getString("ID"));

        attach_cc_real.setField("ST",cc.getString("ST"));
        attach_cc_real.setField("ST_EXT",cc.getString("ST_EXT"));
        
        attach_cc_real.setField("SGS",cc.getString("SIGNS"));
        
        attach_cc_real.setField("V",cc.getString("V"));
        attach_cc_real.setField("H",cc.getString("H"));
        attach_cc_real.setField("M",cc.getString("M"));
        attach_cc_real.setField("C",cc.getString("C"));
        attach_cc_real.setField("CC",cc.getString("CC"));
        attach_cc_real.setField("BB",cc.getString("BB"));
        attach_cc_real.setField("BN",cc.getString("BN"));
        attach_cc_real.setField("BA",cc.getString("BA"));
        attach_cc_real.setField("OWNER_ID",cc.getString("OWNER_ID"));
        attach_cc_real.setField("OA",cc.getString("OA"));
        attach_cc_real.setField("T",cc.getString("T"));
        attach_cc_real.setField("R",cc.getString("R"));
        attach_cc_real.setField("SC",cc.getString("SC"));
        attach_cc_real.setField("RS",cc.getString("RS"));
        attach_cc_real.setField("DC",cc.getString("DC"));
        attach_cc_real.setField("HBS",cc.getString("HBS"));
        
        typeRecord = newFieldRecord(in);
        
        if ("doc/attach".equals(typeRecord.getString("CT"))) {
            Vector file_atts = new Vector();
            // An empty record, one with no keys, ends the attachment list; it is consumed but not
            // kept.
            for (KeyValueContent att_list_cc = newFieldRecord(in); att_list_cc
                    .getNumKeys() != 0; att_list_cc = newFieldRecord(in)) {
                file_atts.addElement(att_list_cc);
            }
            attach_cc_real.add("ATTS", file_atts, "doc/attach");
        }
        
        return attach_cc_real;
    }

    /**
     * Each call consumes exactly one record from the stream, decoded as Cp1251.
     */
    private static KeyValueContent newFieldRecord(InputStream in)
            throws IOException
    {
        return new KeyValueContent(in, "Cp1251");
    }
    
    private static Object readProperties(InputStream in) throws IOException{
        Properties props = new Properties();
        // Properties.load(InputStream) reads the bytes as ISO 8859-1, unlike the Cp1251 used by
        // the other readers.
        props.load(in);
        return props;
    }
    
    /**
     * Разобрать список записей...
     */
    public static Object readFilteredList(
    InputStream in, HttpProxyClient service)
    throws Exception 
    {

        KeyValueContent header = newFieldRecord(in);
        // The header's Filter value, or CT when Filter is absent, selects a registered
        // ResponseSink. Without one, the application's event handler receives the records. The
        // header and a ResponseReader over the still-open stream are returned as a pair.
        String ct = header.getString("Filter") != null ? header.getString("Filter") : header.getString("CT");
        ResponseSink sink = TransportEngine.getInstance().getRegisteredTransport(ct);
        if (sink == null)
            sink = AppContext2.getInstance().getEventHandler();
        return new TermPair(header, new ResponseReader(in, service, sink));

    }
    
    private static Object readThesaurus(InputStream in) throws IOException
    {
        //параметры
        KeyValueContent header = null;
        KeyValueContent record = null;
        XmlElement definition = null;
        DocumentContent document = null;
        String charset = "Cp1251";
        RecordSet thesaurus = null;
        
        header = newFieldRecord(in);
        
        String thesaurusName = header.getString("CT");
        
        // An existing registered thesaurus is reused and emptied, so holders of it see the new
        // records; a new one is registered first.
        thesaurus = ThesaurusManager.getInstance().find(thesaurusName);
        if (thesaurus == null) {
            thesaurus = new RecordSet(thesaurusName);
            ThesaurusManager.getInstance().register(thesaurus);
        }
        thesaurus.clearRecords();
        
        thesaurus.setAttribute("SIZE",header.getString("SIZE"));

        definition = (XmlElement)ThesaurusManager.getInstance().find("resources").getRecord("documentBrowser").getValue("struct/" + thesaurusName);
        
        // The records were already cleared above, so if this throws, the registered thesaurus is
        // left empty.
        if(definition == null)
            throw new IOException("Couldn't find thesaurus definition : "+thesaurusName);
        
        // Records run until the first empty one, and each record gets a fresh DocumentContent
        // built from the definition.
        for (record = newFieldRecord(in); record.getNumKeys() != 0; record = newFieldRecord(in)) {
            
            String id = null;
            
            if(record.getString("ID") != null){
                id = record.getString("ID");
            }
            else{//индексная выборка
                // Without an ID field, the record's key "0" serves as its identifier.
                id = record.getString("0");
            }
            
            document = new DocumentContent(definition,charset);
            
            document.fromDefaultContent(record);
            
            thesaurus.addRecord(new ParameterMap(id,document)); 			
        }
        
        return thesaurus;
        
    }
    
    private static Object readDocumentDefinition(InputStream in) throws Exception {
        XmlElement definition = new XmlElement();
        definition.parse(new BufferedReader(new InputStreamReader(in,"Cp1251")));
        definition.resolve();
        
        return definition;
    }
    
    /**
     * The result alternates status and payload. Each status record is added, and when its code is
     * "0", the payload that follows is parsed by its content-type and added right after; other
     * codes carry no payload. Each status must have a code, and an empty status ends the list. A
     * payload type that reads to the end of the stream, such as raw or text/plain, consumes all
     * remaining data, including any later statuses.
     */
    private static Vector readRecords(InputStream in) throws Exception 
    {
        EncodedText status;
        Vector records = new Vector();
        for(status = new EncodedText(in,"Cp1251");status.size() != 0;status = new EncodedText(in,"Cp1251")){
            records.add(status);
            if (status.getString("code").equals("0")) {

                records.add(parseByType(status.getString("content-type"),in));
                
            }
        }
        return records;
    }
    
    /**
     * Commands are collected in stream order until readCommand returns null.
     */
    public static Vector readCommandList(InputStream in) throws IOException{
        Vector v=new Vector();
        CommandReader cr=new CommandReader(in,"Cp1251");
        Command ci=cr.readCommand();
        
        while(ci!=null){
            v.addElement(ci);
            
            ci=cr.readCommand();
        }
        return v;
    }
    
    /**
     * The first record holds the group's attributes, and the records after it, up to the first
     * empty one, become its values.
     */
    private static Object readRecordGroup(InputStream in) throws IOException
    {
        //параметры
        Vector values = new Vector();
        EncodedText attr_cc = null;
        EncodedText cc = null;
        
        attr_cc = new EncodedText(in,"Cp1251");
        
        for (cc = new EncodedText(in,"Cp1251"); cc.size() != 0; cc = new EncodedText(in,"Cp1251")) {
            values.add(cc);
        }
        
        return new RecordGroup(attr_cc,values);
    }
    
    /**
     * xls content is returned as raw bytes.
     */
    private static Object readRaw(InputStream in) throws IOException{
        return readBytes(in);
    }

}
