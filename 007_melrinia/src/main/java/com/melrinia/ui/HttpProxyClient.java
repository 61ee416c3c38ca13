package com.melrinia.ui;

import com.melrinia.net.protocol.HTTPHeader;
import com.melrinia.net.protocol.IBTPRequestHeader;
import com.melrinia.service.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Клиент для подключения к серверу напрямую или через HTTP-прокси
 */
public class HttpProxyClient {
    public static final int STATE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int VALUE_8 = 8;
    public static final int VALUE_9 = 9;
    public static final int VALUE_10 = 10;
    public static final int VALUE_11 = 11;
    public static final int MAX_BYTE = 0xFF;
    /**
     * Константа(407), соответствующая коду HTTP сообщения
     * "Proxy Authentication Required"
     */
    public static final int HTTP_PROXY_AUTH_REQUIRED = 407;

    /**
     * Хост, к которому выполняется подключение
     */
    private String proxyHost;
    /**
     * Порт, к которому выполняется подключение
     */
    private int proxyPort;
    /**
     * Хост прокси (null, если подключение выполняется напрямую)
     */
    private String proxyUser;
    /**
     * Порт прокси
     */
    private int proxyUserPort;
    /**
     * Имя пользователя для авторизации на прокси
     */
    private String proxyPassword;

    /**
     * Пароль для авторизации на прокси в виде массива char-ов
     */
    private char[] proxyPasswordChars;

    /**
     * Таймаут сокета
     */
    private int timeout = 0;

    /**
     * Признак прерывания соединения
     */
    private volatile boolean aborted = false;

    /**
     * Режим коннектов к хосту
     */
    private int connectMode;
    /**
     * Режим коннекта: напрямую к хосту
     */
    private static final int MODE_HOST_ONLY = 0;
    /**
     * Режим коннекта: через прокси без авторизации
     */
    private static final int MODE_WITH_PROXY = 1;
    /**
     * Режим коннекта: через прокси с авторизацией
     */
    private static final int MODE_WITH_PROXY_AUTH = 2;
    /**
     * Служебный флаг, true если удается установить подключение
     */
    private boolean connected = false;

    /**
     * Произвольное сетевое подключение
     */
    private SocketConnection socketConnection = null;
    /**
     * Заголовки запроса
     */
    private IBTPRequestHeader requestHeaders = null;
    /**
     * Код, текст и заголовки ответа
     */
    private CodedMessage responseHeaders = null;

    /**
     * Поток для записи/отправки запроса
     */
    private OutputStream requestStream = null;
    /**
     * Буфер тела запроса
     */
    private ByteArrayOutputStream requestBuffer = null;
    /**
     * Поток данных ответа
     */
    private InputStream responseStream = null;

    /**
     * @param proxyHost хост подключения
     * @param proxyPort порт подключения
     */
    public HttpProxyClient(String proxyHost, int proxyPort) {
        // Passing null for proxyUser makes this a direct connection to proxyHost:proxyPort.
        this(proxyHost, proxyPort, null, -1, null, null);
    }

    /**
     * Конструктор
     *
     * @param proxyHost хост подключения
     * @param proxyPort порт подключения
     * @param proxyUser хост прокси (null, если подключение выполняется напрямую)
     * @param proxyUserPort порт прокси
     */
    public HttpProxyClient(String proxyHost, int proxyPort, String proxyUser,
                           int proxyUserPort) {
        this(proxyHost, proxyPort, proxyUser, proxyUserPort, null, null);
    }

    /**
     * Конструктор
     *
     * @param proxyHost хост подключения
     * @param proxyPort порт подключения
     * @param proxyUser хост прокси (null, если подключение выполняется напрямую)
     * @param proxyUserPort порт прокси
     * @param proxyPassword имя пользователя для авторизации на прокси (null если авторизация не выполняется)
     * @param proxyPasswordChars пароль пользователя в виде массива char для авторизации на прокси
     */
    public HttpProxyClient(String proxyHost, int proxyPort, String proxyUser,
                           int proxyUserPort, String proxyPassword, char[] proxyPasswordChars) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyUserPort = proxyUserPort;
        this.proxyPassword = proxyPassword;
        this.proxyPasswordChars = proxyPasswordChars;

        // Field names do not match their roles: proxyUser holds the proxy host and proxyPassword
        // the user name, so a null proxyUser selects a direct connection and a null proxyPassword
        // selects the proxy without authorization.
        if (proxyUser == null) {
            connectMode = MODE_HOST_ONLY;
        } else {
            if (proxyPassword == null) {
                connectMode = MODE_WITH_PROXY;
            } else {
                connectMode = MODE_WITH_PROXY_AUTH;
            }
        }

        requestHeaders = new IBTPRequestHeader();
        responseHeaders = new CodedMessage();
    }

    /**
     * Добавляет заголовок
     *
     * @param line текст заголовка
     */
    public void addRawHeaderLine(String line) {
        requestHeaders.setServiceName(line);
    }

    /**
     * Удаляет заголовок
     *
     * @param name имя заголовка
     */
    public void removeHeader(String name) {
        requestHeaders.remove(name);
    }

    /**
     * Устанавливает значение заголовка
     *
     * @param name название заголовка
     * @param value значение заголовка
     */
    public void setHeader(String name, String value) {
        requestHeaders.set(name, value);
    }

    /**
     * Устанавливает таймаут
     *
     * @param timeout значение таймаута
     * @throws IOException ошибки ввода/вывода
     */
    public void setTimeout(int timeout) throws IOException {
        this.timeout = timeout;
    }

    /**
     * Устанавливает соединение
     *
     * @throws IOException ошибки ввода/вывода
     */
    public void openConnection() throws IOException {
        // Repeated calls reuse the open socket; the flag is cleared only by disconnect.
        if (connected) {
            return;
        }

        switch (connectMode) {
            case MODE_HOST_ONLY:
                socketConnection = openDirect(proxyHost, proxyPort);
                break;
            case MODE_WITH_PROXY:
                socketConnection = openProxied(proxyHost, proxyPort, proxyUser, proxyUserPort);
                break;
            case MODE_WITH_PROXY_AUTH:
                socketConnection = openProxiedWithAuth(proxyHost, proxyPort, proxyUser, proxyUserPort, proxyPassword, proxyPasswordChars);
                break;
            default:
        }

        // A null connection means the proxy refused CONNECT; the code and status line are already
        // stored in responseHeaders, so callers get null rather than an exception.
        if (socketConnection != null) {
            socketConnection.setNoDelay(true);
            connected = true;
            // Reopening clears a previous abort so isAborted reflects only the current connection.
            aborted = false;
        }
    }

    /**
     * true если удается установить соединение
     *
     * @return true/false
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Разрывает соединение
     */
    public void disconnect() {
        if (socketConnection != null) {
            try {
                socketConnection.close();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Clearing both streams lets the next getInputStream or getOutputStream open a fresh
        // connection and resend the request.
        responseStream = null;
        requestStream = null;
        connected = false;
    }

    /**
     * Возвращает поток данных ответа
     *
     * @return поток данных ответа
     * @throws IOException ошибки ввода/вывода
     */
    public InputStream getInputStream() throws IOException {
        // The request is sent only once; later calls return the same stream without writing again.
        if (responseStream != null) {
            return responseStream;
        }
        try {
            openConnection();
            if (socketConnection == null)
                return null;

            requestStream = socketConnection.getOutputStream();
            responseStream = socketConnection.getInputStream();
            // Headers and buffered body must be written before the response headers are read,
            // otherwise the read blocks waiting for a reply.
            writeRequestBody();
            readResponseHeaders();
            return responseStream;
        } catch (RuntimeException e) {
            disconnect();
            throw e;
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Возвращает поток для записи тела запроса
     *
     * @return поток для записи тела запроса
     * @throws IOException ошибки ввода/вывода
     */
    public OutputStream getOutputStream() throws IOException {
        // Once the response has been read the request can no longer be changed, so asking for the
        // body stream is a protocol error.
        if (responseStream != null) {
            throw new ProtocolException();
        }
        try {
            openConnection();
            if (socketConnection == null)
                return null;

            requestStream = socketConnection.getOutputStream();
            // The body is collected in memory so Content-Length can be set from its exact size
            // before sending.
            if (requestBuffer == null) {
                requestBuffer = new ByteArrayOutputStream();
            }

            return requestBuffer;
        } catch (RuntimeException e) {
            disconnect();
            throw e;
        } catch (IOException e) {
            disconnect();
            throw e;
        }
    }

    /**
     * Прерывание
     */
    public void abort() {
        // The flag is set before disconnect so a thread checking isAborted after its stream fails
        // sees the abort.
        aborted = true;
        disconnect();
    }

    /**
     * Возвращает код ответа
     *
     * @return код ответа
     * @throws IOException ошибки ввода/вывода
     */
    public int getResponseCode() throws IOException {
        // Response accessors force the request to be sent first; on a refused CONNECT
        // getInputStream returns null but the proxy's code is still returned.
        getInputStream();
        return responseHeaders.getCode();
    }

    /**
     * Возвращает текст ответа
     *
     * @return текст ответа
     * @throws IOException ошибки ввода/вывода
     */
    public String getResponseMessage() throws IOException {
        getInputStream();
        return responseHeaders.getText();
    }

    /**
     * Возвращает тип данных
     *
     * @return тип данных
     * @throws IOException ошибки ввода/вывода
     */
    public String getContentType() throws IOException {
        return getHeaderField("content-type");
    }

    /**
     * Возвращает заголовок ответа
     *
     * @param name имя заголовка
     * @return заголовок ответа
     * @throws IOException ошибки ввода/вывода
     */
    public String getHeaderField(String name) throws IOException {
        getInputStream();
        return responseHeaders.get(name);
    }

    /**
     * Возвращает заголовок
     *
     * @param name название заголовка
     * @return заголовок
     */
    public String getRequestHeader(String name) {
        return requestHeaders.get(name);
    }

    /**
     * Возвращает заголовки ответа
     *
     * @return заголовки ответа
     */
    public CodedMessage getResponseHeaders() {
        return responseHeaders;
    }

    /**
     * Записывает заголовки и тело запроса
     *
     * @throws IOException ошибки ввода/вывода
     */
    private void writeRequestBody() throws IOException {
        // Content-Length is set only when a body stream was requested; a request without one is
        // sent with headers alone.
        if (requestBuffer != null) {
            requestHeaders.setContentLength(requestBuffer.size());
        }
        requestHeaders.writeTo(requestStream);
        if (requestBuffer != null) {
            requestBuffer.writeTo(requestStream);
            requestStream.flush();
        }
    }

    /**
     * Читает заголовки ответа
     *
     * @throws IOException ошибки ввода/вывода
     */
    private void readResponseHeaders() throws IOException {
        responseHeaders.parseFrom(responseStream);
    }

    /**
     * Возвращает прямое сетевое подключение
     *
     * @param host хост
     * @param port порт
     * @return произвольное сетевое подключение
     * @throws IOException UnknownHostException ошибки ввода/вывода
     */
    private SocketConnection openDirect(String host, int port)
            throws IOException, UnknownHostException {
        return openSocket(host, port);
    }

    /**
     * Возвращает подключение через прокси
     *
     * @param host хост подключения
     * @param port порт подключения
     * @param proxyHost хост прокси
     * @param proxyPort порт прокси
     * @return подключение через прокси
     * @throws IOException UnknownHostException ошибки ввода/вывода
     */
    private SocketConnection openProxied(String host, int port, String proxyHost,
                                         int proxyPort) throws IOException, UnknownHostException {
        return openTunnel(host, port, proxyHost, proxyPort, null);
    }

    /**
     * Подключение через прокси с авторизацией
     *
     * @param host хост подключения
     * @param port порт подключения
     * @param proxyUser хост прокси
     * @param proxyUserPort порт прокси
     * @param proxyPassword имя пользователя
     * @param proxyPasswordChars пароль пользователя
     * @return подключение через прокси с авторизацией
     * @throws IOException UnknownHostException ошибки ввода/вывода
     */
    private SocketConnection openProxiedWithAuth(String host, int port,
                                                 String proxyUser, int proxyUserPort, String proxyPassword, char[] proxyPasswordChars)
            throws IOException, UnknownHostException {
        HTTPHeader headers = new HTTPHeader();
        StringBuffer buffer = new StringBuffer();

        // Builds "name:password" for Basic authorization; for name "u" and password "p" the header
        // value is "Basic " plus the Base64 of "u:p".
        buffer.append(proxyPassword).append(':').append(proxyPasswordChars);
        String userPass = buffer.toString();
        buffer.setLength(0);
        buffer.append("Basic ").append(Base64Encoder.encode(userPass.getBytes()));
        headers.add("Proxy-authorization", buffer.toString());
        return openTunnel(host, port, proxyUser, proxyUserPort, headers);
    }

    /**
     * Открывает туннель через прокси запросом CONNECT
     *
     * @param host хост подключения
     * @param port порт подключения
     * @param proxy хост прокси
     * @param proxyPort порт прокси
     * @param headers дополнительные заголовки запроса CONNECT (может быть null)
     * @return подключение или null, если прокси вернул код, отличный от 2xx
     * @throws IOException UnknownHostException ошибки ввода/вывода
     */
    private SocketConnection openTunnel(String host, int port, String proxy,
                                        int proxyPort, HTTPHeader headers) throws IOException,
            UnknownHostException {
        // The crypto settings known for the target host are also registered for the proxy address,
        // since the socket is opened to the proxy.
        CryptoContext.register(proxy, proxyPort, CryptoContext.find(host, port));
        SocketConnection sc = openSocket(proxy, proxyPort);
        try {
            return connectTunnel(sc, host, port, headers);
        } catch (IOException | RuntimeException e) {
            // A timeout, a malformed status line or a failed handshake must not leak the socket.
            try {
                sc.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    private SocketConnection connectTunnel(SocketConnection sc, String host, int port,
                                           HTTPHeader headers) throws IOException {
        sc.setBlocking(false);
        OutputStream stream = sc.getOutputStream();
        StringBuffer sb = new StringBuffer(64);
        sb.append("CONNECT ").append(host).append(":").append(port).append(
                " HTTP/1.0\r\n");
        stream.write(sb.toString().getBytes());
        if (headers != null) {
            // With extra headers the header block writes its own terminating blank line; without
            // them an empty line ends the CONNECT request.
            headers.writeTo(stream);
        } else {
            stream.write('\r');
            stream.write('\n');
        }
        stream.flush();
        HTTPHeader block = new HTTPHeader();
        InputStream inStream = sc.getInputStream();
        block.parseFrom(inStream);
        // The first line is the status line, for example "HTTP/1.0 200 Connection established",
        // from which the code after the first run of spaces is taken.
        String s = block.getValue(0);
        int index = s.indexOf(' ');
        while (s.charAt(index) == ' ') {
            index++;
        }
        // A status line without a reason phrase ends right after the code.
        int endIndex = s.indexOf(' ', index);
        if (endIndex == -1) {
            endIndex = s.length();
        }
        String codeString = s.substring(index, endIndex);
        int code = Integer.parseInt(codeString);
        // Any 2xx code opens the tunnel; other codes, such as 407, close the socket and return
        // null.
        if (!codeString.startsWith("2")) {
            responseHeaders.setCodeAndText(code, s);
            block.writeAllTo(System.out);
            sc.close();
            return null;
        }
        sc.flush();
        return sc;
    }

    /**
     * Открывает сокет
     *
     * @param host хост
     * @param port порт
     * @return сетевое подключение
     * @throws IOException UnknownHostException ошибки ввода/вывода
     */
    private SocketConnection openSocket(String host, int port)
            throws IOException, UnknownHostException {
        // The bank's key for this host and port is the one its transport registered (ClientModule).
        Socket socket = new HandshakeSocket(host, port, CryptoContext.find(host, port));
        // A zero or negative timeout leaves the socket's default read timeout unchanged.
        if (timeout > 0) {
            socket.setSoTimeout(timeout);
        }
        return new SocketConnection(socket);
    }

    /**
     * Задает хост подключения, а при работе через прокси - хост прокси
     *
     * @param host хост
     */
    public void setHost(String host) {
        // In proxy modes only the proxy host changes; the target host given to CONNECT stays as
        // constructed.
        if (connectMode == MODE_HOST_ONLY) {
            proxyHost = host;
        } else {
            proxyUser = host;
        }
    }

    public boolean isAborted() {
        return aborted;
    }
}
