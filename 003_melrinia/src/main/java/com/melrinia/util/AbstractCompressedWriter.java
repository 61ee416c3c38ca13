/*
 * Writes a response to a client stream in two parts: an uncompressed header built from the request
 * parameters and response context, then the response data passed through a gzip or deflate
 * compressor picked by the "Format" parameter. Subclasses supply only writePayload, while writeTo2
 * fixes the order: envelope, compressor, payload, flush, close.
 */
package com.melrinia.util;

import com.melrinia.net.protocol.IBTPResponseHeader;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

abstract class AbstractCompressedWriter
{
    protected ServiceRequest3 config;
    protected ServiceResponse context;
    /**
     * Sent as the Content-Type header value; it stays null unless a subclass assigns it.
     */
    protected String contentType;

    protected AbstractCompressedWriter(ServiceRequest3 config, ServiceResponse context)
    {
        this.config = config;
        this.context = context;
    }

    protected void writeEnvelope(OutputStream contentCompressor)
            throws IOException
    {
        // This buffer is never flushed here, so the envelope reaches the stream only if
        // IBTPResponseHeader.writeTo flushes it.
        BufferedOutputStream out = new BufferedOutputStream(contentCompressor);
        IBTPResponseHeader header = createArchiveOptions();
        header.writeTo(out);
    }

    protected IBTPResponseHeader createArchiveOptions()
    {
        IBTPResponseHeader header = new IBTPResponseHeader();
        header.setEncoding(getEncoding());
        String format = config.params.getProperty("Format");
        // This test matches the one in wrapCompressor, so the header and the stream agree. Format
        // "deflate" gives header "zip" and a DeflaterOutputStream, and a missing Format gives
        // "gzip" on both.
        if(format == null || format.equals("gzip"))
            header.set("Format", "gzip");
        else
            header.set("Format", "zip");
        header.setResponseStatus(context.responseCode, context.warnMsg);
        header.set("Content-Type", contentType);
        return header;
    }

    protected OutputStream wrapCompressor(OutputStream out, String format)
            throws IOException
    {
        if(format == null || format.equals("gzip"))
            return new GZIPOutputStream(out);
        else
            return new DeflaterOutputStream(out);
    }

    protected abstract void writePayload(OutputStream outputstream, Object obj)
            throws IOException;

    public void writeTo2(OutputStream client)
            throws IOException
    {
        try
        {
            // The envelope goes to the raw stream before it is wrapped, so the header bytes stay
            // uncompressed ahead of the compressed payload.
            writeEnvelope(client);
            // Because client is reassigned, the finally block closes the compressor, which
            // finishes the compressed data and closes the underlying stream. If an earlier step
            // throws, the raw stream is closed instead.
            client = wrapCompressor(client, config.params.getProperty("Format"));
            Object data = context.data;
            writePayload(client, data);
            client.flush();
        }
        finally
        {
            client.close();
        }
    }

    protected String getEncoding()
    {
        return config.params.getProperty("Encoding");
    }
}
