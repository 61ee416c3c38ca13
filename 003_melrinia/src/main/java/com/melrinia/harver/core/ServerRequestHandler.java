/*
 * Sends named service requests to one configured server over an IBTP connection, authenticating
 * with an RSA-backed session password and caching results in an ObjectCache. Configuration comes
 * first: loadMappings reads the Handler element's service table, then initTransport finds the
 * host, port, root path and server public key and registers crypto contexts for that address. Each
 * queued task reaches executeTask, which calls sendRequest. That method checks the cache, opens a
 * connection built by createConnection, writes the body through writeContent and interprets the
 * numeric response code. Proxy authentication, an expired session, one-time password prompts and
 * device key switching all change the request parameters and call sendRequest again recursively,
 * while successful results go to updateCachedDocuments, which patches cached LOAD_DOC and
 * LOAD_PROFILE entries so later cached reads reflect saves, signatures, comments and state
 * changes.
 */
package com.melrinia.harver.core;

import com.melrinia.service.Response;
import com.melrinia.ui.AppContext2;
import com.melrinia.ui.QueuedTaskThread;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.util.XmlElement;
import com.melrinia.util.SizedWritable;
import com.melrinia.util.CmsStreamWriter;
import com.melrinia.harver.core.ConnectionRegistry;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ScenarioLoadException;
import com.melrinia.util.ResourceManager;
import com.melrinia.util.ConfigSection;
import com.melrinia.util.CryptoContext;
import com.melrinia.util.RsaPublicKey;
import com.melrinia.util.OtpGateway;
import com.melrinia.util.CommandMessage;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.util.AppContext;
import com.melrinia.util.ResultHandler;
import com.melrinia.util.OtpResponse;
import com.melrinia.document.DefaultContent;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.document.DocumentData;
import com.melrinia.document.ObjectContent;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.token.DevicePrivateKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Ёкземпл€р этого класса можно создавать через спецификацию в конфигурационном файле,
 * задава€ обработчикам уникальное id, и св€зыва€ их с конкретным сервером через
 * параметры подключени€.
 */
public class ServerRequestHandler extends QueuedTaskThread {
    /**
     * Returned as-is by listParameters; its single entry names the protocol this handler serves.
     */
    public final static String[] SUPPORTED_PROTOCOLS = { "ibtp-gsl" };

    public final static int MODE_FLAG_ONE	= 1;
    public final static int MODE_FLAG_TWO	= 2;
    public final static int MODE_FLAG_FOUR	= 4;

    /**
     * Used when the Handler element has no id attribute; a handler with this id becomes the
     * default CryptoHelper instance in initTransport and keeps the plain class name as its
     * identifier.
     */
    private final static String DEFAULT_HANDLER_ID = "0";
    
    /**
     * Selects this handler's entry in the "init" section's transport table; readHandlerConfig sets
     * it and initTransport needs it, so the configuration must be read first.
     */
    private String handlerId;
    protected String host;
    protected int port;
    protected String rootPath;
    protected String protocol;
    /**
     * Maps service id to server path; filled from Service elements, configure and
     * registerUrlMapping, and read by resolveServicePath and listNames.
     */
    protected Properties serviceNames;
    /**
     * Maps service id to a mode string; configure and registerUrlMapping store "raw" and
     * applyProperties overwrites entries with any value.
     */
    protected Properties serviceModes;
    /**
     * Maps service id to the label shown in engine-state progress events; sendRequest falls back
     * to the id itself when no label is stored.
     */
    protected Properties serviceDescriptions;
    /**
     * Ids listed here are never answered from the cache and are skipped by the generic store at
     * the end of updateCachedDocuments, though SAVE_DOC, SIGN_DOC and CHANGE_DOC_STATE still patch
     * related LOAD_DOC entries there. The set belongs to each instance and grows when
     * configuration marks a service with cache "off".
     */
    protected final Set noCacheServices = new HashSet( Arrays.asList(new String[] {
            "SIGN_DOC", "SAVE_RECIPIENT", "SAVE_DOC",
            "DEL_DOC", "CREATE_DOCUMENT", "GET_DOC_RCPT",
            "GET_RECIPIENT_HIST", "GET_DOC_HIST", "DOC_LIST",
            "FDOC_LIST", "GET_RATES", "GET_BANK_RATES",
            "CHECK_DOC_SIGN", "CREATE_VIP", "CREATE_PVIP",
            "GET_MULTI_OVERTURNS", "CREATE_CARDS_VIP", "BANK_LETTERS_LIST",
            "CHANGE_DOC_STATE", "GET_TOPIC", "GET_TIME",
            "GET_NPROFILE", "STORE_NPROFILE", "SYNCHRONIZER",
            "SAVE_TOPIC", "DEL_TOPIC", "CREATE_CONSOLIDATE_OBR",
            "CREATE_OBR", "CREATE_CA_VIP", "GET_PROPERTIES",
            "TEST_KEY", "GET_REGISTRY", "GET_SERVICES",
            "CREATE_MMBANK_CARDS_VIP", "GET_THESAURUS", "GET_NEW_REGISTRY",
            "GET_CURRENCY_LIST", "UGET_TIME", "PGET_TIME",
            "MGET_TIME", "PSYNCHRONIZER", "MSYNCHRONIZER",
            "GET_EQUARING_OPERS", "GET_AQUIRING_OPERS", "GET_MINI_STATEMENT",
            "HANDLE_DOC_LINKS", "SAVE_RECORD", "LOAD_PROFILE",
            "CLIENT_INFO", "LOAD_JOURNALS", "OFFLINE_SAVE_RECIPIENT",
            "GET_CC_SALDO", "GET_CC_OPERS", "GET_MULTI_CC_OVERTURNS",            
            "GET_CURRENT_BALANCE", "GET_ID", "GOOGLE_AUTH",
            "GET_ATTACH", "SAVE_ATTACH", "DEL_ATTACH", "GET_ATTACH_CONTENT"
        } ));

    /**
     * Overrides the identifier returned by getIdentifier; only handlers with a non-default id get
     * one, in the form "<class>:<rootPath>".
     */
    protected String handlerName;

    protected ResourceManager messages;
    /**
     * When false, createConnection attaches no SIG, LOGIN or PASS request properties.
     */
    protected boolean useAuth = true;

    /**
     * Client version sent as the VERSION request property once setVersion has set it; separate
     * from the server version read from each response.
     */
    private String version;
    /**
     * Formats elapsed seconds for the final "done" progress message; its settings come from the
     * constructor.
     */
    protected DecimalFormat decimalFormat;

    /**
     * Sent as the IP request property; stays "" when the local host cannot be resolved.
     */
    protected String localAddress = "";

    /**
     * Set only once both configuration steps in loadMappings have completed without throwing.
     */
    protected boolean initialized;
    protected boolean ready;
    protected String releaseSessionTag;
    /**
     * Static, so a PASS2 value learned from any instance's successful response is sent as PASS2 on
     * every later connection of every instance until another response replaces it.
     */
    protected static String defaultAgent;

    /**
     * Sets '.' as decimal separator whatever the default locale, turns grouping off and allows one
     * to three fraction digits with at least one integer digit, so 0.500 seconds prints "0.5",
     * 2.000 prints "2.0" and 12.3456 prints "12.346".
     */
    public ServerRequestHandler() {
        serviceNames = new Properties();
        serviceModes = new Properties();
        serviceDescriptions = new Properties();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(symbols);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMaximumFractionDigits(3);
        decimalFormat.setMinimumIntegerDigits(1);

        // Localized progress and error strings are read from this manager after sendRequest loads
        // the transport bundle into it.
        messages = ResourceManager.getInstance();
        try {
            localAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            // адрес остаётся пустым
        }
    }

    protected void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    /**
     * Returns the name that initTransport sets for non-default handlers, otherwise the fully
     * qualified class name, so instances pointed at different root paths can be told apart.
     */
    @Override
    public String getIdentifier() {
        return ((handlerName != null) ?
                    handlerName : getClass().getName());
    }

    public void setUseAuth(boolean useAuth) {
        this.useAuth = useAuth;
    }

    /**
     * Parsing must precede transport setup because initTransport reads handlerId; if either step
     * throws, the exception propagates and initialized stays false.
     */
    @Override
    public void loadMappings(
        XmlElement element6it, Hashtable actions
    ) throws IOException {
        readHandlerConfig(element6it);
        initTransport();
        initialized = true;
    }

    /**
     * Reads attributes and Service children only when the element's tag is "Handler"; any other
     * element returns without error and leaves the service tables empty.
     */
    protected void readHandlerConfig(XmlElement element6it) {
        if (element6it.getTagName().equals("Handler")) {
            // The name attribute must equal this runtime class name exactly, package included, so
            // a subclass needs its own class name in the configuration.
            if (!element6it.getAttribute("name", "").equals(getClass().getName())) {
                throw new IllegalArgumentException("Invalid handler class");
            }
            handlerId = element6it.getAttribute("id", DEFAULT_HANDLER_ID);
            protocol = element6it.getAttribute("protocol");
            // Protocol is required; after it, useAuth becomes true only when the attribute is
            // absent or exactly "true", so a value such as "TRUE" or "yes" turns authentication
            // off.
            if (protocol == null) {
                throw new IllegalArgumentException("Couldn't find [protocol] property");
            }
            // при инициализации по-умолчанию следует использовать аутентификацию
            useAuth = "true".equals(element6it.getAttribute("useAuth", "true"));

            // Only Service children are read; each maps its id to its name and to its desc (empty
            // when absent), and a repeated id overwrites the earlier entry.
            Enumeration elements = element6it.getChildren();
            while (elements.hasMoreElements()) {
                XmlElement element = (XmlElement)elements.nextElement();
                if (element.getTagName().equals("Service")) {
                    serviceNames.put(
                        element.getAttribute("id"),
                        element.getAttribute("name")
                    );
                    serviceDescriptions.put(
                        element.getAttribute("id"),
                        element.getAttribute("desc", "")
                    );
                    // по-умолчанию кеширование включено
                    if ("off".equals(element.getAttributeValue("cache"))) {
                        // Only adds to the set; a Service marked otherwise cannot take a built-in
                        // id back out of it.
                        noCacheServices.add(element.getAttributeValue("id"));
                    }
                }
            }
        }
    }
    
    /**
     * Resolves the transport in two steps: the "init" section maps handlerId to a transport id,
     * and the section "init-transport-<id>" holds host, port, root and key. For example, handlerId
     * "0" mapped to "main" reads "init-transport-main". A missing host or an unparsable port stops
     * setup with IllegalArgumentException.
     */
    private void initTransport() throws IOException {
        String id = (String)AppContext.getInstance().lookup("init").
                getEntry("transport").getValue(handlerId);
        ConfigSection properties = AppContext.getInstance().
            lookup("init-transport-" + id);
        host = (String)properties.getEntry("transport").getValue("host");
        if (host == null) {
            throw new IllegalArgumentException("Couldn't find [host] property");
        }
        String portProperty =
            (String)properties.getEntry("transport").getValue("port");
        // A missing port ends here as well, since Integer.parseInt rejects null with
        // NumberFormatException.
        try {
            port = Integer.parseInt(portProperty);
        } catch (Exception e) {
            throw new IllegalArgumentException("Couldn't parse [port] property");
        }            
        // The root path is both the key for every CryptoHelper lookup and the first segment of
        // every resolved service path.
        rootPath = (String)properties.getEntry("transport").getValue("root");

        // The key entry holds bytes in Properties text format whose RSAModulus and
        // RSAPublicExponent entries are hexadecimal; they are decoded into the server's public
        // key.
        byte[] data = (byte[])properties.getEntry("transport").getValue("key");
        ByteArrayInputStream keyInputStream = new ByteArrayInputStream(data);
        Properties keyProperties = new Properties();
        keyProperties.load(keyInputStream);
        keyInputStream.close();
        CryptoContext ctx = CryptoContext.createFromParameters(
            new RsaPublicKey(
                CodecUtils.fromHexString(
                    keyProperties.getProperty("RSAModulus")
                ),
                CodecUtils.fromHexString(
                    keyProperties.getProperty("RSAPublicExponent")
                )
                )
            );
        // Keyed by host and port, the same address createConnection later passes to
        // IBTPConnection, so the connection finds this key.
        CryptoContext.put(host, port, ctx);
        // IBTPConnection's GSL sockets look their context up in GSLContext's store.
        com.melrinia.net.gsl.GSLContext.putContext(host, port, com.melrinia.net.gsl.GSLContext.createContext(
            new com.melrinia.security.rsa.RSAPublic(ctx.getParameters().getModulus(), ctx.getParameters().getExponent())));
        
        // Registers the helper that createConnection and the response handling later fetch with
        // getInstance(rootPath) and getPrivateKey(rootPath).
        CryptoHelper.register(rootPath);
        // For root "bank" a non-default handler is named
        // "com.melrinia.harver.core.ServerRequestHandler:bank", while the default handler instead
        // makes its root path the default helper.
        if (handlerId.equals(DEFAULT_HANDLER_ID)) {
            CryptoHelper.setDefaultInstance(rootPath);
        } else {
            setHandlerName(
                 getClass().getName() + ":" + rootPath
            );
        }
    }
    
    /**
     * Builds "/<rootPath>/<name>", dropping one leading slash from name; root "bank" and name
     * "/doc/list" give "/bank/doc/list". An unknown id throws IllegalArgumentException, which
     * sendRequest turns into an error response.
     */
    protected String resolveServicePath(String uid) {
        String name = serviceNames.getProperty(uid);
        if (name == null) {
            throw new IllegalArgumentException("Service with id=" + uid + " not found!");
        }
        StringBuffer buf = new StringBuffer("/");
        buf.append(rootPath);
        buf.append("/");
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        buf.append(name);
        return buf.toString();
    }

    /**
     * Enumerates service ids, not their paths.
     */
    @Override
    public Enumeration listNames() {
        return serviceNames.keys();
    }

    /**
     * A URL parameter replaces the id check: the request is accepted when the URL starts with
     * "/<rootPath>/", so "/bank/x" matches root "bank" whatever uid is given; otherwise the id
     * must be a configured service.
     */
    @Override
    public boolean containsName(String uid, Properties params) {
        if (params != null) {
            String url = params.getProperty("URL");
            if (url != null) {
                StringBuffer buf = new StringBuffer();
                buf.append("/");
                buf.append(rootPath);
                buf.append("/");
                return url.startsWith(buf.toString());
            }
        }    
        return serviceNames.containsKey(uid);
    }

    public void markReady() {
        ready = true;
    }

    /**
     * Both lifecycle methods synchronize on this handler, so start and stop calls do not run at
     * the same time.
     */
    @Override
    public synchronized void initialize() {
        start();
    }

    @Override
    public synchronized void shutdown() {
        stop();
    }

    /**
     * Builds a connection to the configured host and port, through the application's proxy when
     * one is configured, then sets the service path, authentication and client properties, and
     * copies every request parameter last. Because of that copy, markers that sendRequest adds
     * before a retry, such as retry-count, OTP, OTPT, T_SERIAL, DSID and JAVA_VENDOR, reach the
     * server as request properties. The connection is registered with ConnectionRegistry before it
     * is returned.
     */
    protected IBTPConnection createConnection(
        String uid, Properties params
    ) {
        IBTPConnection connection = null;
        Properties proxy = AppContext2.getInstance().getProxyConfig();
        if (proxy == null) {
            connection = new IBTPConnection(host, port);
        } else {
            // The proxy port must be numeric; a missing or bad value throws NumberFormatException,
            // which sendRequest's catch turns into an error response, and a missing password is
            // passed as null.
            connection = new IBTPConnection(
                host, port,
                proxy.getProperty("host"),
                Integer.parseInt( proxy.getProperty("port") ),
                proxy.getProperty("user"),
                (proxy.getProperty("pass") != null) ?
                        proxy.getProperty("pass").toCharArray() : null
            );
        }
        // A URL parameter supplies the full service path and bypasses resolveServicePath, so an
        // unknown uid does not throw on that path.
        String urlPattern = null;
        if (params != null) {
            if (params.getProperty("URL") != null) {
                urlPattern = params.getProperty("URL");
            }
        }    
        connection.setServiceName(urlPattern == null ?
                                    resolveServicePath(uid) : urlPattern);
        connection.setRequestEncoding("Cp1251");

        if (useAuth) {
            CryptoHelper helper = CryptoHelper.getInstance(rootPath);
            // With no session password yet, a new one is generated and signed with rootPath's
            // private key, and the hex signature goes as SIG on that connection only; LOGIN (the
            // key pair id) and PASS (the hex session password) go on every authenticated
            // connection.
            if (helper.getSessionPassword() == null) {
                helper.nextSessionPassword();
                connection.setRequestProperty(
                    "SIG",
                    CodecUtils.bytesToHex(CryptoHelper.
                            getPrivateKey(rootPath).getSignEngine().
                                sign(helper.getSessionPassword()))
                    );    
            }    
            connection.setRequestProperty(
                "LOGIN",
                CryptoHelper.getPrivateKey(rootPath).getStringKeypairId()
            );
            connection.setRequestProperty(
                "PASS",
                CodecUtils.bytesToHex(helper.getSessionPassword())
                );    
        }
        // Request bodies written by writeContent use the same Cp1251 encoding that is declared
        // here and in setRequestEncoding.
        connection.setRequestProperty("ENCODING", "Cp1251");
        connection.setRequestProperty("LOC", AppContext2.getInstance().getLocaleCode());
        connection.setRequestProperty("IP", localAddress);
        // Echoes the value learned from an earlier response's PASS2 header.
        if (defaultAgent != null) {
            connection.setRequestProperty("PASS2", defaultAgent);
        }    
        if (version != null) {
            connection.setRequestProperty("VERSION", version);
        }

        if (params != null) {
            for (Enumeration e = params.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = params.getProperty(key);
                connection.setRequestProperty(key, value);
            }
        }
        ConnectionRegistry.register(connection);
        return connection;
    }

    /**
     * Wraps the queued request in a ServiceRequest3 with a null result handler type and copies the
     * result's fields into the queue's Response type, so errors arrive as data rather than
     * exceptions.
     */
    @Override
    protected Response executeTask(ServiceRequest request) {
        ServiceResponse response = sendRequest(
            new ServiceRequest3(null, request.queryName, request.parameters, request.context));
        return new Response(response.uid, response.data, response.contentType,
                            response.warnMsg, response.tag, response.properties);
    }

    /**
     * Never throws: every failure, including unknown ids and I/O errors, ends as a ServiceResponse
     * of type "error" holding the Throwable. Several response codes change serviceRequest.params
     * and recurse; the retry-count marker limits the proxy (407) and expired-session (code 3)
     * paths to one retry each, while the password and device-key paths recurse for as long as the
     * gateway returns passwords or the key state allows. Progress is reported as "engine-state"
     * property changes prefixed with the service label.
     */
    protected ServiceResponse sendRequest(ServiceRequest3 serviceRequest) {
        String locale = null;

        // Locale precedence is the LOC parameter, then the application locale, then "en_US"; it
        // picks rc/transport_<locale>.properties and is also passed to the IOException wrapper in
        // the catch block.
        if (serviceRequest.params != null) {
            locale = serviceRequest.params.getProperty("LOC");
        }
        if (locale == null) {
            locale = AppContext2.getInstance().getLocaleCode();
        }
        if (locale == null) {
            locale = "en_US";
        }

        // loadResource is called on every request with the locale just chosen, before any message
        // string is read.
        messages.loadResource(
            ServerRequestHandler.class, "tr", "rc/transport_" + locale + ".properties");

        IBTPConnection connection = null;
        OutputStream ostream = null;
        IBTPResponseHeader headers = null;
        // A service with no stored description is labeled by its id in progress messages.
        String serviceName = serviceDescriptions.getProperty(
            serviceRequest.uid, serviceRequest.uid
        );
        // These four ids carry system information as the JAVA_VENDOR parameter, which
        // createConnection forwards as a request property; params are created when the caller
        // passed none.
        if ("CLIENT_INFO".equals(serviceRequest.uid) ||
            "SYNCHRONIZER".equals(serviceRequest.uid) ||
            "PSYNCHRONIZER".equals(serviceRequest.uid) ||
            "MSYNCHRONIZER".equals(serviceRequest.uid)
           ) {
            if (serviceRequest.params == null) {
                serviceRequest.params = new Properties();
            }
            serviceRequest.params.put(
                "JAVA_VENDOR",
                AppContext2.getInstance().getSystemInfo()
                );
        }
        try {
            ObjectCache cache = ObjectCache.getInstance();

            // проверяем необходимость в кешировании
            boolean cachingAllowed = enabled;
            // Reading the cache needs the global enabled flag, a non-null uid and an id outside
            // noCacheServices. Storing later checks only enabled, so excluded ids can still update
            // related cache entries.
            if (cachingAllowed) {
                cachingAllowed = (serviceRequest.uid != null);
                
                if (cachingAllowed) {
                    cachingAllowed = !noCacheServices.contains(
                        serviceRequest.uid
                    );
                }
            }

            // если включено кеширование и результат лежит в кеше
            // возвращаем его
            if (cachingAllowed && (cache.getCached(serviceRequest) != null)) {
                // A hit returns the stored response itself, with no connection, no progress events
                // and no timing.
                return cache.getCached(serviceRequest);
            }

            // Start of the elapsed time shown in the final "done" message.
            long startTime = System.currentTimeMillis();
            changeSupport.firePropertyChange("engine-state", "", serviceName + ": " +
                                             messages.getString("connect_to_server"));
            // создаем соединение
            connection = createConnection(serviceRequest.uid, serviceRequest.params);
            // получаем поток, через который производим запрос
            connection.connect();

            changeSupport.firePropertyChange("engine-state", "", serviceName + ": " +
                                             messages.getString("send_request"));
            // если соединение не установлено, возбуждаем исключение
            if (!connection.isConnected()) {
                // When connect did not establish a connection, the header may hold 407; only the
                // first such failure asks for proxy credentials through releaseSession and retries
                // with retry-count "1". A second 407 or any other failure becomes the
                // proxy_connection_error message.
                headers = connection.getResponseHeader();
                if (((headers != null) && (headers.getResponseCode() == 407))
                     && ((serviceRequest.params == null) ||
                         (serviceRequest.params.getProperty("retry-count") == null))
                ) {
                    ServerRequestHandler.this.releaseSession();
                    if (serviceRequest.params == null) {
                        serviceRequest.params = new Properties();
                    }
                    serviceRequest.params.put("retry-count", "1");
                    return sendRequest(serviceRequest);
                } else {
                    throw new Exception(messages.getString("proxy_connection_error"));
                }
            }
            
            // если в качестве данных передаетс€ экземпл€р класса
            // SizedWritable, передаем его соединению
            Object writable = serviceRequest.data;
            // A SizedWritable writes itself to the raw connection stream without gzip and is not
            // closed here. Other non-null data is gzip-compressed when the Format parameter is
            // exactly "gzip", then closed so the compressed trailer is complete before the
            // response is read; null data sends no body.
            if (writable instanceof SizedWritable) {
                ((SizedWritable)writable).writeTo(connection.getOutputStream());
            } else if (writable != null) {
                // Ѕерем поток дл€ записи данных на сервер
                ostream = connection.getOutputStream();
                if (serviceRequest.params != null
                        && "gzip".equals(serviceRequest.params.getProperty("Format"))) {
                    ostream = new BufferedOutputStream(
                        new GZIPOutputStream(ostream)
                    );
                }
                // выбираем записыватель, в зависимости от типа
                // передаваемых данных и пишем данные в поток
                writeContent(writable, ostream);
                // закрываем поток, на который отдавали данные
                ostream.close();
            }
            changeSupport.firePropertyChange("engine-state", "", serviceName + ": " +
                                             messages.getString("get_response"));
            // читаем код ответа
            headers = connection.getResponseHeader();
            int code = connection.getResponseCode();
            // Code 9 is answered in order of precedence: an OTPT header of "SMS_SEND" returns
            // SENDTIME, then an OTPTYPES header, then an IBANK2IDS header is returned to the
            // caller as a non-error response; only when none is present is a password requested
            // here.
            if (code == 9) {
                // если получили требование авторизации, формируем
                // сообщение для пользовател€ с просьбой ввести пин-код
                if ("SMS_SEND".equals(connection.getResponseProperty("OTPT"))) {
                    return new ServiceResponse(
                        serviceRequest.uid,
                        0,
                        connection.getResponseProperty("SENDTIME")
                    );
                }
                String otptypes =
                    connection.getResponseProperty("OTPTYPES");
                if (otptypes != null) {
                    return new ServiceResponse(
                        serviceRequest.uid,
                        0,
                        otptypes
                    );
                } else {                        
                    String ibank2Ids =
                        connection.getResponseProperty("IBANK2IDS");
                    if (ibank2Ids != null) {                                                            
                        return new ServiceResponse(
                            serviceRequest.uid,
                            0,
                            ibank2Ids
                        );
                    } else {
                        OtpGateway.sendConfirmation(new Vector(), null, "", null);
                        // A null reply means the user cancelled and gives an error response with
                        // the message "cancel_request"; otherwise OTP and OTPT are added and the
                        // request is sent again, with no retry-count limit on this path.
                        OtpResponse password = OtpGateway.responseFor(null);
                        if (password != null) {
                            // serviceRequest.params is created here if absent, so the OTP can be
                            // added for the retry.
                            if (serviceRequest.params == null) {
                                serviceRequest.params = new Properties();
                            }
                            serviceRequest.params.
                                    put("OTP", new String(
                                        password.getOtp()
                                        ));
                            serviceRequest.params.
                                    put("OTPT", password.getValid());
                            return sendRequest(serviceRequest);
                        } else {
                            // пользователь не авторизировалс€, отсылаем
                            // уведомление
                            return new ServiceResponse(
                                serviceRequest.uid,
                                new Exception("cancel_request"),
                                "error"
                                );
                        }    
                    }    
                }
            } else if ((code == 3) &&
                       ((serviceRequest.params == null) ||
                        (serviceRequest.params.getProperty("retry-count") == null))) {
                // если сессионный пароль просрочен сбрасываем его
                // и повтор€ем запрос
                CryptoHelper.getInstance(rootPath).resetSessionPassword();
                // Code 3 retries once, guarded by retry-count: the session password is reset and
                // the keystore path is sent as DSID on the retry.
                if (serviceRequest.params == null) {
                    serviceRequest.params = new Properties();
                }
                serviceRequest.params.put(
                    "DSID",
                    AppContext2.getInstance().getKeystorePath2()
                );
                serviceRequest.params.put("retry-count", "1");
                return sendRequest(serviceRequest);
            } else if ((CryptoHelper.getPrivateKey(rootPath) != null) && 
                       CryptoHelper.getPrivateKey(rootPath).getKeyStorage().isDevice() &&
                       ((code == 1) || 
                        (code == 2)) &&
                       ((DevicePrivateKey)(CryptoHelper.getPrivateKey(rootPath))).
                       hasFutureKey()
                      ) {
                // For a device-stored key that has a pending future key, codes 1 and 2 switch
                // rootPath's private key to that future key, reset the session password and retry
                // without setting retry-count.
                CryptoHelper.setPrivateKey(
                    ((DevicePrivateKey)(CryptoHelper.getPrivateKey(rootPath))).getFutureKey(), rootPath
                );
                CryptoHelper.getInstance(rootPath).resetSessionPassword();
                return sendRequest(serviceRequest);
            } else if (code != 0) {
                // Any other nonzero code becomes an exception carrying the header's response
                // message. With code 5, "SERVER: old client" becomes "INVALID_CLIENT_TYPE old
                // client", and that marker also suppresses the stack trace in the catch block.
                String errorText = headers.getResponseMessage();
                if (code == 5) {
                    // сервер выдает префикс SERVER, необходимо его удалить
                    if (errorText.startsWith("SERVER: ")) {
                        errorText = errorText.substring(8);
                    }
                    errorText = "INVALID_CLIENT_TYPE " + errorText;
                }

                // Codes 10 and 11 ask for a transaction OTP. With OTPT "T" and a TT header, the
                // password is loaded by transaction id instead of being prompted; the retry also
                // sends T_SERIAL. The params are created if absent.
                if ((code == 10) ||
                    (code == 11)
                ) {
                    OtpResponse password = null;
                    // The header check decides which gateway call supplies the password; either
                    // way a null result is treated as cancellation below.
                    if ("T".equals(
                            headers.get("OTPT")) &&
                        (headers.get("TT") != null)
                       ) {
                        password = OtpGateway.responseForTokens(
                            headers.get("TT")
                        );
                    } else {                        
                        password = OtpGateway.responseFor(errorText);
                    }    
                    if (password != null) {
                        if (serviceRequest.params == null) {
                            serviceRequest.params = new Properties();
                        }
                        serviceRequest.params.
                                put("OTP", new String(
                                    password.getOtp()
                                    ));
                        serviceRequest.params.
                                put("OTPT", password.getValid());
                        serviceRequest.params.
                                put("T_SERIAL", password.getSerial());
                        // The retry carries OTP, OTPT and T_SERIAL, and like the code 9 path it is
                        // not limited by retry-count.
                        return sendRequest(serviceRequest);
                    } else {
                        // пользователь не авторизировалс€, отсылаем
                        // уведомление
                        return new ServiceResponse(
                            serviceRequest.uid,
                            new Exception("cancel_request"),
                            "error"
                            );
                    }    
                } else if (
                    (CryptoHelper.getPrivateKey(rootPath) != null) && 
                    CryptoHelper.getPrivateKey(rootPath).getKeyStorage().isDevice() &&
                    ((DevicePrivateKey)(CryptoHelper.getPrivateKey(rootPath))).
                    isFutureKey()
                ) {
                    // When a request fails while a device future key is current, the key reverts
                    // to its base key and the session password is reset before the error is
                    // thrown; codes 10 and 11 return earlier and skip this step.
                    CryptoHelper.setPrivateKey(
                        ((DevicePrivateKey)(CryptoHelper.getPrivateKey(rootPath))).getBaseKey(), rootPath
                    );
                    CryptoHelper.getInstance(rootPath).resetSessionPassword();
                }
                throw new Exception(errorText);
            } else {
                // если обрабатываем справочник дл€ пользователей со смарт-токенами и 
                // есть альтернативный вариант, то устанавливаем его как текущий
                if ((CryptoHelper.getPrivateKey(rootPath) != null) && 
                    CryptoHelper.getPrivateKey(rootPath).getKeyStorage().isDevice() &&
                    ((DevicePrivateKey)(CryptoHelper.getPrivateKey(rootPath))).isFutureKey()) {
                    ((DevicePrivateKey)(CryptoHelper.getPrivateKey(rootPath))).
                        getBaseKey().activateFutureKey();
                }
                // если запрос успешно выполнен, разбираем заголовки...
                // читаем тип содержимого ответа
                String contentType = connection.getContentType();
                // читаем формат пересылаемых данных
                String dataFormat = connection.getResponseProperty("Format");
                // читаем предупреждение, если оно есть
                String warn = connection.getResponseProperty("WARN");
                // читаем версию сервера
                String version = connection.getResponseProperty("VERSION");
                // A PASS2 response header replaces the static defaultAgent for all instances;
                // without the header the old value is kept.
                String action = connection.getResponseProperty("PASS2");
                if (action != null) {
                    defaultAgent = action;
                }

                // читаем и разбираем все заголовки
                IBTPResponseHeader props = connection.getResponseHeader();
                Enumeration names = props.keys();
                // Stays null when the response has no headers; if created, it is dropped below
                // unless it contains UPDATELENGTH.
                Properties transportHeaders = null;
                if (names.hasMoreElements()) {
                    transportHeaders = new Properties();
                }
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    String value = props.get(name);
                    transportHeaders.put(name, value);
                }

                // The decoder receives "" rather than null when the response had no Format header.
                if (dataFormat == null) {
                    dataFormat = "";
                }
                Object serviceResponse = null;

                // The decoded type follows contentType; for "raw-doc" it is cast to DefaultContent
                // just below.
                serviceResponse = ContentDecoder.readContent(contentType, connection, dataFormat, null);

                // если перед нами ошибка документа - возбуждаем исключение
                if ("raw-doc".equals(contentType)) {
                    DefaultContent doc = (DefaultContent) serviceResponse;
                    // A raw document whose code field is "4" is a document error: its msg field
                    // becomes the exception text, and nothing is cached.
                    if ("4".equals(doc.getValue("code"))) {
                        throw new Exception(doc.getValue("msg"));
                    }
                }

                if (transportHeaders != null) {
                    if (!transportHeaders.containsKey("UPDATELENGTH")) {
                        transportHeaders = null;
                    }
                }

                // A null content type is stored as "", and version here is the server's VERSION
                // header, not this handler's field.
                ServiceResponse serviceResponse2it = new ServiceResponse(
                        serviceRequest.uid,
                        serviceResponse,
                        (contentType != null ? contentType : ""),
                        warn, version, transportHeaders
                        );
                // проверка необходимости записи данных в кеш
                if (enabled) {
                    // в кеш записываем результат
                    updateCachedDocuments(serviceRequest, serviceResponse2it, cache);
                }
                // Elapsed milliseconds shifted three decimal places: 1234 ms becomes 1.234 and 500
                // ms becomes 0.500, which decimalFormat prints as "0.5".
                BigDecimal worktime = (
                    new BigDecimal(
                            Long.toString(
                                    System.currentTimeMillis() - startTime
                                    )
                            )
                ).movePointLeft(3);
                changeSupport.
                        firePropertyChange(
                                "engine-state", "",
                                serviceName + ": " +
                                messages.getString("done") +
                                " ( " + decimalFormat.format(worktime) + " " +
                                messages.getString("seconds") + ". )"
                                );
                return serviceResponse2it;
            }
        } catch (Throwable t) {
            // An IOException is replaced by a ScenarioLoadException built from it with the host,
            // port text and locale; other throwables keep their type.
            if (t instanceof IOException) {
                t = ScenarioLoadException.fromIOException(
                    (IOException)t, host, String.valueOf(port), locale
                );
            }
            // The stack trace is printed for every failure except those whose message contains
            // INVALID_CLIENT_TYPE; a null message is printed as well.
            if (t.getMessage() == null || t.getMessage().indexOf("INVALID_CLIENT_TYPE") == -1) {
                t.printStackTrace();
            }
            
            // The error is returned, not thrown, after an "error" progress event.
            ServiceResponse result = new ServiceResponse(
                serviceRequest.uid, t, "error"
                );
            changeSupport.firePropertyChange("engine-state", "", serviceName + ": " +
                                             messages.getString("error"));
            return result;
        }
    }

    /**
     * Chooses a writer by runtime type in the order listed: text and XML are encoded as Cp1251,
     * and Vectors are written element by element recursively, so nested lists work. Objects of any
     * other type write nothing and raise no error. The stream is flushed but never closed here;
     * sendRequest closes it.
     */
    protected void writeContent(Object object, OutputStream ostream) throws IOException {
        if (object instanceof DocumentData) {
            ((DocumentData)object).writeTo(ostream);
            ostream.flush();
        } else if (object instanceof DefaultContent) {
            ((DefaultContent)object).writeTo(ostream);
            ostream.flush();
        } else if (object instanceof String) {
            ostream.write(((String)object).getBytes("Cp1251"));
            ostream.flush();
        } else if (object instanceof XmlElement) {
            ostream.write(object.toString().getBytes("Cp1251"));
            ostream.flush();
        } else if (object instanceof Vector) {
            Enumeration e = ((Vector)object).elements();
            while (e.hasMoreElements()) {
                writeContent(e.nextElement(), ostream);
            }
            ostream.flush();
        } else if (object instanceof File) {
            // A File is opened and passed on to the InputStream branch, which closes it after
            // copying.
            writeContent(new FileInputStream((File)object), ostream);
        } else if (object instanceof byte[]) {
            ostream.write((byte[])object);
            ostream.flush();
        } else if (object instanceof InputStream) {
            // Copies in 8196-byte chunks until read returns -1, flushing after each chunk, then
            // closes the source stream.
            byte buffer[] = new byte[8196];
            BufferedInputStream istream = new BufferedInputStream((InputStream)object);
            int count = 0;
            while ((count = istream.read(buffer)) >= 0) {
                ostream.write(buffer, 0, count);
                ostream.flush();
            }
            istream.close();
        } else if (object instanceof CommandMessage) {
            // The command is serialized through CmsStreamWriter with Cp1251 encoding.
            new CmsStreamWriter(ostream, "Cp1251").writeCommand(
                (CommandMessage)object
            );
        }
    }

    /**
     * Called on the first 407 response to get new proxy credentials before the retry.
     */
    protected void releaseSession() {
        AppContext2.getInstance().promptProxyCredentials();
    }

    /**
     * Cached documents are keyed by a synthesized LOAD_DOC request carrying the caller's result
     * handler type and only Content-Type and IDL parameters (plus CID and URL for client
     * comments). Each write-like id patches or replaces such an entry, and only the first matching
     * branch runs. Branches that patch a cached document do nothing when no entry exists, and
     * every patch evicts the old entry before caching the new one.
     */
    private void updateCachedDocuments(
        ServiceRequest3 request, ServiceResponse response, ObjectCache cache
    ) {
        // The result is stored as the LOAD_DOC entry for the same IDL and Content-Type, replacing
        // any earlier entry.
        if (request.uid.equals("LOAD_CH_DOC") && (request.params.get("IDL") != null)) {
            Properties requestParams2 = new Properties();
            requestParams2.put("Content-Type", request.params.get("Content-Type"));
            requestParams2.put("IDL", request.params.get("IDL"));
            ServiceRequest3 request2 = new ServiceRequest3(
                    request.type, "LOAD_DOC", requestParams2,
                    null
                    );
            ServiceResponse response2it = new ServiceResponse(
                    "LOAD_DOC", response.data, "document"
                    );
            cache.evict(request2);
            cache.cacheIfKind(request2, response2it);
        } else if (request.uid.equals("STORE_PROFILE") && (request.params.get("PID") != null)) {
            Properties requestParams2 = new Properties();
            requestParams2.put("PID", request.params.get("PID"));
            ServiceRequest3 request2 = new ServiceRequest3(
                    request.type, "LOAD_PROFILE", requestParams2,
                    null
                    );
            // STORE_PROFILE only refreshes an existing LOAD_PROFILE entry for PID, caching the
            // uploaded request data as "xml"; without such an entry nothing is cached.
            if (cache.getCached(request2) != null) {
                ServiceResponse response2it = new ServiceResponse(
                        "LOAD_PROFILE", request.data, "xml"
                        );
                cache.evict(request2);
                cache.cacheIfKind(request2, response2it, true);
            }
        } else if (request.uid.equals("STORE_DOC_COMMENT") ||
                   request.uid.equals("DEL_DOC_COMMENT")) {
            Properties requestParams2 = new Properties();
            requestParams2.put("Content-Type", request.params.get("Content-Type"));
            // The comment request's ID parameter is the document's IDL; the cached field C gets
            // the new comment, or "" for a deletion.
            requestParams2.put("IDL", request.params.get("ID"));
            ServiceRequest3 request2 = new ServiceRequest3(
                    request.type, "LOAD_DOC", requestParams2,
                    null
                    );
            ServiceResponse cached = cache.getCached(request2);
            if (cached == null) {
                return;
            }
            DefaultContent doc = (DefaultContent)cached.data;
            doc.set(
                    "C",
                    request.uid.equals("DEL_DOC_COMMENT") ?
                            "" : (String)request.params.get("C")
            );
            ServiceResponse response2it = new ServiceResponse(
                    "LOAD_DOC", doc, "document"
                    );
            cache.evict(request2);
            cache.cacheIfKind(request2, response2it);
        } else if (request.uid.equals("STORE_CLIENT_COMMENT") ||
                   request.uid.equals("DEL_CLIENT_COMMENT")) {
            Properties requestParams2 = new Properties();
            requestParams2.put("Content-Type", request.params.get("Content-Type"));
            requestParams2.put("IDL", request.params.get("ID"));
            // Client comments change field CC; when CID is present the key also carries CID and
            // the URL taken from URL-PATTERN, so it targets a different entry than a key without
            // them.
            if (request.params.get("CID") != null) {
                requestParams2.put("CID", request.params.get("CID"));
                requestParams2.put("URL", request.params.get("URL-PATTERN"));
            }
            ServiceRequest3 request2 = new ServiceRequest3(
                    request.type, "LOAD_DOC", requestParams2,
                    null
                    );
            ServiceResponse cached = cache.getCached(request2);
            if (cached == null) {
                return;
            }
            DefaultContent doc = (DefaultContent)cached.data;
            doc.set(
                    "CC",
                    request.uid.equals("DEL_CLIENT_COMMENT") ?
                            "" : (String)request.params.get("C")
            );
            ServiceResponse response2it = new ServiceResponse(
                    "LOAD_DOC", doc, "document"
                    );
            cache.evict(request2);
            cache.cacheIfKind(request2, response2it);
        } else if (request.uid.equals("SAVE_DOC")) {
            if (request.data instanceof Vector) {
                // Each request element is a pair Vector of old and new document, and the response
                // list holds a status document per pair.
                Vector requestDocs = (Vector)request.data;
                Vector responseDocs = (Vector)response.data;

                // k walks the response list apart from i: each status advances it once, and a
                // status whose code is "0" is followed by the saved document, which advances it
                // again. For three pairs, the response [ok, docA, fail, ok, docC] updates the
                // cache for the first and third pairs.
                int k = 0;
                for (int i = 0; i < requestDocs.size(); i++) {
                    Vector requestPair = (Vector)requestDocs.elementAt(i);
                    DefaultContent oldDoc = (DefaultContent)requestPair.elementAt(0);
                    DefaultContent newDoc = (DefaultContent)requestPair.elementAt(1);
                    if (((DefaultContent)responseDocs.elementAt(k++)).
                            getFieldValue("code").equals("0")
                       ) {
                        DefaultContent responseDoc =
                                (DefaultContent)responseDocs.elementAt(k++);
                        saveDocumentCopy(
                            request.type, oldDoc, newDoc,
                            responseDoc, cache
                        );
                    }
                }
            }
        } else if (request.uid.equals("SIGN_DOC") && (response.data instanceof ObjectContent)) {
            // A signing result replaces state, signature, H and V fields of the cached document
            // via applySignature.
            applySignature(
                request.params, request.type, (ObjectContent)response.data,
                cache
            );
        } else if (request.uid.equals("CHANGE_DOC_STATE") && (response.data instanceof ObjectContent)) {
            // The document id comes from IDD; ST, SIGNS (stored as SGS), H and V are copied from
            // the response, and the comment M only when it is non-empty.
            Properties requestParams2 = new Properties();
            requestParams2.put("Content-Type", request.params.get("Content-Type"));
            requestParams2.put("IDL", request.params.get("IDD"));
            ServiceRequest3 request2 = new ServiceRequest3(
                    request.type, "LOAD_DOC", requestParams2,
                    null
                    );
            if (cache.getCached(request2) == null) {
                return;
            }
            DefaultContent oldDoc = (DefaultContent)cache.getCached(request2).data;
            ObjectContent newDoc = (ObjectContent)response.data;
            oldDoc.set("CT", (String)request.params.get("Content-Type"));
            oldDoc.set("ID", oldDoc.getValue("ID"));
            oldDoc.set("ST", (String)newDoc.getFieldValue("ST"));
            oldDoc.set("SGS", (String)newDoc.getFieldValue("SIGNS"));
            oldDoc.set("H", (String)newDoc.getFieldValue("H"));
            oldDoc.set("V", (String)newDoc.getFieldValue("V"));
            String newComment = (String)newDoc.getFieldValue("M");
            if ((newComment != null) && (newComment.length() != 0)) {
                oldDoc.set("M", newComment);
            }
            ServiceResponse response2it = new ServiceResponse(
                    "LOAD_DOC", oldDoc, "document"
                    );
            cache.evict(request2);
            cache.cacheIfKind(request2, response2it);
        } else if (request.uid.equals("TRANSACTION")) {
            if (response.data instanceof Vector) {
                Vector requestCmdList = (Vector)request.data;
                Vector responseCmdList = (Vector)response.data;
                // Request and response commands are paired by index, and a pair is handled only
                // when both carry the same _COMMAND_ID_. A signed command uses the response's
                // first element both as the source of CT and IDD and as the signed content, and a
                // saved command uses the request command's properties as the old document.
                for (int i = 0; i < requestCmdList.size(); i++) {
                    CommandMessage requestCmd = (CommandMessage)requestCmdList.elementAt(i);
                    CommandMessage responseCmd = (CommandMessage)responseCmdList.elementAt(i);
                    if (requestCmd.getProperty("_COMMAND_ID_").
                            equals(responseCmd.getProperty("_COMMAND_ID_"))
                       ) {
                        if ("SIGN_DOC".equals(requestCmd.getName())) {
                            applySignature(
                                firstItem(responseCmd), request.type,
                                (ObjectContent)firstItem(responseCmd), cache
                                );
                        } else if ("SAVE_DOC".equals(requestCmd.getName())) {
                            saveDocumentCopy(
                                request.type, requestCmd.getProperties(),
                                (DefaultContent)firstItem(requestCmd),
                                firstItem(responseCmd), cache
                                );
                        }
                    }
                }
            }
        } else if (request.uid.equals("STATE_MONITOR")) {
            // STATE_MONITOR results are stored with the current time through cacheTimed.
            cache.cacheTimed(request, response, System.currentTimeMillis());
        } else if (!noCacheServices.contains(request.uid)) {
            // в кеш записываем результат
            cache.cacheIfKind(request, response, true);
        }
    }

    /**
     * Returns element 0 of the message's elements; an empty list throws
     * ArrayIndexOutOfBoundsException.
     */
    private Object firstItem(CommandMessage msg) {
        return msg.getElements().elementAt(0);
    }

    /**
     * oldDoc may be ObjectContent or a Hashtable because it is read only through getField. With an
     * ID it is an edit of a known document, merged into its cached LOAD_DOC entry when one exists.
     * Without an ID it is a new document, so any LOAD_DOC entry under the server-assigned ID from
     * responseDoc is evicted and the next load goes to the server.
     */
    private void saveDocumentCopy(
        ResultHandler type, Object oldDoc, DefaultContent newDoc,
        Object responseDoc, ObjectCache cache
    ) {
        if (getField(oldDoc, "ID") != null) {
            Properties requestParams2 = new Properties();
            requestParams2.put("IDL", getField(oldDoc, "ID"));
            requestParams2.put(
                "Content-Type",
                getField(oldDoc, "CT")
                );

            ServiceRequest3 request2 = new ServiceRequest3(
                type, "LOAD_DOC", requestParams2,
                null
            );
            ServiceResponse response2 = cache.getCached(request2);
            if (response2 != null) {
                DefaultContent oldDoc2it = (DefaultContent)response2.data;
                // The merge works on newDoc.copy() rather than on newDoc itself; for example, a
                // cached key "A" missing from the new document is copied, while "1X" and "" are
                // not.
                DefaultContent newDoc2it = newDoc.copy();
                // Fields that only the cached document has are copied onto the new copy, except keys
                // that are empty or start with a digit. Server-assigned CT, ID, ST and V are then taken
                // from the response, and signatures are cleared, since a saved document is
                // unsigned.
                for (int i = 0; i < oldDoc2it.getNumKeys(); i++) {
                    String key = oldDoc2it.getKey(i);
                    if ((key == null) || (key.length() == 0)) {
                        continue;
                    }
                    // поля, начинающиеся с цифры, не переносятся
                    char letter = key.charAt(0);
                    if ((letter >= '0') && (letter <= '9')) {
                        continue;
                    }
                    if (newDoc2it.getFieldValue(key) != null) {
                        continue;
                    }
                    newDoc2it.set(key, oldDoc2it.getFieldValue(key), oldDoc2it.getFieldType(key));
                }
                newDoc2it.set("CT", (String)getField(responseDoc, "CT"));
                newDoc2it.set("ID", (String)getField(responseDoc, "ID"));
                newDoc2it.set("ST", (String)getField(responseDoc, "ST"));
                // SGS is set to null after the merge, so a signature list carried over from the
                // cached copy does not survive.
                newDoc2it.set("SGS", null);
                newDoc2it.set("V", (String)getField(responseDoc, "V"));
                ServiceResponse response2it = new ServiceResponse(
                        "LOAD_DOC", newDoc2it, "document"
                        );
                cache.evict(request2);
                cache.cacheIfKind(request2, response2it);
            }
        } else {
            Properties requestParams2 = new Properties();
            requestParams2.put("Content-Type", getField(oldDoc, "CT"));
            requestParams2.put("IDL", getField(responseDoc, "ID"));
            cache.evict(
                new ServiceRequest3(
                    type, "LOAD_DOC", requestParams2,
                    null
                )
            );
        }
    }

    /**
     * Reads fields from ObjectContent or any Hashtable, which includes Properties parameter sets;
     * other types, including null, give null.
     */
    private Object getField(Object object, String field) {
        if (object instanceof ObjectContent) {
            return ((ObjectContent)object).getFieldValue(field);
        } else if (object instanceof Hashtable) {
            return ((Hashtable)object).get(field);
        }
        return null;
    }

    /**
     * Updates a cached LOAD_DOC entry after a signature; returns without change when no entry is
     * cached for the resolved key.
     */
    private void applySignature(
        Object request, ResultHandler type,
        ObjectContent response,
        ObjectCache cache
    ) {
        Properties requestParams2 = new Properties();
        // CT and the document id come first from the request (CT and IDD) and fall back to the
        // signed response (CT and ID), so both parameter sets and response objects work as the
        // request.
        String contentType = (String)getField(request, "CT");
        contentType = (contentType != null) ?
                contentType : (String)getField(response, "CT");
        String docId = (String)getField(request, "IDD");
        ObjectContent oldDoc2it = response;
        docId = (docId != null) ? docId : (String)getField(oldDoc2it, "ID");
        requestParams2.put("Content-Type", contentType);
        requestParams2.put("IDL", docId);
        ServiceRequest3 request2 = new ServiceRequest3(
            type, "LOAD_DOC", requestParams2,
            null
        );
        ServiceResponse response2it = cache.getCached(request2);
        if (response2it == null) {
            return;
        }
        DefaultContent oldDoc2 = (DefaultContent)response2it.data;
        ObjectContent newDoc2it = response;

        // The cached document is changed in place, then evicted and cached again under the same
        // key.
        oldDoc2.set("CT", contentType);
        oldDoc2.set("ID", docId);
        oldDoc2.set("ST", (String)newDoc2it.getFieldValue("ST"));
        oldDoc2.set("SGS", (String)newDoc2it.getFieldValue("SIGNS"));
        oldDoc2.set("H", (String)newDoc2it.getFieldValue("H"));
        oldDoc2.set("V", (String)newDoc2it.getFieldValue("V"));
        ServiceResponse response3 = new ServiceResponse(
                "LOAD_DOC", oldDoc2, "document"
                );
        cache.evict(request2);
        cache.cacheIfKind(request2, response3);
    }

    @Override
    public String[] listParameters() {
        return SUPPORTED_PROTOCOLS;
    }
    
    /**
     * Each property maps a service id to a server path and marks the service "raw"; descriptions
     * are left unchanged.
     */
    @Override
    public void configure(Properties properties) {
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = properties.getProperty(name);
            serviceNames.put(name, value);
            serviceModes.put(name, "raw");
        }
    }

    /**
     * Sets path, "raw" mode and label for one id, replacing any earlier values.
     */
    @Override
    public void registerUrlMapping(String name, String value, String desc) {
        serviceNames.put(name, value);
        serviceModes.put(name, "raw");
        serviceDescriptions.put(name, desc);
    }

    /**
     * Besides the parent's mapping, a cache attribute of "off" adds the id to noCacheServices.
     */
    @Override
    public void registerXmlMapping(XmlElement serviceManager) {
        super.registerXmlMapping(serviceManager);
        String name = serviceManager.getAttribute("id");
        // по-умолчанию кеширование включено
        if ("off".equals(serviceManager.getAttribute("cache"))) {
            noCacheServices.add(name);
        }    
    }

    /**
     * Overwrites only service modes; paths and descriptions are left unchanged.
     */
    @Override
    public void applyProperties(Properties properties) {
        for (Enumeration e = properties.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = properties.getProperty(name);
            serviceModes.put(name, value);
        }
    }

    /**
     * Sent as VERSION on every later connection; a null value stops sending it.
     */
    public void setVersion(String version) {
        this.version = version;
    }

}
