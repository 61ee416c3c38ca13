/*
 * Opens a socket to the server, either directly or through an HTTP proxy CONNECT tunnel
 * (optionally with Basic proxy authorization), then sends one IBTP request header plus any
 * buffered body and parses the response header. The service name and request properties go into
 * the request header before the first read. getOutputStream returns an in-memory buffer whose
 * bytes are sent only when getInputStream runs writeRequest and then parseResponse. The cached
 * input stream keeps the request from being sent again until disconnect clears it, and every
 * response getter goes through getInputStream. Any failure during connecting or the exchange
 * disconnects and rethrows, and stopRequest lets another thread mark the request cancelled and
 * close the socket.
 */
package com.melrinia.net.protocol;

import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.gsl.GSLSocketFactory;
import com.melrinia.ui.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Class IBTPConnection performs the interaction with server.
 * 
 */
public class IBTPConnection {

    // IBTP status codes
    public final static int IBTP_OK = 0;
    public final static int IBTP_UNAUTHORIZED = 1;
    public final static int IBTP_INVALID_CERT = 2;
    public final static int IBTP_PASSWORD_EXPIRED = 3;
    public final static int IBTP_APPLICATION_ERROR = 4;
    public final static int IBTP_INVALID_CLIENT_TYPE = 5;
    public final static int IBTP_ACCESS_DENIED = 8;
    public static final int IBTP_EXT_AUTHENTICATION_REQUIRED = 9;
    public static final int IBTP_TOKEN_SERIAL_REQUIRED = 10;
    public static final int IBTP_EXT_AUTHENTICATION_BY_TRUSTSCREEN_REQUIRED = 11;
    public final static int IBTP_INTERNAL_ERROR = 255;

    // Some HTTP status codes
    public final static int IBTP_PROXY_AUTH_REQUIRED = 407;

    // Server address
    private String host;
    private int port;

    // Proxy address
    private String proxyHost;
    private int proxyPort;

    // Proxy username and password
    private String proxyUsername;
    /**
     * The array reference is kept as passed; its characters are appended into the Basic
     * credentials when a CONNECT_PROXY_AUTH connection is opened.
     */
    private char[] proxyPassword;

    // Some connection parameters
    private int connectType;
    /**
     * Read timeout in ms, applied by doConnect only when greater than 0 and only to sockets
     * created afterwards, so it must be set before connect.
     */
    private int timeOut = 0;
    /**
     * Volatile because stopRequest may set it from another thread; connect resets it to false only
     * after a new socket is opened.
     */
    private volatile boolean wasCancelled = false;

    // Connection types
    private final static int CONNECT_DIRECT = 0;
    private final static int CONNECT_PROXY = 1;
    /**
     * The connect type is fixed in the constructor and picks which openServer overload connect
     * uses.
     */
    private final static int CONNECT_PROXY_AUTH = 2;

    // Current connection status
    protected boolean connected = false;

    //
    // protocol structures
    //
    private NetIO netIO = null;
    /**
     * Both headers are created once in the constructor and reused across reconnects, so values
     * already set or parsed stay in them.
     */
    protected IBTPRequestHeader request = null;
    protected IBTPResponseHeader response = null;
    private OutputStream output = null;
    /**
     * Request body buffer, created lazily and never reset, so everything written to it
     * accumulates, and its size becomes the content length.
     */
    private ByteArrayOutputStream poster = null;
    /**
     * A non-null value means the request was sent and the response header parsed; several methods
     * use it as that marker.
     */
    private InputStream input = null;

    //
    // constructors ...
    //
    /** constructs new IBTPConnection without Proxy support */
    public IBTPConnection(String host, int port) {
        // A null proxyHost selects CONNECT_DIRECT.
        this(host, port, null, -1, null, null);
    }

    /** constructs new IBTPConnection with Proxy support */
    public IBTPConnection(String host, int port, String proxyHost, int proxyPort) {
        this(host, port, proxyHost, proxyPort, null, null);
    }

    /** constructs new IBTPConnection with Proxy Basic Authentication support */
    public IBTPConnection(String host, int port, String proxyHost, int proxyPort, String proxyUsername, char[] proxyPassword) {
        this.host = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;

        // Proxy host decides first, e.g. proxyHost "p" with a null username gives CONNECT_PROXY; a
        // username with a null proxyHost still connects directly.
        if (proxyHost == null) {
            this.connectType = CONNECT_DIRECT;
        } else if (proxyUsername == null) {
            this.connectType = CONNECT_PROXY;
        } else {
            this.connectType = CONNECT_PROXY_AUTH;
        }

        this.request = new IBTPRequestHeader();
        this.response = new IBTPResponseHeader();
    }

    //
    // implement some methods from HttpUrlConnection like functionality
    //

    /** sets the service name property */
    public void setServiceName(String service) {
        request.setServiceName(service);
    }

    /** sets the encoding for request */
    public void setRequestEncoding(String encoding) {
        request.setEncoding(encoding);
    }

    /** set request property */
    public void setRequestProperty(String key, String value) {
        request.set(key, value);
    }

    /** set read timeout in ms */
    public void setTimeOut(int timeOut) throws IOException {
        this.timeOut = timeOut;
    }

    /** connects to server */
    public void connect() throws IOException {
        // Calling connect again while connected does nothing.
        if (this.connected) {
            return;
        }
        switch (connectType) {
        case CONNECT_DIRECT:
            netIO = openServer(host, port);
            break;
        case CONNECT_PROXY:
            netIO = openServer(host, port, proxyHost, proxyPort);
            break;
        case CONNECT_PROXY_AUTH:
            netIO = openServer(host, port, proxyHost, proxyPort, proxyUsername, proxyPassword);
            break;
        default:
            break;
        }
        // netIO stays null when the proxy refused the tunnel; connected then stays false and the
        // response header already holds the proxy's status.
        if (netIO != null) {
            netIO.setTcpNoDelay(true);
            this.connected = true;
            this.wasCancelled = false;
        }
    }

    /** returns true if connected */
    public boolean isConnected() {
        return this.connected;
    }

    public void disconnect() {
        if (netIO != null) {
            try {
                netIO.close();
            } catch (IOException ioe) {
                // A close failure is only printed; the state below is reset anyway.
                ioe.printStackTrace();
            }
        }
        // Clearing input lets a later getInputStream reconnect and send the request again; poster
        // is kept, so its buffered body would be sent again too.
        output = null;
        input = null;
        this.connected = false;
    }

    /** get the server input stream */
    public InputStream getInputStream() throws IOException {
        // The getters call this repeatedly; the cached stream keeps them from repeating the
        // exchange.
        if (input != null) {
            return input;
        }
        try {
            connect(); // check connection
            // Null here means the proxy rejected the CONNECT; getResponseCode then reports the
            // proxy's code instead of throwing.
            if (netIO == null) {
                return null;
            }

            output = netIO.getOutputStream();
            input = netIO.getInputStream();

            // The whole request header and body must be written before the response header is read
            // from the same socket.
            writeRequest();
            parseResponse();

            return input; // result in input stream
        } catch (RuntimeException re) { // try to close net objects
            this.disconnect();
            throw re;
        } catch (IOException ioe) { // try to close net objects
            this.disconnect();
            throw ioe;
        }
    }

    /** gets the server output stream */
    public OutputStream getOutputStream() throws IOException {
        // Body bytes are sent only inside writeRequest, so once the response has been read, no
        // further output can reach the server.
        if (input != null) {
            throw new ProtocolException(); // output stream allowed before 1st read
        }
        try {
            connect(); // check connection
            if (netIO == null) {
                return null;
            }

            // This assignment is repeated in getInputStream, which overwrites it before sending.
            output = netIO.getOutputStream(); // real output is written when the request is sent
            if (poster == null) {
                poster = new ByteArrayOutputStream();
            }
            return poster; // all currently posted bytes are kept in byte array
        } catch (RuntimeException re) { // try to close net objects
            this.disconnect();
            throw re;
        } catch (IOException ioe) { // try to close net objects
            this.disconnect();
            throw ioe;
        }
    }

    /** stops current request from another thread */
    public void stopRequest() {
        // The flag is set before closing, so a thread whose read fails because of the close
        // already sees wasCancelled() as true.
        this.wasCancelled = true;
        this.disconnect();
    }

    /** returns HTTP response code as integer */
    public int getResponseCode() throws IOException {
        // Triggers the full request/response exchange if it has not happened yet.
        getInputStream();
        return response.getResponseCode();
    }

    /** returns HTTP response message */
    public String getResponseMessage() throws IOException {
        getInputStream();
        return response.getResponseMessage();
    }

    /** returns HTTP response Content-Type header */
    public String getContentType() throws IOException {
        // IBTPHeader upper-cases keys on both set and get, so this lowercase name matches a key
        // stored in any case.
        return getResponseProperty("content-type");
    }

    /** returns response header property */
    public String getResponseProperty(String key) throws IOException {
        getInputStream();
        return response.get(key);
    }

    /** returns request header property */
    public String getRequestProperty(String key) {
        return request.get(key);
    }

    /** returns response header */
    public IBTPResponseHeader getResponseHeader() {
        // Does not trigger the exchange, so the header may still be unparsed.
        return response;
    }

    //
    // other methods ...
    //

    private void writeRequest() throws IOException {
        // The length is set only when a body was buffered, e.g. 120 posted bytes give 120;
        // otherwise the request header keeps its initial -1.
        if (poster != null) {
            request.setContentLength(poster.size());
        }
        request.writeTo(output); // write request header
        if (poster != null) {
            poster.writeTo(output); // send request if any
            output.flush();
        }
    }

    private void parseResponse() throws IOException {
        response.parseFrom(input); // get response header
    }

    //
    // HTTP Proxy connection support
    //

    private NetIO openServer(String host, int port) throws IOException, UnknownHostException {
        return doConnect(host, port);
    }

    private NetIO openServer(String host, int port, String proxyHost, int proxyPort) throws IOException, UnknownHostException {
        return openServer(host, port, proxyHost, proxyPort, null);
    }

    /**
     * Builds "user:password" and Base64-encodes it behind "Basic ", e.g. user "a" and password "b"
     * encode the text "a:b".
     */
    private NetIO openServer(String host, int port, String proxyHost, int proxyPort, String proxyUsername, char[] proxyPassword) throws IOException, UnknownHostException {
        StringBuffer authValue = new StringBuffer();
        authValue.append(proxyUsername).append(':').append(proxyPassword);
        String credentials = authValue.toString();
        authValue.setLength(0);
        authValue.append("Basic ").append(Base64Encoder.encode(credentials.getBytes()));
        HTTPHeader proxyHeader = new HTTPHeader();
        proxyHeader.add("Proxy-authorization", authValue.toString());
        return openServer(host, port, proxyHost, proxyPort, proxyHeader);
    }

    private NetIO openServer(String host, int port, String proxyHost, int proxyPort, HTTPHeader proxyHeader) throws IOException, UnknownHostException {
        
        // The context obtained for the target host and port is also registered under the proxy
        // address before doConnect opens the proxy socket.
        GSLContext gslContext = GSLContext.getContext( host, port);
        GSLContext.putContext(proxyHost, proxyPort, gslContext);
        
        NetIO proxyNIO = doConnect(proxyHost, proxyPort);
        boolean done = false;
        try {
            // The handshake is started only after the proxy accepts the tunnel, so the CONNECT
            // request and reply are exchanged on the socket first.
            proxyNIO.setAutoHandshake(false);

            OutputStream proxyOut = proxyNIO.getOutputStream();

            StringBuffer requestLineBuffer = new StringBuffer(64);
            // For example, host "srv" and port 443 give "CONNECT srv:443 HTTP/1.0\r\n".
            requestLineBuffer.append("CONNECT ").append(host).append(":").append(port).append(" HTTP/1.0\r\n");
            proxyOut.write(requestLineBuffer.toString().getBytes());
            // HTTPHeader.writeTo writes its lines and then the blank line that ends the request;
            // without extra headers, only that blank line is written.
            if (proxyHeader != null) {
                proxyHeader.writeTo(proxyOut);

            } else {
                proxyOut.write('\r');
                proxyOut.write('\n');
            }
            proxyOut.flush();

            HTTPHeader statusLine = new HTTPHeader();
            // The status line has no key:value shape, so HTTPHeader stores it with a null key as
            // entry 0, which getValue(0) returns below.
            statusLine.parseFrom(proxyNIO.getInputStream());

            String codeline = statusLine.getValue(0);
            // For "HTTP/1.0 200 Connection established", ibeg moves from the space at 8 to 9, iend
            // is 12 and code is "200"; "HTTP/1.1 407" has no second space, so iend becomes the
            // line length.
            int ibeg = codeline.indexOf(' ');
            while (codeline.charAt(ibeg) == ' ') {
                ibeg++;
            }
            int iend = codeline.indexOf(' ', ibeg);
            if (iend == -1)
                iend = codeline.length();
            String code = codeline.substring(ibeg, iend);
            int ncode = Integer.parseInt(code);
            // Any 2xx code counts as success, not only 200.
            if (code.startsWith("2")) { // tunnel established
                proxyNIO.startHandshake();
                done = true;
                return proxyNIO; // the proxy connection stream
            } else {
                // got error, prepare for getStatusCode() and getStatusText() calls
                response.setResponseStatus(ncode, codeline);
                // writeAllTo also prints entries with a null key, so the status line itself
                // appears on standard output.
                statusLine.writeAllTo(System.out);
                done = true;
                proxyNIO.close();
                return null;
            }
        } finally {
            // done is still false only when an exception left the try block; the proxy socket is
            // then closed and the exception propagates.
            if (!done) {
                try {
                    proxyNIO.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private NetIO doConnect(String host, int port) throws IOException, UnknownHostException {
        Socket socket = GSLSocketFactory.getDefault().createSocket(host, port);
        if (timeOut > 0)
            socket.setSoTimeout(timeOut);
        return new NetIO(socket);
    }

    /**
     * Replaces the target host for direct connections and the proxy host otherwise; the change
     * takes effect on the next connect.
     */
    public void setConnectingHost(String host) {
        if (connectType == CONNECT_DIRECT) {
            this.host = host;
        } else {
            this.proxyHost = host;
        }

    }

    public boolean wasCancelled() {
        return wasCancelled;
    }
}
