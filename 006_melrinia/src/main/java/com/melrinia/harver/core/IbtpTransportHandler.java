/*
 * Client-side handler that sends named operations to a bank transport server over HTTP and turns
 * the replies into Response objects. configure reads service mappings and cache switches from a
 * Handler element. It then has initTransport load host, port, root and an RSA server key from
 * ConfigRegistry, registering a ServerChannel and a CryptoHelper under root, so it must run before
 * any request. processRequest checks ResponseCache, builds a signed connection through
 * createConnection, writes the payload with writeResponse and branches on the reply status code,
 * sometimes changing context.parameters and calling itself again. On success the reply is
 * converted by DocumentFactory, and handleDocumentUpdates patches or stores cached LOAD_DOC and
 * LOAD_PROFILE entries.
 */
package com.melrinia.harver.core;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.SignedDocument;
import com.melrinia.document.WritableDocument;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.util.CodecUtils;
import com.melrinia.support.ConfigRegistry;
import com.melrinia.support.ConfigSection;
import com.melrinia.support.ConnectionTracker;
import com.melrinia.support.DocumentWriter;
import com.melrinia.support.ErrorTranslator;
import com.melrinia.support.HeaderReply;
import com.melrinia.support.HttpConnection;
import com.melrinia.support.LocalizedStrings;
import com.melrinia.support.OtpManager;
import com.melrinia.support.OtpRequest;
import com.melrinia.support.RequestBody;
import com.melrinia.support.RequestContext;
import com.melrinia.support.Response;
import com.melrinia.support.ResponseSink;
import com.melrinia.support.RsaKeyParams;
import com.melrinia.support.ServerChannel;
import com.melrinia.support.ServiceHandler;
import com.melrinia.support.SmsTask;
import com.melrinia.support.TransactionCommand;
import com.melrinia.support.TransportReply;
import com.melrinia.util.XmlElement;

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
 * Service handler for the "ibtp-gsl" transport type; one instance serves all services mapped to a
 * single server root.
 */
public class IbtpTransportHandler extends ServiceHandler {
    /**
     * Поддерживаемый тип протокола транспортного уровня
     */
    public final static String[] supportedTypes = {"ibtp-gsl"};

    /**
     * The three flag values are distinct powers of two, so they can be OR-ed together and tested
     * independently.
     */
    public static final int FLAG_BIT_1 = 1;

    public static final int FLAG_BIT_2 = 2;

    public static final int FLAG_BIT_4 = 4;

    /**
     * Идентификатор транспорта по умолчанию
     */
    private static final String DEFAULT_ID = "0";

    /**
     * Идентификатор транспорта, который будет использоваться обработчиком
     * Соответствует значению id секции <Handler> в файле настроек клиента
     */
    private String handlerId;
    /**
     * Адрес хоста транспортного сервера банка
     */
    protected String host;
    /**
     * Порт транспортного сервера банка
     */
    protected int port;
    /**
     * Корневой каталог сервисов на сервере
     */
    protected String root;
    /**
     * Идетификатор типа транспортного обработчика
     */
    protected String protocol;

    /**
     * Наименование сервисов: сервис_id=сервис_имя_в_транспорте
     */
    protected Properties serviceNames;

    /**
     * Режимы работы сервисов
     */
    protected Properties serviceModes;

    /**
     * Наименование сервисов: сервис_id=сервис_описание
     */
    protected Properties serviceDescriptions;

    /**
     * Список операций, результаты выполнения которых не сохраняются в кэше
     */
    protected final Set noCacheOperations = new HashSet(Arrays.asList(new String[]{
                "SIGN_DOC", "SAVE_RECIPIENT", "SAVE_DOC", "DEL_DOC", "CREATE_DOCUMENT",
                "GET_DOC_RCPT", "GET_RECIPIENT_HIST", "GET_DOC_HIST", "DOC_LIST", "FDOC_LIST",
                "GET_RATES", "GET_BANK_RATES", "CHECK_DOC_SIGN", "CREATE_VIP", "CREATE_PVIP",
                "GET_MULTI_OVERTURNS", "CREATE_CARDS_VIP", "BANK_LETTERS_LIST", "CHANGE_DOC_STATE",
                "GET_TOPIC", "GET_TIME", "GET_NPROFILE", "STORE_NPROFILE", "SYNCHRONIZER", "SAVE_TOPIC",
                "DEL_TOPIC", "CREATE_CONSOLIDATE_OBR", "CREATE_OBR", "CREATE_CA_VIP", "GET_PROPERTIES",
                "TEST_KEY", "GET_REGISTRY", "GET_SERVICES", "CREATE_MMBANK_CARDS_VIP", "GET_THESAURUS",
                "GET_NEW_REGISTRY", "GET_CURRENCY_LIST", "UGET_TIME", "PGET_TIME", "MGET_TIME", "PSYNCHRONIZER", "MSYNCHRONIZER",
                "GET_EQUARING_OPERS", "GET_AQUIRING_OPERS", "GET_MINI_STATEMENT", "HANDLE_DOC_LINKS", "SAVE_RECORD",
                "LOAD_PROFILE", "CLIENT_INFO", "LOAD_JOURNALS", "OFFLINE_SAVE_RECIPIENT", "GET_CC_SALDO",
                "GET_CC_OPERS", "GET_MULTI_CC_OVERTURNS", "GET_CURRENT_BALANCE", "GOOGLE_AUTH","GET_ATTACH",
                "SAVE_ATTACH","DEL_ATTACH","GET_ATTACH_CONTENT","MOVE_CLIENT_TO_ARCHIVE"
    }));

    /**
     * Имя транспортного обработчика
     */
    protected String customName;

    /**
     * Reloaded on every processRequest call from rc/transport_<locale>.properties; supplies the
     * progress and error texts fired as engine-state events.
     */
    protected LocalizedStrings messages;

    /**
     * Признак необходимости использования аутентификации при установлении HTTP соединения
     */
    protected boolean useAuth = true;

    /**
     * Номер версии
     */
    private String version;

    /**
     * Формат вывода секунд
    */
    protected DecimalFormat secondsFormat;

    /**
     * Local host address sent as the IP parameter with each request; it stays empty when the local
     * host lookup fails.
     */
    protected String localAddress;

    /**
     * Prepares empty service tables and a seconds formatter, and looks up the local address once
     * for all later requests.
     */
    public IbtpTransportHandler() {
        localAddress = "";
        serviceNames = new Properties();
        serviceModes = new Properties();
        serviceDescriptions = new Properties();
        // Dot separator, no grouping, one to three fraction digits: 1534 ms becomes 1.534 and
        // prints "1.534", while 2000 ms prints "2.0".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        secondsFormat = new DecimalFormat();
        secondsFormat.setDecimalFormatSymbols(dfs);
        secondsFormat.setGroupingUsed(false);
        secondsFormat.setMinimumFractionDigits(1);
        secondsFormat.setMaximumFractionDigits(3);
        secondsFormat.setMinimumIntegerDigits(1);
        this.messages = LocalizedStrings.getInstance();
        // A failed lookup is ignored, so localAddress keeps its empty value.
        try{ localAddress = InetAddress.getLocalHost().getHostAddress(); } catch(UnknownHostException e){}
    }

    /**
     * Called by initTransport for handlers whose id is not the default, so several instances can
     * be told apart.
     */
    protected void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Возвращает имя транспортного обработчика
     *
     * @return заданное имя обработчика или имя его класса
     */
    @Override
    public String getCustomName(){
       // Falls back to the class name when initTransport has not set a root-specific name.
       if (customName != null) {
            return customName;
       } else {
            return getClass().getName();
       }
    }
    
    /**
     * configure overwrites this from the useAuth attribute when given a Handler element, so a call
     * made before configure does not last.
     */
    public void setUseAuth(boolean useAuth){
    	this.useAuth = useAuth;
    }

    /**
     * Конфигурирование транспортных обработчиков
     *
     * @param cfg XML блок с настройками
     */
    @Override
    public void configure(XmlElement cfg, Hashtable properties) throws IOException {
        // parseHandlerConfig must run first because initTransport reads the handlerId it sets.
        parseHandlerConfig(cfg);
        initTransport();
        // The configured flag is inherited from ServiceHandler.
        configured = true;
    }

    /**
     * Выделение параметров транспортного обработчика на основе блока <Handler>...</Handler> файла настроек клиента
     * @param cfg XML блок с настройками обработчика
     */
    protected void parseHandlerConfig(XmlElement cfg) {
        XmlElement child;
        Enumeration children;
        // Elements not named "Handler" are ignored, and none of the fields below are set for them.
        if (cfg.getName().equals("Handler")) {
            // The name attribute must equal the runtime class name exactly, so a subclass needs
            // its own Handler entry.
            if (!cfg.getAttribute("name", "").equals(this.getClass().getName())) {
                throw new IllegalArgumentException("Invalid handler class");
            }
            // A missing id gives "0", which makes this handler the default CryptoHelper instance
            // in initTransport.
            this.handlerId = cfg.getAttribute("id", DEFAULT_ID);
            this.protocol = cfg.getAttribute("protocol");
            if (this.protocol == null) {
                throw new IllegalArgumentException("Couldn't find [protocol] property");
            }
            // Only the exact string "true" enables authentication; for example "TRUE" or "yes"
            // turn it off.
            this.useAuth = "true".equals(cfg.getAttribute("useAuth", "true"));
            children = cfg.getChildren();
            while (children.hasMoreElements()) {
                child = (XmlElement) children.nextElement();
                // Only Service children are read. A repeated id overwrites the earlier name and
                // description.
                if (child.getName().equals("Service")) {
                    serviceNames.put(child.getAttribute("id"), child.getAttribute("name"));
                    serviceDescriptions.put(child.getAttribute("id"), child.getAttribute("desc", ""));
                    // handle cache variable
                    if ("off".equals(child.findAttribute("cache"))) {
                    	// Entries are only ever added to noCacheOperations, so a service switched
                    	// off here stays uncached for the life of the handler.
                    	this.noCacheOperations.add(child.findAttribute("id"));
                    }
                }
            }
        }
    }

    /**
     * Инициализация транспорта
     */
    private void initTransport() throws IOException {
        // Two-level lookup: the "init" section's transport group maps handlerId to a transport id,
        // which names the section to read. For example, handlerId "0" mapped to "main" selects
        // section "init-transport-main".
        String initTransportId;
        
        initTransportId = (String) ConfigRegistry.getInstance().getSection("init").getGroup("transport").getValue(handlerId);
        final ConfigSection initTransport = ConfigRegistry.getInstance().getSection("init-transport-" + initTransportId);
        
        this.host = (String) initTransport.getGroup("transport").getValue("host");
        if (this.host == null) {
            throw new IllegalArgumentException("Couldn't find [host] property");
        }
        
        // A missing or non-numeric port becomes an IllegalArgumentException; the parse error
        // itself is dropped.
        String port = (String) initTransport.getGroup("transport").getValue("port");
        try {
            this.port = Integer.parseInt(port);
        } catch (Exception e) {
            throw new IllegalArgumentException("Couldn't parse [port] property");          
        }
        
        // root is not checked here; it forms every service path and the URL prefix in canHandle,
        // and it is the key for all CryptoHelper lookups.
        this.root = (String) initTransport.getGroup("transport").getValue("root");
        
        // The key value is properties-format bytes holding hex strings RSAModulus and
        // RSAPublicExponent, which become the server channel's RSA public key.
        byte[] data = (byte[]) initTransport.getGroup("transport").getValue("key");
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        final Properties serverProperties = new Properties();
        serverProperties.load(is);
        is.close();
        final ServerChannel sc = ServerChannel.create(new RsaKeyParams(
            CodecUtils.fromHexString(serverProperties.getProperty("RSAModulus")),
            CodecUtils.fromHexString(serverProperties.getProperty("RSAPublicExponent"))
        ));
        // The channel is registered per host and port, so connections to this endpoint can find
        // it.
        ServerChannel.register(this.host, this.port, sc);
        
        // Registering by root lets later getInstance(root) and getPrivateKey(root) calls resolve
        // this handler's crypto state.
        CryptoHelper.register(this.root);
        // Only the handler with id "0" becomes the default crypto instance; others get a name like
        // "<class>:<root>" so they stay distinguishable.
        if (handlerId.equals(DEFAULT_ID)) {
            CryptoHelper.setDefaultInstance(this.root);
        } else {
            setCustomName(getClass().getName() + ':' + this.root);
        }
    }

    /**
     * Построение корневого пути для сервиса
     *
     * @param serviceId идентификатор сервиса
     * @return корневой путь для сервиса
     */
    protected String buildServicePath(String serviceId) {
        // Unknown ids throw. One leading slash is stripped before joining, so with root "ib2" both
        // "/doc/list" and "doc/list" give "/ib2/doc/list".
        String servicePath = serviceNames.getProperty(serviceId);
        if (servicePath == null) {
            throw new IllegalArgumentException("Service with id=" + serviceId + " not found!");
        }
        servicePath = (servicePath.startsWith("/"))?servicePath.substring(1):servicePath;
        return "/" + (this.root + "/" + servicePath);
    }

    /**
     * Получение списка всех сервисов обрабатываемых данным обработчиком
     *
     * @return список сервисов обработчика
     */
    @Override
    public Enumeration getServiceIds() {
        // Includes ids added by configure, addServices and addService.
        return serviceNames.keys();
    }

    /**
     * Проверка на обработку определенного сервиса
     *
     * @param serviceId идентификатор сервиса
     * @param options дополнительные опции, переданные в запросе
     * @return <b>true</b> если обработчик поддерживает данный сервис
     */
    @Override
    public boolean canHandle(String serviceId, Properties options) {
        // A URL option takes priority and ignores serviceId. With root "ib2", "/ib2/x" matches but
        // "/ib20/x" does not, because the prefix ends in a slash.
        if (options != null) {
            String url = options.getProperty("URL");
            if (url != null) {
                return url.startsWith("/" + this.root + "/");
            }
        }
        return serviceNames.containsKey(serviceId);
    }

    /**
     * Активация обработчика
     */
    @Override
    public void activate() {
        activated = true;
    }

    /**
     * Запуск обработчика на выполнение
     */
    @Override
    public synchronized void startService() {
        start();
    }

    /**
     * Builds a connection to this handler's server, either direct or through the session proxy,
     * with URL, encoding, authentication and session parameters, then the caller's options, and
     * registers it with ConnectionTracker.
     */
    protected HttpConnection createConnection(String serviceId, Properties options) {
        Properties proxyProperties = SessionHolder.getInstance().getProxyProperties();
        HttpConnection httpConnection = null;
        // Without proxy settings the socket goes straight to host:port. Otherwise the proxy host,
        // port, user and pass come from the session, while this.host and this.port stay the real
        // target; the locals shadow those fields.
        if (proxyProperties == null) {
            httpConnection = new HttpConnection(host, port);
        } else {
            String host = proxyProperties.getProperty("host");
            int port = Integer.parseInt(proxyProperties.getProperty("port"));
            String login = proxyProperties.getProperty("user");
            String pass = proxyProperties.getProperty("pass");
            httpConnection = new HttpConnection(this.host, this.port, host, port, login, (pass!=null)?pass.toCharArray():null);
        }
        // A URL option replaces the service path, so buildServicePath, and its unknown-id
        // exception, is used only when no URL is given.
        String additionalUrl = null;
        if (options != null && options.getProperty("URL") != null) {
            additionalUrl = options.getProperty("URL");
        }
        httpConnection.setUrl((additionalUrl == null)?buildServicePath(serviceId):additionalUrl);
        // Cp1251 matches the ENCODING parameter below and the byte encoding used by writeResponse.
        httpConnection.setEncoding("Cp1251");

        // A session password is created and signed only when none exists, so SIG goes out once per
        // session. Later requests send just LOGIN, SPKI and PASS until processRequest resets the
        // password, which forces a new SIG.
        if(useAuth){
            final CryptoHelper ch = CryptoHelper.getInstance(root);
            if (ch.getSessionPassword() == null) {
                ch.nextSessionPassword();
                byte[] sign = CryptoHelper.getPrivateKey(root).getSignEngine().sign(ch.getSessionPassword());
                httpConnection.addParameter("SIG", CodecUtils.bytesToHex(sign));
            }

            httpConnection.addParameter("LOGIN", CryptoHelper.getPrivateKey(root).getStringKeypairId());
            byte[] publiKey = CryptoHelper.getPrivateKey(root).getPublicKeyBytes();
            // SPKI is sent only when the key can supply public key bytes.
            if(publiKey!=null){
            	httpConnection.addParameter("SPKI", CodecUtils.bytesToHex(publiKey));
            }
            httpConnection.addParameter("PASS", CodecUtils.bytesToHex(ch.getSessionPassword()));
            

        }
        
        httpConnection.addParameter("ENCODING", "Cp1251");
        httpConnection.addParameter("LOC", SessionHolder.getInstance().getLocale());
        // user's ip address
        httpConnection.addParameter("IP", this.localAddress);
        // The second password is static on HttpConnection and is set from a reply's PASS2 in
        // processRequest, so once received it goes with every later connection.
        if (HttpConnection.getSecondPassword() != null) {
            httpConnection.addParameter("PASS2", HttpConnection.getSecondPassword());
        }
        if (version != null) {
            httpConnection.addParameter("VERSION", version);
        }
        
        // Every option is sent as a parameter, including URL and the retry-count, DSID and OTP
        // entries that processRequest adds before calling itself again.
        if (options != null) {
            Enumeration keys = options.keys();
            String key;
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                httpConnection.addParameter(key, options.getProperty(key));
            }
        }
        ConnectionTracker.track(httpConnection);
        return httpConnection;
    }

    /**
     * Runs one operation. It answers from the cache when allowed, otherwise opens a connection,
     * sends the payload and interprets the reply code. Proxy 407 and code 3 are retried once,
     * guarded by the retry-count parameter. Codes 9, 10 and 11 retry with a one-time code, and
     * codes 1 and 2 retry after switching to a future device key. Any Throwable becomes a Response
     * with an "error" payload instead of propagating.
     */
    @Override
    protected Response processRequest(RequestContext context) {
        // Locale comes from the LOC parameter, then the session, then "en_US".
        String currentLocale = null;
        if (context.parameters != null) {
            currentLocale = (String) context.parameters.getProperty("LOC");
        }
        if (currentLocale == null) {
            currentLocale = SessionHolder.getInstance().getLocale();
        }
        if (currentLocale == null) {
            currentLocale = "en_US";
        }
        messages.load(IbtpTransportHandler.class, "tr", "rc/transport_" + currentLocale + ".properties");
        HttpConnection httpConnection = null;
        Response response = null;
        String txt;
        long startTime;
        BigDecimal time;
        OtpRequest otpRequest = null;
        // The service description is used for progress events, falling back to the operation id.
        String evtName = this.serviceDescriptions.getProperty(context.operation, context.operation);
       // These four operations carry the JVM vendor. They are all in noCacheOperations, so they
       // are never answered from the cache.
       if ("CLIENT_INFO".equals(context.operation)
                || "SYNCHRONIZER".equals(context.operation)
                || "PSYNCHRONIZER".equals(context.operation)
                || "MSYNCHRONIZER".equals(context.operation)
        ) {
            if(context.parameters==null){
                context.parameters = new java.util.Properties();
            }
            context.parameters.put("JAVA_VENDOR", SessionHolder.getInstance().getJavaVendor());
        }
        try {
            ResponseCache cache = ResponseCache.getInstance();
            // useCache is inherited. A null operation or one listed in noCacheOperations always
            // goes to the server.
            boolean isCachableOperation = useCache && context.operation != null && !noCacheOperations.contains(context.operation);
            if (isCachableOperation && cache.find(context) != null) {
                return cache.find(context); // we have good result
            }
            // Timing starts after the cache check, so the reported seconds cover only the server
            // round trip and conversion.
            startTime = System.currentTimeMillis();
            // Progress events use "" as the old value and "<service>: <text>" as the new value.
            changeSupport.firePropertyChange("engine-state", "", evtName + ": " + messages.get("connect_to_server"));
            httpConnection = createConnection(context.operation, context.parameters);
            httpConnection.open();
            changeSupport.firePropertyChange("engine-state", "", evtName + ": " + messages.get("send_request"));
            // A failed open is retried only for a proxy 407 with no retry-count yet. The session
            // is reset and retry-count "1" is set, so a second 407, or any other failure, throws
            // and ends as an error Response.
            if (!httpConnection.isSuccess()) { // unable to open a socket to connect with a server
                TransportReply proxyHdr = httpConnection.getLastReply();
                if (proxyHdr != null && proxyHdr.getStatusCode() == 407
                        && (context.parameters == null || context.parameters.getProperty("retry-count") == null)) {
                    resetClientState(); // очищаем состояние сессии
                    if (context.parameters == null) {
                        context.parameters = new Properties();
                    }
                    context.parameters.put("retry-count", "1");
                    return processRequest(context); // повторяем запрос
                } else {
                    throw new Exception(messages.get("proxy_connection_error"));
                }
            }
            // A RequestBody is written by the connection itself. Any other non-null payload is
            // serialized by writeResponse, gzip-compressed when the Format parameter is "gzip".
            // Closing the stream finishes the gzip trailer.
            Object req = context.payload;
            if (req instanceof RequestBody) {
                httpConnection.writeBody((RequestBody) req);
            } else if (req != null) {
                OutputStream os = httpConnection.getOutputStream();
                String content = context.parameters.getProperty("Format");
                if ("gzip".equals(content)) {
                    os = new BufferedOutputStream(new GZIPOutputStream(os));
                }
                writeResponse(req, os);
                os.close();
            }
            changeSupport.firePropertyChange("engine-state", "", evtName + ": " + messages.get("get_response"));
            // Status code 0 means success; the branches below handle the others in order.
            TransportReply reply = httpConnection.getReply();
            int replyCode = reply.getStatusCode();
            // If OTPT is SMS_SEND, a Response carrying an SmsTask is returned. Otherwise the first
            // non-null of OTPTYPES, IBANK2IDS and TRANSLITERATE_SMS_ALWAYS is returned as the
            // Response's third argument. Failing all three, a fresh code is requested from
            // OtpManager and the request is repeated with SMS_TASK_KEY, OTP and OTPT, or a
            // cancel_request error is returned when no code comes back.
            if (replyCode == 9) { // сервер требует одноразовый код
                if ("SMS_SEND".equals(httpConnection.getParameter("OTPT"))) {
                    SmsTask st;
                    st = new SmsTask(httpConnection.getParameter("SMS_TASK_KEY"), httpConnection.getParameter("SENDTIME"));
                    response = new Response(context.operation, st, null);
                    return response;
                } else {//a lets try to request new SMS
                    String otpTypes = httpConnection.getParameter("OTPTYPES");
                    if (otpTypes != null) {
                        return new Response(context.operation, 0, otpTypes);
                    }
                    
                    String ibank2Ids = httpConnection.getParameter("IBANK2IDS");
                    if (ibank2Ids != null) {
                        return new Response(context.operation, 0, ibank2Ids);
                    }
                    
                    String transliterMobSwitch = httpConnection.getParameter("TRANSLITERATE_SMS_ALWAYS");
                    if (transliterMobSwitch != null) {
                        return new Response(context.operation, 0, transliterMobSwitch);
                    }
                    
                    OtpManager.reset();
                    
                    otpRequest = OtpManager.request(null); // we'll try to create it
                    if (otpRequest != null) {
                        // Parameters are created when missing, so the code can be added for the
                        // repeated request.
                        if (context.parameters == null) {
                            context.parameters = new Properties();
                        }
                        putIfNotNull(context.parameters, "SMS_TASK_KEY", OtpManager.getTaskKey());
                        context.parameters.put("OTP", new String(otpRequest.getValue()));
                        context.parameters.put("OTPT", otpRequest.getType());
                        return processRequest(context); // repeat the request
                    } else {
                        return new Response(context.operation, new Exception("cancel_request"), "error");
                    }
                }
            } else if (replyCode == 3
                    && (context.parameters == null || context.parameters.getProperty("retry-count") == null)) { // сессия недействительна: сбрасываем пароль сессии и повторяем запрос
                // The session password is dropped so createConnection builds and signs a new one.
                // DSID and retry-count are added, so a second code 3 falls through to the generic
                // error branch.
                CryptoHelper.getInstance(this.root).resetSessionPassword();
                if (context.parameters == null) {
                    context.parameters = new Properties();
                }
                context.parameters.put("DSID", SessionHolder.getInstance().getDsid());
                context.parameters.put("retry-count", "1");
                return processRequest(context);
            } else if (CryptoHelper.getPrivateKey(root) != null
                    && CryptoHelper.getPrivateKey(root).getKeyStorage().isDevice()
                    && (replyCode == 1 || replyCode == 2)
                    && ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).hasFutureKey()) {
                // при наличии будущего ключа устройства и коде ошибки 1 или 2
                // переключаемся на будущий ключ и повторяем запрос
                CryptoHelper.setPrivateKey(((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).getFutureKey(), root);
                // After switching to the future device key, the password is reset so the retry
                // signs a new session with that key.
                CryptoHelper.getInstance(this.root).resetSessionPassword(); // сбрасываем пароль сессии для пересоздания
                return processRequest(context);
            } else if (replyCode != 0) {
                // For any remaining non-zero code, the status message becomes the error text.
                txt = reply.getStatusMessage();
                // The 8-character "SERVER: " prefix is stripped and a marker added, so "SERVER:
                // old" becomes "INVALID_CLIENT_TYPE old"; the catch block skips the stack trace
                // for this marker.
                if (replyCode == 5) {
                    if (txt.startsWith("SERVER: ")) {
                        txt = txt.substring(8);
                    }
                    txt = "INVALID_CLIENT_TYPE " + txt;
                }
                // When OTPT is "T" and a TT header exists, the code is built from TT; otherwise
                // OtpManager is asked with the status text. Unlike the code 9 path, T_SERIAL is
                // sent as well.
                if (replyCode == 10 || replyCode == 11) { // требуется одноразовый код
                    if ("T".equals(reply.getHeader("OTPT")) && reply.getHeader("TT") != null) {
                        otpRequest = OtpManager.fromTransport(reply.getHeader("TT"));
                    } else {
                        otpRequest = OtpManager.request(txt);
                    }
                    if (otpRequest != null) {
                        if (context.parameters == null) {
                            context.parameters = new Properties();
                        }
                        putIfNotNull(context.parameters, "SMS_TASK_KEY", OtpManager.getTaskKey());
                        context.parameters.put("OTP", new String(otpRequest.getValue()));
                        context.parameters.put("OTPT", otpRequest.getType());
                        context.parameters.put("T_SERIAL", otpRequest.getSerial());
                        return processRequest(context); // repeat the request
                    } else {
                        return new Response(context.operation, new Exception("cancel_request"), "error");
                    }
                } else {
                    // For other errors while a future device key is active, the handler reverts to
                    // the base key and a fresh session before throwing, so the next request signs
                    // with the base key.
                    if (CryptoHelper.getPrivateKey(root) != null
                            && CryptoHelper.getPrivateKey(root).getKeyStorage().isDevice()
                            && ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).isFutureKey()) {
                        CryptoHelper.setPrivateKey(((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).getBaseKey(), root);
                        CryptoHelper.getInstance(this.root).resetSessionPassword();
                        // когда остался будущий ключ и при этом пришла ошибка заведомо не смены ключа
                        // в этом случае откатываемся на основной
                    }
                    throw new Exception(txt);
                }
            } else { //everything is ok
                // Success while on the future key commits it through the base key's
                // activateFutureKey.
                if (CryptoHelper.getPrivateKey(root) != null
                        && CryptoHelper.getPrivateKey(root).getKeyStorage().isDevice()
                        && ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).isFutureKey()) {
                    ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).getBaseKey().activateFutureKey();
                }
            }
            Object retValue;
            // Result type, Format, WARN, VERSION and PASS2 come from the reply; this local version
            // shadows the field sent in requests.
            String responseType = httpConnection.getResultType();
            String responseFormat = httpConnection.getParameter("Format");
            String warn = httpConnection.getParameter("WARN");
            String version = httpConnection.getParameter("VERSION");
            final String sPass2 = httpConnection.getParameter("PASS2");
            // Stored statically, so createConnection adds it to all later requests.
            if (sPass2 != null) {
                HttpConnection.setSecondPassword(sPass2);
            }
            // Reply headers are copied only when there are any. They are kept on the Response only
            // if UPDATELENGTH is among them.
            HeaderReply dataReply = httpConnection.getLastReply();
            Enumeration headerNames = dataReply.getHeaderNames();
            Properties headers=null;
			if(headerNames.hasMoreElements()){
				headers = new Properties();
			}
            while (headerNames.hasMoreElements()) {
                String headerName = (String) headerNames.nextElement();
                String headerValue = dataReply.getHeader(headerName);
                headers.put(headerName, headerValue);
            }
            // DocumentFactory receives "" rather than null when the reply names no format.
            if(responseFormat == null){
                responseFormat = "";
            }
            retValue = DocumentFactory.create(responseType, httpConnection, responseFormat, null);
            // A raw-doc whose code field is "4" is turned into an error with its msg, even though
            // the transport code was 0.
            if("raw-doc".equals(responseType)){
                final DefaultContent doc = (DefaultContent) retValue;
                if("4".equals(doc.getValue("code"))){
                    throw new Exception(doc.getValue("msg"));
                }
            }
            if(headers!=null && !headers.containsKey("UPDATELENGTH")){
            	headers=null;
            }
            // A null result type is stored as "".
            response = new Response(context.operation, retValue, (responseType != null) ? responseType : "", warn, version, headers);
            if (useCache) {
                // Runs for every operation when the cache is on, including non-cacheable ones such
                // as SIGN_DOC that patch cached documents.
                handleDocumentUpdates(context, response, cache);
            }
            // Milliseconds are shifted three places to seconds, for example 1534 becomes 1.534.
            time = new BigDecimal(Long.toString(System.currentTimeMillis() - startTime)).movePointLeft(3);
            changeSupport.firePropertyChange("engine-state", "", evtName + ": " + messages.get("done") + " ( " + secondsFormat.format(time) + " " + messages.get("seconds") + ". )");
        } catch (Throwable e) {
            // I/O errors are turned into user messages using the server host, port and locale;
            // other Throwables keep their own message.
            if (e instanceof java.io.IOException) {
                e = ErrorTranslator.translate((IOException) e, host, String.valueOf(port), currentLocale);
            }
            // Stack traces are printed for all errors except client-type rejections.
            if (e.getMessage() == null || e.getMessage().indexOf("INVALID_CLIENT_TYPE") == -1) {
                e.printStackTrace();
            }
            response = new Response(context.operation, e, "error");
            changeSupport.firePropertyChange("engine-state", "", evtName + ": " + messages.get("error"));
        }
        return response;
    }

    /**
     * Печать возвращаемых данных в выходной поток
     *
     * @param document возвращаемые данные
     * @param out поток вывода
     */
    protected void writeResponse(Object document, OutputStream out) throws IOException {
        // Serializes a payload by its runtime type. Strings and XmlElement are encoded as Cp1251,
        // a Vector writes each element in order (flattening nesting), and a File is opened and
        // copied through the InputStream branch, which closes it. Any other type writes nothing.
        // The caller closes out.
        if (document instanceof WritableDocument) {
            ((WritableDocument) document).writeTo(out);
            out.flush();
        } else if (document instanceof DefaultContent) {
            ((DefaultContent) document).writeTo(out);
            out.flush();
        } else if (document instanceof String) {
            out.write(((String) document).getBytes("Cp1251"));
            out.flush();
        } else if (document instanceof XmlElement) {
            out.write(document.toString().getBytes("Cp1251"));
            out.flush();
        } else if (document instanceof Vector) {
            Enumeration en = ((Vector) document).elements();
            while (en.hasMoreElements()) {
                writeResponse(en.nextElement(), out);
            }
            out.flush();
        } else if (document instanceof File) {
            writeResponse(new FileInputStream((File) document), out);
        } else if (document instanceof byte[]) {
            out.write((byte[]) document);
            out.flush();
        } else if (document instanceof InputStream) {
            int l;
            // Input is copied in 8196-byte chunks, flushing after each one.
            byte[] chunk = new byte[8196];
            BufferedInputStream bis = new BufferedInputStream((InputStream) document);
            while ((l = bis.read(chunk)) >= 0) {
                out.write(chunk, 0, l);
                out.flush();
            }
            bis.close();
        } else if (document instanceof TransactionCommand) {
            // Transaction commands are written by DocumentWriter in the same Cp1251 encoding.
            new DocumentWriter(out, "Cp1251").writeCommand((TransactionCommand) document);
        }
    }

    /**
     * Сброс настроек для текущей сессии
     */
    protected void resetClientState() {
        // Used before retrying after a proxy 407.
        SessionHolder.getInstance().reset();
    }

    /**
     * Обработка результатов выполнения операций
     *
     * @param ctx контекст результата выполнения операции
     * @param response результат выполнения операции в формате транспортного сервера
     * @param cache кэш результатов выполненных операций
     */
    private void handleDocumentUpdates(RequestContext ctx, Response response, ResponseCache cache) {
        // Keeps cached documents in step with the operation just done. Cached documents are keyed
        // by a synthetic LOAD_DOC RequestContext on the same sink, with Content-Type and IDL
        // parameters. Each branch builds that key, invalidates the old entry and stores a new
        // Response. Operations with no special case are stored as-is unless listed in
        // noCacheOperations.
        if (ctx.operation.equals("LOAD_CH_DOC") && ctx.parameters.get("IDL") != null) { // почистим кэш от результатов операции
            java.util.Properties params = new java.util.Properties();
            params.put("Content-Type", ctx.parameters.get("Content-Type"));
            params.put("IDL", ctx.parameters.get("IDL"));
            // The loaded document is stored as the LOAD_DOC result for the same Content-Type and
            // IDL, so a later LOAD_DOC can be served from the cache.
            RequestContext rc = new RequestContext(ctx.sink, "LOAD_DOC", params, null);
            Response r = new Response("LOAD_DOC", response.payload, "document");
            cache.invalidate(rc);
            cache.store(rc, r);
        } else if (ctx.operation.equals("STORE_PROFILE") && ctx.parameters.get("PID") != null) {
            // A cached LOAD_PROFILE for this PID is replaced by the request payload itself as xml;
            // nothing happens if no profile is cached.
            java.util.Properties params = new java.util.Properties();
            params.put("PID", ctx.parameters.get("PID"));
            RequestContext rc = new RequestContext(ctx.sink, "LOAD_PROFILE", params, null);
            if (cache.find(rc) != null) {
                Response r = new Response("LOAD_PROFILE", ctx.payload, "xml");
                cache.invalidate(rc);
                cache.store(rc, r, true);
            }
            // обработка комментариев к документу
        } else if (ctx.operation.equals("STORE_DOC_COMMENT") || ctx.operation.equals("DEL_DOC_COMMENT")) {
            // The request's ID names the document (stored as IDL). Field C gets the new comment,
            // or "" on delete.
            Properties params = new Properties();
            params.put("Content-Type", ctx.parameters.get("Content-Type"));
            params.put("IDL", ctx.parameters.get("ID"));
            RequestContext rc = new RequestContext(ctx.sink, "LOAD_DOC", params, null);
            //Ищем документ в кеше
            if (cache.find(rc) == null) {
                return; // документа нет в кэше
            }
            DefaultContent doc = (DefaultContent) cache.find(rc).payload;
            doc.set("C", ctx.operation.equals("DEL_DOC_COMMENT") ? "" : (String) ctx.parameters.get("C"));
            Response r = new Response("LOAD_DOC", doc, "document");
            cache.invalidate(rc);
            cache.store(rc, r);
        } else if (ctx.operation.equals("STORE_CLIENT_COMMENT") || ctx.operation.equals("DEL_CLIENT_COMMENT")) {
            // Field CC is used for client comments. With a CID, CID and URL (taken from
            // URL-PATTERN) join the key, matching LOAD_DOC requests made with those parameters.
            Properties params = new Properties();
            params.put("Content-Type", ctx.parameters.get("Content-Type"));
            params.put("IDL", ctx.parameters.get("ID"));
            if (ctx.parameters.get("CID") != null) {
                params.put("CID", ctx.parameters.get("CID"));
                params.put("URL", ctx.parameters.get("URL-PATTERN"));
            }
            RequestContext rc = new RequestContext(ctx.sink, "LOAD_DOC", params, null);
            //Ищем документ в кеше
            if (cache.find(rc) == null) {
                return; // документа нет в кэше
            }
            DefaultContent doc = (DefaultContent) cache.find(rc).payload;
            doc.set("CC", ctx.operation.equals("DEL_CLIENT_COMMENT") ? "" : (String) ctx.parameters.get("C"));
            Response r = new Response("LOAD_DOC", doc, "document");
            cache.invalidate(rc);
            cache.store(rc, r);
        } else if (ctx.operation.equals("SAVE_DOC")) {
            // Each source item is a Vector of [previous version, new content]. The results
            // interleave a status record and, only when its code is "0", a following document, so
            // k advances by 1 on failure and by 2 on success. With two items where only the second
            // succeeds, results are [fail, ok, doc].
            if (ctx.payload instanceof Vector) {
                Vector source = (Vector) ctx.payload;
                Vector retValues = (Vector) response.payload;
                DefaultContent oldVersion, retValue, doc;
                Vector vtr;
                int k = 0;
                for (int i = 0; i < source.size(); ++i) {
                    vtr = (Vector) source.elementAt(i);
                    oldVersion = (DefaultContent) vtr.elementAt(0);
                    retValue = (DefaultContent) vtr.elementAt(1);
                    if (((DefaultContent) retValues.elementAt(k++)).getFieldValue("code").equals("0")) {
                        doc = (DefaultContent) retValues.elementAt(k++);
                        saveDocumentCopy(ctx.sink, oldVersion, retValue, doc, cache);
                    }
                }
            }
        } else if (ctx.operation.equals("SIGN_DOC")
                && (response.payload instanceof SignedDocument)) {
            // The request parameters supply the content type and IDD for the cache key.
            updateSignedDocument(ctx.parameters, ctx.sink, (SignedDocument) response.payload, cache);
        } else if (ctx.operation.equals("CHANGE_DOC_STATE")
                && (response.payload instanceof SignedDocument)) {
            // The key uses IDD. State, signatures (from SIGNS), H and V are copied from the reply,
            // and memo only when it is non-empty.
            Properties params = new Properties();
            params.put("Content-Type", ctx.parameters.get("Content-Type"));
            params.put("IDL", ctx.parameters.get("IDD"));
            RequestContext rc = new RequestContext(ctx.sink, "LOAD_DOC", params, null);
            if (cache.find(rc) == null) {
                return; // there's no such doc in the cache, so nothing to do
            }
            DefaultContent doc = (DefaultContent) cache.find(rc).payload;
            SignedDocument sd = (SignedDocument) response.payload;
            doc.set("CT", (String) ctx.parameters.get("Content-Type"));
            doc.set("ID", doc.getValue("ID"));
            doc.set("ST", (String) sd.getFieldValue("ST"));
            doc.set("SGS", (String) sd.getFieldValue("SIGNS"));
            doc.set("H", (String) sd.getFieldValue("H"));
            doc.set("V", (String) sd.getFieldValue("V"));
            String memo = (String) sd.getFieldValue("M"); //memo field
            if (memo != null && memo.length() != 0) {
                doc.set("M", memo);//if there's memo inside, than update it
            }
            Response r = new Response("LOAD_DOC", doc, "document");
            cache.invalidate(rc);
            cache.store(rc, r);
        } else if (ctx.operation.equals("TRANSACTION")) {
            // Request and result commands are paired by index and skipped when their _COMMAND_ID_
            // differs. For SIGN_DOC, the result's first part serves both as key source and as
            // signature data.
            if (!(response.payload instanceof Vector)) {
                return; // there's no sense to process result if there's no data
            }
            Vector source = (Vector) ctx.payload;
            Vector retValues = (Vector) response.payload;
            TransactionCommand cmd1, cmd2;
            for (int i = 0; i < source.size(); ++i) {
                cmd1 = (TransactionCommand) source.elementAt(i);
                cmd2 = (TransactionCommand) retValues.elementAt(i);
                if (!cmd1.getParam("_COMMAND_ID_").equals(cmd2.getParam("_COMMAND_ID_"))) {
                    continue;
                }
                if ("SIGN_DOC".equals(cmd1.getName())) {
                    updateSignedDocument(getFirstElement(cmd2), ctx.sink, (SignedDocument) getFirstElement(cmd2), cache);
                } else if ("SAVE_DOC".equals(cmd1.getName())) {
                    saveDocumentCopy(ctx.sink, cmd1.getSourceId(), (DefaultContent) getFirstElement(cmd1), getFirstElement(cmd2), cache);
                }
            }
        } else if (ctx.operation.equals("STATE_MONITOR")) {
            // State monitor results are stored with the current time.
            cache.store(ctx, response, System.currentTimeMillis());
        } else if (!noCacheOperations.contains(ctx.operation)) {
            cache.store(ctx, response, true); // put all requests in cache
        }
    }

    /**
     * Requires at least one part; an empty parts Vector throws.
     */
    private Object getFirstElement(TransactionCommand cmd) {
        return cmd.getParts().elementAt(0);
    }

    /**
     * When src has an ID, the cached LOAD_DOC for that ID is rebuilt from newDoc and the server's
     * reply; nothing happens if it is not cached. Without an ID it is a first save, and only the
     * entry under the newly returned ID is invalidated.
     */
    private void saveDocumentCopy(ResponseSink sink, Object src, DefaultContent newDoc, Object retValue, ResponseCache cache) {
        // lookupField gives null for anything other than a SignedDocument or Hashtable, which also
        // leads to the first-save branch.
        if (lookupField(src, "ID") != null) {
            java.util.Properties params = new java.util.Properties();
            params.put("IDL", lookupField(src, "ID"));
            params.put("Content-Type", lookupField(src, "CT"));
            RequestContext rc = new RequestContext(sink, "LOAD_DOC", params, null);
            Response r = cache.find(rc);
            if (r == null) {
                return; // there's no such doc, so nothing to do
            }
            // The new document is a copy of the saved one, filled with the fields that only the
            // cached version has; afterwards the server's CT, ID, ST and V are written and the signatures are
            // cleared, since an edited document is no longer signed.
            DefaultContent oldDoc = (DefaultContent) r.payload, doc = newDoc.copy();
            for (int i = 0; i < oldDoc.getNumKeys(); ++i) {
                String key = oldDoc.getKey(i);
                if (key == null || key.length() == 0) {
                    continue;
                }
                // Keys starting with a digit are never carried over; for example "1A" is skipped.
                if (key.charAt(0) >= '0' && key.charAt(0) <= '9') { // skip fields whose names start with a digit
                    continue;
                }
                // Fields already present in the new content win over the cached ones.
                if (doc.getFieldValue(key) != null) {
                    continue;
                }
                //copy unmodified fields from old version   
                doc.set(key, oldDoc.getFieldValue(key), oldDoc.getFieldType(key));
            }
            doc.set("CT", (String) lookupField(retValue, "CT"));
            doc.set("ID", (String) lookupField(retValue, "ID"));
            doc.set("ST", (String) lookupField(retValue, "ST"));
            doc.set("SGS", null);
            doc.set("V", (String) lookupField(retValue, "V"));

            r = new Response("LOAD_DOC", doc, "document");
            cache.invalidate(rc);
            cache.store(rc, r);
        } else { // it's a first save, remove previous doc version from the cache
            // The key combines the source's CT with the ID the server returned.
            java.util.Properties params = new java.util.Properties();
            params.put("Content-Type", lookupField(src, "CT"));
            params.put("IDL", lookupField(retValue, "ID"));
            cache.invalidate(new RequestContext(sink, "LOAD_DOC", params, null));
        }
    }

    /**
     * Reads a field from a SignedDocument or any Hashtable (Properties included) and returns null
     * for other types.
     */
    private Object lookupField(Object doc, String key) {
        if (doc instanceof SignedDocument) {
            return ((SignedDocument) doc).getFieldValue(key);
        } else if (doc instanceof Hashtable) {
            return ((Hashtable) doc).get(key);
        }
        return null;
    }

    /**
     * Обновление подписи документа
     *
     * @param params параметры текущей команды
     * @param sink получатель результата
     * @param sd новые данные по подписи документа
     * @param cache кэш данных
     */
    private void updateSignedDocument(Object params, ResponseSink sink, SignedDocument sd, ResponseCache cache) {

        // CT and IDD are taken from params first, then from the signed document's CT and ID. In
        // the TRANSACTION path params is the same signed document, so both come from it.
        Properties props = new Properties();
        String contentType = (String) lookupField(params, "CT");
        if (contentType == null) {
            contentType = (String) lookupField(sd, "CT");
        }
        String docId = (String) lookupField(params, "IDD");
        if (docId == null) {
            docId = (String) lookupField(sd, "ID");
        }
        props.put("Content-Type", contentType);
        props.put("IDL", docId);
        RequestContext rc = new RequestContext(sink, "LOAD_DOC", props, null);
        Response response = cache.find(rc);
        if (response == null) {
            return; // there's no such doc, so nothing to do
        }

        // The cached document object is changed in place before being stored again.
        DefaultContent doc = (DefaultContent) response.payload;
        doc.set("CT", contentType);
        doc.set("ID", docId);
        doc.set("ST", (String) sd.getFieldValue("ST"));
        doc.set("SGS", (String) sd.getFieldValue("SIGNS"));
        doc.set("H", (String) sd.getFieldValue("H"));
        doc.set("V", (String) sd.getFieldValue("V"));
        Response r = new Response("LOAD_DOC", doc, "document");
        cache.invalidate(rc);
        cache.store(rc, r);
        
    }

    @Override
    public String[] getSupportedTypes() {
        // Returns the shared static array itself.
        return (supportedTypes);
    }

    /**
     * Добавление дополнительных сервисов для обработки
     *
     * @param mappings дополнительные сервисы для обработки
     */
    @Override
    public void addServices(Properties mappings) {
        // Each added service gets mode "raw" but no description, so progress events show its id.
        Enumeration keys = mappings.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            serviceNames.put(key, mappings.getProperty(key));
            serviceModes.put(key, "raw");
        }
    }

    /**
     * Добавление нового сервиса
     *
     * @param id идентификатор сервиса
     * @param name имя сервиса на сервере
     * @param description описание сервиса
     */
    @Override
    public void addService(String id, String name, String description) {
        // Registers the service with mode "raw".
        serviceNames.put(id, name);
        serviceModes.put(id, "raw");
        serviceDescriptions.put(id, description);
    }

    @Override
    public void addServiceConfig(XmlElement config) {
        // Caching is switched off the same way as for Service children in configure, but read with
        // getAttribute.
        super.addServiceConfig(config);
        String id = config.getAttribute("id");
        // handle cache variable
        if ("off".equals(config.getAttribute("cache"))) {
            noCacheOperations.add(id);
        }
    }

    /**
     * Добавление дополнительных опций для сервиса
     *
     * @param mappings опции сервисов
     */
    @Override
    public void addServiceOptions(Properties mappings) {
        // Overrides modes, including the "raw" set by addServices and addService.
        Enumeration keys = mappings.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            serviceModes.put(key, mappings.getProperty(key));
        }
    }

    @Override
    public void setVersion(String version) {
        // Sent as the VERSION parameter on every later connection when non-null.
        this.version = version;
    }

    /**
     * Needed because Properties, being a Hashtable, throws on null values.
     */
    private void putIfNotNull(Properties p, String key, String value) {
        if (value != null) {
            p.put(key, value);
        }
    }
}
