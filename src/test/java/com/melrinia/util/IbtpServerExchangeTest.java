package com.melrinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.ObjectContent;
import com.melrinia.document.UnicodeContent;
import com.melrinia.net.protocol.IBTPRequestHeader;
import com.melrinia.net.protocol.IBTPResponseHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

class IbtpServerExchangeTest {

    /**
     * The local server reads a client's DEL_DOC request as the client's IBTP connection sends it
     * (header, gzip body of document ids) and writes its answer in the framing the client reads.
     */
    @Test
    void documentListRequestIsReadAndAnswerWritten() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(body);
        for (String id : new String[] {"11", "12"}) {
            DefaultContent doc = new DefaultContent("");
            doc.add("ID", id);
            doc.writeTo(gz, "Cp1251");
        }
        new UnicodeContent().writeTo(gz, "Cp1251");
        gz.close();

        IBTPRequestHeader header = new IBTPRequestHeader();
        header.setServiceName("/ibank/DEL_DOC");
        header.set("LOGIN", "k1");
        header.set("Encoding", "Cp1251");
        header.set("Format", "gzip");
        header.setContentLength(body.size());
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        header.writeTo(wire);
        body.writeTo(wire);

        ServiceRequest3 request = RequestFactory.createRequest(new ByteArrayInputStream(wire.toByteArray())).read();
        assertEquals("DEL_DOC", request.uid);
        assertEquals("ibank", request.params.getProperty("root"));
        assertEquals("k1", request.params.getProperty("login"));
        Vector ids = (Vector) request.data;
        assertEquals(2, ids.size());
        assertEquals("12", ((DefaultContent) ids.elementAt(1)).getValue("ID"));

        DefaultContent answer = new DefaultContent("");
        answer.add("ID", "11");
        answer.add("ST", "deleted");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResponseWriter.createHandler(request, new ServiceResponse(request.uid, answer, "raw-doc")).writeTo2(out);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        IBTPResponseHeader responseHeader = new IBTPResponseHeader();
        responseHeader.parseFrom(in);
        assertEquals("raw-doc", responseHeader.get("Content-Type"));
        DefaultContent read = new DefaultContent(new GZIPInputStream(in), "Cp1251");
        assertEquals("deleted", read.getValue("ST"));
    }

    /** A reference section is answered with one record per entry, each with only its own attributes. */
    @Test
    void sectionEntriesAreWrittenWithTheirOwnAttributes() throws Exception {
        ConfigSection section = new ConfigSection("banks");
        ConfigEntry first = new ConfigEntry("1", new ObjectContent());
        first.setValue("BIC", "300001", "string");
        section.addEntry(first);
        section.addEntry(new ConfigEntry("2", new ObjectContent()));
        ServiceRequest3 request = new ServiceRequest3(null, "GET_BANKS", new Properties(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ResponseWriter.createHandler(request, new ServiceResponse(request.uid, section, "ref-list")).writeTo2(out);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        new IBTPResponseHeader().parseFrom(in);
        in = new GZIPInputStream(in);
        assertEquals("banks", new DefaultContent(in, "Cp1251").getValue("CT"));
        assertEquals("300001", new DefaultContent(in, "Cp1251").getValue("BIC"));
        assertEquals(null, new DefaultContent(in, "Cp1251").getValue("BIC"));
    }
}
