/*
 * Picks the writer that turns a service response into output. It looks first at whether there is
 * any data, then at the request uid compared ignoring case, and finally at the runtime type of the
 * data. The branches are tested in order, the first match wins, and every path ends with a
 * non-null writer, with StreamWriterStub as the fallback.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.sinker.ContentResult;

import java.util.Properties;
import java.util.Vector;

class ResponseWriter {

    public static AbstractCompressedWriter createHandler(ServiceRequest3 original, ServiceResponse response) {

        AbstractCompressedWriter result = null;

        // Missing data always gets the stub writer before the uid is looked at, so the
        // uid-specific writers only ever see non-null data.
        if (response.data == null) {
            result = new StreamWriterStub(original, response);
        } else if (original.uid.equalsIgnoreCase("GET_RESOURCES")
                || original.uid.equalsIgnoreCase("GET_STRUCT_REF")) {
            result = new ResourceListWriter(original, response);
        } else if (original.uid.equalsIgnoreCase("SET_DOC_READED")) {
            result = new StreamWriterStub(original, response);
        } else if (original.uid.equalsIgnoreCase("CREATE_VIP")
                || original.uid.equalsIgnoreCase("GET_EQUARING_OPERS")
                || original.uid.equalsIgnoreCase("GET_CC_OPERS")
                || original.uid.equalsIgnoreCase("GET_AQUIRING_OPERS")) {
            // Here the root request parameter picks the writer: pibank in any case selects
            // ContentResultWriter, while any other value or a missing one selects
            // ListContentWriter. For example, uid get_cc_opers with root PIBank gets
            // ContentResultWriter.
            if ("pibank".equalsIgnoreCase(original.params.getProperty("root"))) {
                result = new ContentResultWriter(original, response);
            } else {
                result = new ListContentWriter(original, response);
            }
        } else if (original.uid.equalsIgnoreCase("GET_CREDIT_OPERS")
                || original.uid.equalsIgnoreCase("GET_DEPOSIT_OPERS")
                || original.uid.equalsIgnoreCase("GET_SKS_OPERS")
                || original.uid.equalsIgnoreCase("GET_CC_SALDO")
                || original.uid.equalsIgnoreCase("CREATE_OBR")) {
            result = new ListContentWriter(original, response);
        } else if (original.uid.equalsIgnoreCase("TRANSACTION")) {
            result = new CommandRequestSender(original, response);
        } else if (original.uid.equalsIgnoreCase("LOAD_DOC")
                || original.uid.equalsIgnoreCase("LOAD_CH_DOC")) {
            result = new DocumentStreamWriter(original, response);
        } else if (original.uid.equalsIgnoreCase("GET_ATTACH")) {
            result = new DocumentAttachmentWriter(original, response);
        } else if (response.data instanceof String) {
            result = new PlainTextWriter(original, response);
        } else if (response.data instanceof ConfigSection) {
            result = new RefListWriter(original, response);
        } else if (response.data instanceof XmlElement) {
            result = new XmlObjectWriter(original, response);
        } else if (response.data instanceof DefaultContent) {
            result = new ObjectStreamWriter(original, response);
        } else if (response.data instanceof ContentResult) {
            result = new ContentResultWriter(original, response);
        } else if (response.data instanceof Vector) {
            result = new MultiResponseWriter(original, response);
        } else if (response.data instanceof Properties) {
            result = new PropertiesSerializer(original, response);
        } else {
            // Data of any other type falls back to the same stub writer used for missing data.
            result = new StreamWriterStub(original, response);
        }


        return result;

    }
}
