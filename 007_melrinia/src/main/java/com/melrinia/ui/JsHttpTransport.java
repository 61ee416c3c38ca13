/*
 * Sends ServiceRequests through a JavaScript "HttpTransport" object obtained from JsBridge and
 * turns its callback result into a Response. executeTask first checks ObjectCache. On a miss,
 * prepareRequest Base64-encodes the request context, gzipped if requested, and tags the parameters
 * with the client key id. executeTask then waits up to 60 seconds for the callback to fill a
 * one-slot queue and count down a latch. decodeResponse parses the returned headers, decodes and
 * optionally unzips the data, and picks a parser by Content-Type. jsTransport is created only in
 * loadMappings, so that must run before executeTask.
 */
package com.melrinia.ui;

import com.melrinia.harver.core.ObjectCache;
import com.melrinia.util.transaction.Command;

import com.melrinia.service.Response;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.XmlElement;

import com.melrinia.security.SecurityGuard;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import netscape.javascript.JSObject;

public class JsHttpTransport extends QueuedTaskThread {
    /**
     * Null until loadMappings creates it through JsBridge.
     */
    private JSObject jsTransport;

    private static final int TIMEOUT_SECONDS = 60;
    private static final String CREATE_VIEW_COMMAND = "CREATE_VIEW";

    /**
     * Commands whose responses are cached after the client key id is removed; the set holds only
     * GET_RESOURCE.
     */
    private static final Set CLIENT_KEY_FREE_COMMANDS = new HashSet(Arrays.asList(new String[]{
            "GET_RESOURCE"
    }));

    private static final String GZIP = "gzip";
    private static final String FORMAT_PROPERTY = "Format";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String LIST_TYPE = "list";
    private static final String COMMAND_TYPE = "command";
    private static final String FILE_TYPE = "file";
    private static final String FILE_PROPERTY = "FILE";
    private static final String DOCUMENT_PROPERTY = "DOCUMENT";

    private static final String SECURITY_PROFILE = "ibank";

    @Override
    public void loadMappings(XmlElement resource, Hashtable cache) throws Exception {
        jsTransport = JsBridge.getInstance().newInstance("HttpTransport");
    }


    @Override
    protected Response executeTask(ServiceRequest request) throws Exception {
        // The latch and the one-slot queue are handed to JsCallbackBridge; this thread blocks on
        // the latch and then reads the queue.
        CountDownLatch signal = new CountDownLatch(1);
        // при таймауте не нужно вытаскивать ответ
        BlockingQueue<JSObject> response = new ArrayBlockingQueue<JSObject>(1);
        try {
            ObjectCache ds = ObjectCache.getInstance();
            // A response stored in ObjectCache is returned without any transport call.
            if (ds.getCached(request)!= null) return ds.getCached(request);
            prepareRequest(request);
            jsTransport.call("doRequest", request, new JsCallbackBridge(this, response, signal));
            // await returns false after TIMEOUT_SECONDS, and in that case the queue is not read at
            // all.
            if (signal.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                JSObject result = response.poll();
                if (result != null) {
                    // The callback result reports success as a Boolean member, and on failure its
                    // "message" member becomes the exception text.
                    if ((Boolean) result.getMember("success")) {
                        return decodeResponse(request, result);
                    } else {
                        throw new Exception((String) result.getMember("message"));
                    }
                }
            }
            // Reached when the wait times out or when the latch was released but the queue held
            // nothing.
            throw new Exception("Request timeout");
        } catch (Throwable ex) {
            // Failures are not thrown. Every Throwable, including a timeout or a failed request,
            // comes back as a Response with type "error".
            return new Response(request.queryName, ex, "error");
        }
    }

    private void prepareRequest(ServiceRequest request) throws IOException {
        // convert POST context to Base64
        if (request.context != null) {
            ByteArrayOutputStream buffer = null;
            OutputStream out = null;
            try {
                buffer = new ByteArrayOutputStream();
                // The context is gzipped only when the request's Format parameter equals "gzip";
                // otherwise the bytes go straight into the buffer.
                out = GZIP.equals(request.parameters.getProperty(FORMAT_PROPERTY))
                        ? new GZIPOutputStream(buffer)
                        : buffer;
                writeObject(out, request.context);
                out.flush();
            } finally {
                StreamUtils.closeQuietly(out);
            }
            // The buffer is read only after the finally block has closed out, so a
            // GZIPOutputStream has already written its trailer.
            if (buffer != null) {
                // The context object is replaced in place by its Base64 text, which is the form
                // passed to the JavaScript transport.
                request.context = Base64Encoder.encode(buffer.toByteArray());
            }
        }
        // add tagged client key id
        try {
            SecurityGuard sg = SecurityGuard.forProfile(SECURITY_PROFILE);
            String clientKeyId = sg.currentKeyId();
            // Parameters are created when absent so the key id can always be attached.
            if (request.parameters == null) {
                request.parameters = new Properties();
            }
            request.parameters.setProperty("$clientKeyId", clientKeyId);
        } catch (IllegalStateException ise) {
            // no client key available, the request is sent without it
        }
    }

    /**
     * Writes an object's bytes to out according to its runtime type, using Cp1251 for strings and
     * XML. A Vector is written element by element through recursion. A File is opened and streamed
     * through the InputStream branch. Types not listed write nothing.
     */
    private void writeObject(OutputStream out, Object object) throws IOException {
        if (object instanceof DocumentContent) {
            ((DocumentContent) object).writeTo(out);
        } else if (object instanceof KeyValueContent) {
            ((KeyValueContent) object).writeTo(out);
        } else if (object instanceof String) {
            out.write(((String) object).getBytes("Cp1251"));
        } else if (object instanceof XmlElement) {
            OutputStreamWriter osw = new OutputStreamWriter(out, "Cp1251");
            ((XmlElement) object).writeTo(osw);
        } else if (object instanceof Vector) {
            for (Enumeration e = ((Vector) object).elements(); e.hasMoreElements(); ) {
                writeObject(out, e.nextElement());
            }
        } else if (object instanceof File) {
            writeObject(out, new FileInputStream((File) object));
        } else if (object instanceof byte[]) {
            out.write((byte[]) object);
        } else if (object instanceof InputStream) {
            // Copies in 8196-byte blocks until read returns -1, then closes the input, which also
            // closes a FileInputStream opened for a File.
            byte[] block = new byte[8196];
            int size = 0;
            BufferedInputStream in = new BufferedInputStream((InputStream) object);
            while ((size = in.read(block)) >= 0) {
                out.write(block, 0, size);
            }
            in.close();
        } else if (object instanceof Command) {
            new ReportWriter(out, "Cp1251").write((Command) object);
        }
    }

    private Response decodeResponse(ServiceRequest request, JSObject result) throws Exception {
        Properties headers = parseHeaders((String) result.getMember("headers"));
        String format = headers.getProperty(FORMAT_PROPERTY);
        String contentType = headers.getProperty(CONTENT_TYPE_HEADER);
        String data = (String) result.getMember("data");
        // With no data, the Response has null content and the Content-Type header, or an empty
        // string when the header is missing.
        if (data == null) {
            return new Response(request.queryName, null, contentType == null ? "" : contentType, null, null, headers);
        } else {
            InputStream stream = null;
            try {
                stream = new ByteArrayInputStream(Base64Encoder.decode(data));
                // The Format header, not the request, decides whether the decoded bytes are
                // gunzipped.
                stream = GZIP.equals(format) ? new GZIPInputStream(stream) : stream;
                // parse stream from result and build Response
                Object content;
                // The parser is chosen by Content-Type. "list" and "command" get their own
                // readers, and types starting with "doc/" are parsed with the request's DOCUMENT
                // and FILE parameters. "file" is saved to the FILE path when one is given and read
                // into bytes otherwise. Everything else goes to parseByType.
                if (LIST_TYPE.equals(contentType)) {
                    content = ContentParser.readFilteredList(stream, null);
                } else if (COMMAND_TYPE.equals(contentType)) {
                    content = ContentParser.readCommandList(stream);
                } else if (contentType != null && contentType.startsWith("doc/")) {
                    Map params = new HashMap();
                    params.put(DOCUMENT_PROPERTY, request.parameters.getProperty(DOCUMENT_PROPERTY));
                    params.put(FILE_PROPERTY, request.parameters.getProperty(FILE_PROPERTY));
                    content = ContentParser.parseDocument(stream, contentType, params);
                } else if (contentType != null && FILE_TYPE.equals(contentType)) {
                    String fileName = request.parameters.getProperty(FILE_PROPERTY);
                    if (fileName == null) {
                        content = ContentParser.readBytes(stream);
                    } else {
                        content = ContentParser.saveToFile(stream, fileName);
                        contentType = FILE_TYPE;
                    }
                } else {
                    content = ContentParser.parseByType(contentType, stream);
                }
                Response response = new Response(request.queryName, content, contentType == null ? "" : contentType, null, null, headers);

                // Runs only after a successful parse, so only decoded responses can be cached.
                releaseClientKey(request, response);

                return response;
            } catch (Exception ex) {
                throw new Exception("Can't decode result stream: " + ex.getLocalizedMessage());
            } finally {
                StreamUtils.closeQuietly(stream);
            }
        }
    }

    /**
     * Reads a comma-separated list of alternating names and values; for example
     * "Format,gzip,Content-Type,list" gives Format=gzip and Content-Type=list. An odd token count
     * makes nextToken throw NoSuchElementException, which executeTask returns as an error
     * Response.
     */
    private Properties parseHeaders(String headers) {
        Properties result = new Properties();
        if (headers != null) {
            StringTokenizer tokens = new StringTokenizer(headers, ",");
            while (tokens.hasMoreTokens()) {
                result.setProperty(tokens.nextToken(), tokens.nextToken());
            }
        }
        return result;
    }

    // responses of key-free commands are stored without the client key id
    private void releaseClientKey(ServiceRequest request, Response response) throws Exception {
        if (CLIENT_KEY_FREE_COMMANDS.contains(request.queryName)) {
            // The key id is removed from the request before cacheIfKind stores the request and
            // response pair.
            request.parameters.remove("$clientKeyId");
            ObjectCache ds = ObjectCache.getInstance();
           ds.cacheIfKind(request, response,true);
        }
    }

    @Override
    public boolean containsName(String url, Properties params) {
        // Returns false only for CREATE_VIEW and true for any other url.
        if (CREATE_VIEW_COMMAND.equals(url)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public String getIdentifier() {
        return getClass().getName();
    }

    @Override
    public void shutdown() {
        start();
    }

    @Override
    public void initialize() {
        stop();
    }

    /**
     * This override and the four after it throw UnsupportedOperationException on every call.
     */
    @Override
    public String[] listParameters() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void configure(Properties params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerUrlMapping(String s, String s1, String s2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void applyProperties(Properties params) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Enumeration listNames() {
        throw new UnsupportedOperationException();
    }

}
