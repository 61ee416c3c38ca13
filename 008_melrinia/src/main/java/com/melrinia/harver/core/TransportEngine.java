/*
 * Sends client requests to a configured HTTP server and turns the answers into Reply objects,
 * keeping many of them in ReplyStore for later lookups. init first reads the handler's attributes
 * and services from a config node. It then loads host, port, root and an RSA public key from
 * ConfigRegistry and registers them with TransportKey and CryptoHelper; execute relies on both
 * steps having run. Each execute call picks a locale and consults the cache unless the command is
 * excluded. It then opens a connection through openConnection, streams the body via writeContent,
 * and reacts to the server's status code, sometimes by calling itself again with extra parameters.
 * After a successful call, postProcess rewrites cached LOAD_DOC and LOAD_PROFILE entries when
 * postProcessing is on, so later cached reads reflect saves, signatures and comments.
 */
package com.melrinia.harver.core;

import com.melrinia.crl.BaseTransport;
import com.melrinia.crl.ConfigNode;
import com.melrinia.crl.ConfigRegistry;
import com.melrinia.crl.ConfigSection;
import com.melrinia.util.Codec;
import com.melrinia.crl.ConnectionErrors;
import com.melrinia.crl.ConnectionPool;
import com.melrinia.crl.HttpConnection;
import com.melrinia.crl.MessageBundle;
import com.melrinia.crl.OtpCode;
import com.melrinia.crl.OtpDialog;
import com.melrinia.crl.Reply;
import com.melrinia.crl.Request;
import com.melrinia.crl.ResponseFields;
import com.melrinia.crl.RsaPublicKey;
import com.melrinia.crl.ServerResponse;
import com.melrinia.crl.Session;
import com.melrinia.crl.Transaction;
import com.melrinia.crl.TransactionWriter;
import com.melrinia.crl.TransportKey;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.SignedDocument;
import com.melrinia.document.WritableDocument;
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Holds per-handler settings read at init time. The root string is both the URL prefix of every
 * service and the key passed to every CryptoHelper call, so each instance works with the crypto
 * state registered under its own root.
 */
public class TransportEngine extends BaseTransport {
    /**
     * getSupportedNames returns this shared array itself, so callers see the same array object on
     * every call.
     */
    public static final String[] SUPPORTED_NAMES = new String[] {
            "ibtp-gsl"
        };
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    /**
     * Handler id used when the config node has no id attribute; initTransport treats the id "0"
     * specially by making this root the CryptoHelper default.
     */
    private static final String DEFAULT_ID = "0";

    /**
     * Key looked up in the init/transport section to find which transport section this handler
     * reads.
     */
    private String handlerId;
    protected String host;
    protected int port;
    protected String root;
    protected String protocol;
    /**
     * Maps a service id to the path name that resolveServicePath appends to the root;
     * readHandlerConfig and the addService methods fill it.
     */
    protected Properties serviceNames;
    /**
     * Filled with "raw" by addServices and addService and overwritten per key by addFormats.
     */
    protected Properties serviceFormats;
    /**
     * Human-readable labels used in the engine-state progress messages; execute falls back to the
     * command id when a label is missing.
     */
    protected Properties serviceDescriptions;
    /**
     * Ids whose replies execute never looks up in ReplyStore; both key and value are the service
     * id.
     */
    protected Properties noCacheServices = new Properties();
    protected String handlerName;
    protected MessageBundle messages;
    /**
     * When true, openConnection adds the LOGIN and PASS headers and, on the first request of a
     * session, SIG. readHandlerConfig overwrites the default from the useAuth attribute.
     */
    protected boolean useAuth = true;
    /**
     * Sent as the VERSION header when set through setVersion; stays null, and the header absent,
     * otherwise.
     */
    private String version;

    protected DecimalFormat decimalFormat;
    /**
     * Sent as the IP header; it keeps the empty string when the local host lookup in the
     * constructor fails.
     */
    protected String localAddress = "";

    public TransportEngine() {
        super();
        serviceNames = new Properties();
        serviceFormats = new Properties();
        serviceDescriptions = new Properties();

        // A dot separator and no grouping give a locale-independent figure with one to three
        // fraction digits. For example, 1234 ms becomes 1.234, 50 ms becomes 0.05, and 2000 ms
        // becomes 2.0.
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator('.');
        decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(sym);
        decimalFormat.setGroupingUsed(false);
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMaximumFractionDigits(3);
        decimalFormat.setMinimumIntegerDigits(1);

        // Created empty here; execute loads the locale-specific transport texts into it on every
        // request.
        messages = MessageBundle.create();
        try {
            // The exception is ignored so construction still succeeds, and the IP header then
            // carries the empty string.
            localAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
        }
    }

    protected void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    @Override
    public String getName() {
        // handlerName is only set by initTransport for handler ids other than "0", so those
        // handlers report "class:root" and the default handler reports the plain class name.
        return (handlerName != null ? handlerName : getClass().getName());
    }

    public void setUseAuth(boolean auth) {
        useAuth = auth;
    }

    @Override
    public void init(ConfigNode handlerNode, Hashtable params) throws IOException {
        readHandlerConfig(handlerNode);
        initTransport();
        this.configured = true;
    }

    protected void readHandlerConfig(ConfigNode handlerNode) {
        // Nodes not named Handler are ignored silently, so every field keeps its default.
        if (!handlerNode.getName().equals("Handler")) {
            return;
        }
        String name = handlerNode.getAttribute("name", "");
        // The name attribute must equal the runtime class name exactly, so a subclass needs its
        // own class name in the config.
        if (!name.equals(getClass().getName())) {
            throw new IllegalArgumentException("Invalid handler class");
        }
        handlerId = handlerNode.getAttribute("id", DEFAULT_ID);
        protocol = handlerNode.getAttribute("protocol");
        if (protocol == null) {
            throw new IllegalArgumentException("Couldn't find [protocol] property");
        }

        // Only the exact text "true" keeps authentication on; a missing attribute defaults to
        // "true", while values such as "TRUE" or "yes" turn it off.
        useAuth = "true".equals(handlerNode.getAttribute("useAuth", "true"));

        // read services
        for (Enumeration en = handlerNode.getChildren(); en.hasMoreElements();) {
            ConfigNode node = (ConfigNode) en.nextElement();
            if (node.getName().equals("Service")) {
                serviceNames.put(node.getAttribute("id"), node.getAttribute("name"));
                serviceDescriptions.put(node.getAttribute("id"), node.getAttribute("desc", ""));
                if ("off".equals(node.getAttributeValue("cache"))) {
                    noCacheServices.put(node.getAttributeValue("id"), node.getAttributeValue("id"));
                }
            }
        }
    }

    private void initTransport() throws IOException {
        // load connection properties
        ConfigSection initSection = ConfigRegistry.getInstance().getSection("init");
        // Two-step lookup: the init/transport section maps handlerId to a transport id, which
        // names the section to read. For example, handler "0" mapped to "main" reads
        // "init-transport-main".
        String transportId = (String) initSection.getSection("transport").getValue(handlerId);
        ConfigSection transportSection = ConfigRegistry.getInstance().getSection("init-transport-" + transportId);

        host = (String) transportSection.getSection("transport").getValue("host");
        if (host == null) {
            throw new IllegalArgumentException("Couldn't find [host] property");
        }
        // A missing or non-numeric port is reported as IllegalArgumentException, whichever parse
        // error occurred.
        String portValue = (String) transportSection.getSection("transport").getValue("port");
        try {
            port = Integer.parseInt(portValue);
        } catch (Exception e) {
            throw new IllegalArgumentException("Couldn't parse [port] property");
        }

        root = (String) transportSection.getSection("transport").getValue("root");

        // load keys
        byte[] props = (byte[]) (byte[]) transportSection.getSection("transport").getValue("key");
        ByteArrayInputStream bis = new ByteArrayInputStream(props);
        Properties configTemp = new Properties();
        configTemp.load(bis);
        bis.close();
        TransportKey key = TransportKey.of(new RsaPublicKey(
                Codec.decodeBigInteger(configTemp.getProperty("RSAModulus")),
                Codec.decodeBigInteger(configTemp.getProperty("RSAPublicExponent"))));
        TransportKey.register(host, port, key);
        // The CryptoHelper for this root is registered before it may become the default, and
        // before any connection asks CryptoHelper.getInstance(root).
        CryptoHelper.register(root);
        
        // Handler "0" makes its root the CryptoHelper default. Every other handler instead gets
        // the name "class:root", so getName tells the handlers apart.
        if (handlerId.equals("0")) {
            CryptoHelper.setDefaultInstance(root);
        } else {
            setHandlerName(this.getClass().getName()+":"+root);
        }
    }

    protected String resolveServicePath(String serviceId) {
        // An unknown id throws IllegalArgumentException rather than building a path.
        String name = serviceNames.getProperty(serviceId);
        if (name == null) {
            throw new IllegalArgumentException("Service with id=" + serviceId + " not found!");
        }
        // A single leading slash of the name is dropped to avoid a double slash. With root "bank",
        // both "/docs" and "docs" give "/bank/docs".
        return "/" + root + "/" + (name.startsWith("/") ? name.substring(1) : name);
    }

    /**
     * @return enumeration of supported service ids
     */
    @Override
    public Enumeration getServiceIds() {
        // Lists the keys of serviceNames, including entries added later through addServices and
        // addService.
        return serviceNames.keys();
    }

    /**
     * @param serviceId service identifier 
     * @param headers service http headers (optional)
     * @return true if corresponding engine handles specified service with given parameters
     */
    @Override
    public boolean handles(String serviceId, Properties headers) {
        // A URL header takes precedence, and the service id is then ignored. With root "bank", the
        // URL "/bank/x" matches but "/bankx/y" does not, because the trailing slash is part of the
        // prefix.
        if (headers != null) {
            String url = headers.getProperty("URL");
            if (url != null) {
                return url.startsWith("/" + root + "/");
            }
        }

        return serviceNames.containsKey(serviceId);
    }

    @Override
    public void prepare() {
        // Only raises the ready flag; no connection is opened here.
        ready = true;
    }

    @Override
    public synchronized void onStart() {
        // Synchronized on this engine and delegates to the inherited start.
        start();
    }

    /**
     * prepares connection request
     * 
     * @param serviceName service
     * @param headers headers
     * 
     * @return connection
     */
    protected HttpConnection openConnection(String serviceName, Properties headers) {
        HttpConnection conn = null;
        // With proxy properties present, the port entry must parse as an integer or
        // Integer.parseInt throws. The password becomes a char array only when one is given.
        Properties proxy = ClientEnvironment.getInstance().getProxyProperties();
        if (proxy == null) {
            conn = new HttpConnection(host, port);
        } else {
            conn =
                new HttpConnection(host, port, proxy.getProperty("host"), Integer.parseInt(proxy.getProperty("port")),
                        proxy.getProperty("user"), (proxy.getProperty("pass") != null ? proxy.getProperty("pass").toCharArray() : null));
        }

        String reqPath = null;
        // A URL header replaces the path built from the service name, so resolveServicePath is not
        // called and an unknown service id is then accepted.
        if (headers != null && headers.getProperty("URL") != null) {
            reqPath = headers.getProperty("URL");
        }
        conn.setUrl(reqPath == null ? resolveServicePath(serviceName) : reqPath);
        // Cp1251 is used throughout: for the connection, for the ENCODING header and for the
        // strings that writeContent encodes.
        conn.setCharset("Cp1251");

        if (useAuth) {
            CryptoHelper hr = CryptoHelper.getInstance(root);
            // A session password is created once per root and signed with the private key. SIG is
            // sent only on the request that created the password; later requests send just LOGIN
            // and PASS until execute calls resetSessionPassword.
            if (hr.getSessionPassword() == null) {
                hr.nextSessionPassword();
                byte[] signedPassword = CryptoHelper.getPrivateKey(root).getSignEngine().sign(hr.getSessionPassword());
                conn.setHeader("SIG", Codec.encode(signedPassword));
            }
            conn.setHeader("LOGIN", CryptoHelper.getPrivateKey(root).getStringKeypairId());
            conn.setHeader("PASS", Codec.encode(hr.getSessionPassword()));
        }

        conn.setHeader("ENCODING", "Cp1251");
        conn.setHeader("LOC", ClientEnvironment.getInstance().getLocale());
        conn.setHeader("IP", localAddress);
        // PASS2 is a static value on HttpConnection that execute stores from successful responses,
        // so it is shared by every later connection.
        if (HttpConnection.getPass2() != null) {
            conn.setHeader("PASS2", HttpConnection.getPass2());
        }

        if (version != null) {
            conn.setHeader("VERSION", version);
        }
        // Every request parameter is sent as a header after the built-in ones. This includes the
        // values execute adds itself, such as retry-count, OTP, OTPT, DSID and JAVA_VENDOR.
        if (headers != null) {
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                conn.setHeader(key, headers.getProperty(key));
            }
        }

        // The connection is registered with ConnectionPool before being returned unsent; execute
        // calls send next.
        ConnectionPool.register(conn);
        return conn;
    }

    @Override
    protected Reply execute(Request req) {
        // The locale comes from the LOC parameter, then from the client environment, then "en_US".
        // For example, "ru_RU" loads rc/transport_ru_RU.properties.
        String lang = null;
        if (req.params != null) {
            lang = req.params.getProperty("LOC");
        }
        if (lang == null) {
            lang = ClientEnvironment.getInstance().getLocale();
        }

        if (lang == null) {
            lang = "en_US";
        }
        messages.load(TransportEngine.class, "tr", "rc/transport_" + lang
                + ".properties");

        Object reply = null;
        HttpConnection conn = null;

        // The label used in progress messages, falling back to the command id when no description
        // was configured.
        String commandName = serviceDescriptions.getProperty(req.command, req.command);
        // These four commands also carry JAVA_VENDOR; params are created when missing so the value
        // can be added.
        if ("CLIENT_INFO".equals(req.command)
                || "SYNCHRONIZER".equals(req.command)
                || "PSYNCHRONIZER".equals(req.command)
                || "MSYNCHRONIZER".equals(req.command)) {
            if (req.params == null) {
              req.params = new Properties();
            }
          req.params.put("JAVA_VENDOR", ClientEnvironment.getInstance().getJavaVendor());
        }
        try {
            // check cache
            ReplyStore store = ReplyStore.getInstance();
            // The cache lookup is the last alternative, so with short-circuit evaluation
            // store.find runs only when postProcessing is on, the command is non-null, not listed
            // here and not in noCacheServices. A cache hit leaves reply set and skips the whole
            // block, so the cached Reply is returned without any network traffic.
            if (!postProcessing
                    || req.command == null
                    || req.command.equals("SIGN_DOC")
                    || req.command.equals("SAVE_RECIPIENT")
                    || req.command.equals("SAVE_DOC")
                    || req.command.equals("DEL_DOC")
                    || req.command.equals("CREATE_DOCUMENT")
                    
                    || req.command.equals("GET_DOC_RCPT")
                    || req.command.equals("GET_RECIPIENT_HIST")                         
                    || req.command.equals("GET_DOC_HIST")
                    || req.command.equals("DOC_LIST")
                    || req.command.equals("FDOC_LIST")
                    || req.command.equals("GET_RATES")
                    || req.command.equals("GET_BANK_RATES")
                    || req.command.equals("CHECK_DOC_SIGN")
                    
                    || req.command.equals("CREATE_VIP")
                    || req.command.equals("CREATE_PVIP")
                    || req.command.equals("GET_MULTI_OVERTURNS")
                    || req.command.equals("CREATE_CARDS_VIP")
                    || req.command.equals("BANK_LETTERS_LIST")
                    
                    || req.command.equals("CHANGE_DOC_STATE")
                    || req.command.equals("GET_TOPIC")
                    || req.command.equals("GET_TIME")
                    || req.command.equals("GET_NPROFILE")
                    || req.command.equals("STORE_NPROFILE")

                    || req.command.equals("SYNCHRONIZER")
                    || req.command.equals("SAVE_TOPIC")
                    || req.command.equals("DEL_TOPIC")
                    || req.command.equals("CREATE_CONSOLIDATE_OBR")
                    || req.command.equals("CREATE_OBR")
                    || req.command.equals("CREATE_CA_VIP")
                    || req.command.equals("GET_PROPERTIES")
                    || req.command.equals("TEST_KEY")
                    || req.command.equals("GET_REGISTRY")
                    || req.command.equals("GET_SERVICES")
                    || req.command.equals("CREATE_MMBANK_CARDS_VIP")

                    || req.command.equals("GET_THESAURUS")
                    || req.command.equals("GET_NEW_REGISTRY")
                    || req.command.equals("GET_CURRENCY_LIST")
                    
                    || req.command.equals("UGET_TIME")
                    || req.command.equals("PGET_TIME")
                    || req.command.equals("MGET_TIME")          
                    || req.command.equals("PSYNCHRONIZER")
                    || req.command.equals("MSYNCHRONIZER")
                    || req.command.equals("GET_EQUARING_OPERS")
                    || req.command.equals("GET_AQUIRING_OPERS")
                    || req.command.equals("GET_MINI_STATEMENT")
                    || req.command.equals("HANDLE_DOC_LINKS")
                    || req.command.equals("SAVE_RECORD")
                    || req.command.equals("LOAD_PROFILE")
                    || req.command.equals("CLIENT_INFO")
                    || req.command.equals("LOAD_JOURNALS")
                    || req.command.equals("OFFLINE_SAVE_RECIPIENT")
                    || req.command.equals("GET_CC_SALDO")
                    || req.command.equals("GET_CC_OPERS")
                    || req.command.equals("GET_MULTI_CC_OVERTURNS")
                    || req.command.equals("GET_CURRENT_BALANCE")
                    || req.command.equals("GET_ID")
                    || req.command.equals("GOOGLE_AUTH")
                    || noCacheServices.containsKey(req.command)
                    || (reply = store.find(req)) == null) {
                long startTime = System.currentTimeMillis();

                // Each stage fires an engine-state event with the command label: connect, send,
                // get response, then done or error.
                changeSupport.firePropertyChange("engine-state", "", commandName
                        + ": " + messages.get("connect_to_server"));
                conn = openConnection(req.command, req.params);
                // The request is sent before the body is written; the body goes through
                // getOutputStream only after isSuccess confirms the connection.
                conn.send();

                changeSupport.firePropertyChange("engine-state", "",
                        commandName + ": " + messages.get("send_request"));

                if (!conn.isSuccess()) {
                    ServerResponse sr = conn.getResponse();
                    // A 407 (proxy authentication required) is retried once. retry-count marks the
                    // retry, so a second 407 throws proxy_connection_error.
                    if (sr != null && sr.getStatusCode() == 407 && (req.params == null || req.params.getProperty("retry-count") == null)) {
                        resetProxyAuth();
                        if (req.params == null) {
                          req.params = new Properties();
                        }
                        req.params.put("retry-count", "1");
                        return execute(req);
                    }
                    throw new Exception(messages.get("proxy_connection_error"));
                }

                Object body = req.body;
                if (body != null) {
                    OutputStream out = conn.getOutputStream();
                    // With Format "gzip" the body is compressed. The close below is needed to
                    // finish the GZIP stream and write its trailer.
                    if ("gzip".equals(req.params.getProperty("Format"))) {
                        out = new BufferedOutputStream(new GZIPOutputStream(out));
                    }

                    writeContent(body, out);
                    out.close();
                }

                changeSupport.firePropertyChange("engine-state", "",
                        commandName + ": " + messages.get("get_response"));

                // Server status codes are checked in this order: 9, then 3 on a first attempt,
                // then 1 or 2 when a device future key is pending, then any other non-zero code,
                // then 0 as success.
                ServerResponse sr = conn.getServerResponse();
                int statusCode = sr.getStatusCode();
                if (statusCode == 9) {
                    // For status 9, three header-carried answers (SENDTIME, OTPTYPES, IBANK2IDS)
                    // are returned as successful replies with code 0. Otherwise the user is
                    // prompted for a one-time code.
                    if ("SMS_SEND".equals(conn.getHeader("OTPT"))) {
                        return new Reply(req.command, 0, conn.getHeader("SENDTIME"));
                    }
                    
                    String otpTypes = conn.getHeader("OTPTYPES");
                    if (otpTypes != null) {
                        return new Reply(req.command, 0, otpTypes);
                    }

                    String ibank2Ids = conn.getHeader("IBANK2IDS");
                    if (ibank2Ids != null) {
                        return new Reply(req.command, 0, ibank2Ids);
                    }

                    OtpDialog.reset();
                    OtpCode otpCode = OtpDialog.prompt(null);
                    if (otpCode != null) {
                        // req.params is created when missing, so the OTP can be added for the retry.
                        if (req.params == null) {
                          req.params = new Properties();
                        }
                        req.params.put("OTP", new String(otpCode.getPassword()));
                        req.params.put("OTPT", otpCode.getType());

                        // The request is repeated with the OTP and OTPT parameters; a cancelled
                        // prompt returns an error reply carrying "cancel_request".
                        return execute(req);
                    } else {
                        return new Reply(req.command, new Exception("cancel_request"), "error");
                    }
                } else if (statusCode == 3 && (req.params == null || req.params.getProperty("retry-count") == null)) {
                    // Resetting the session password makes the retried openConnection generate and
                    // sign a fresh one. A second status 3 carries retry-count, so it falls through
                    // to the generic error branch and throws.
                    CryptoHelper.getInstance(root).resetSessionPassword();
                    
                    if (req.params == null) {
                      req.params = new Properties();
                    }
                    req.params.put("DSID", ClientEnvironment.getInstance().getDsid());
                    req.params.put("retry-count", "1");
                    
                    return execute(req);
                } else if (CryptoHelper.getPrivateKey(root) != null && CryptoHelper.getPrivateKey(root).getKeyStorage().isDevice()
                        && (statusCode == 1
                        || statusCode == 2)
                        && ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).hasFutureKey()) {
                    // For status 1 or 2 with a device key that has a future key, the future key
                    // replaces the current one and the session password is reset before retrying,
                    // so the retry is signed with the new key.
                    CryptoHelper.setPrivateKey(
                    		((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).getFutureKey(), root);
                    CryptoHelper.getInstance(root).resetSessionPassword();
                    return execute(req);
                } else if (statusCode != 0) {
                    String statusText = sr.getStatusText();

                    if (statusCode == 5) {
                        if (statusText.startsWith("SERVER: ")) {
                          // "SERVER: " is eight characters long. For example, "SERVER: old"
                          // becomes "INVALID_CLIENT_TYPE old", and the catch block uses that
                          // prefix to skip the stack trace.
                          statusText = statusText.substring(8);
                        }
                        statusText = "INVALID_CLIENT_TYPE " + statusText;
                    }

                    String otpEntered = null;
                    // For statuses 10 and 11, an OTPT header of "T" together with a TT header
                    // triggers a prompt for that transaction value. Otherwise the status text is
                    // shown as the prompt. Both paths retry with OTP, OTPT and T_SERIAL.
                    if (statusCode == 10 || statusCode == 11) {
                        if (req.params == null) {
                          req.params = new Properties();
                        }
                        if ("T".equals(sr.getHeader("OTPT")) && sr.getHeader("TT") != null) {
                            otpEntered = sr.getHeader("TT");
                            OtpCode otpCode = OtpDialog.promptForTransaction(otpEntered);
                            if (otpCode != null) {
                                req.params.put("OTP", new String(otpCode.getPassword()));
                                req.params.put("OTPT", otpCode.getType());
                                req.params.put("T_SERIAL", otpCode.getSerial());
                                return execute(req);
                            } else {
                                return new Reply(req.command, new Exception("cancel_request"), "error");
                            }
                        } else {
                            String prompt = statusText;
                            OtpCode otpCode = OtpDialog.prompt(prompt);
                            if (otpCode != null) {
                                req.params.put("OTP", new String(otpCode.getPassword()));
                                req.params.put("OTPT", otpCode.getType());
                                req.params.put("T_SERIAL", otpCode.getSerial());

                                return execute(req);
                            } else {
                                return new Reply(req.command, new Exception("cancel_request"), "error");
                            }
                        }
                    }
                    // On any other error while a future key is in use, the base key is restored
                    // and the session password reset, so the failed key switch does not carry over
                    // to later requests.
                    if (CryptoHelper.getPrivateKey(root) != null && CryptoHelper.getPrivateKey(root).getKeyStorage().isDevice() && 
                    		((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).isFutureKey()) {
                        CryptoHelper.setPrivateKey(((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).getBaseKey(), root);
                        CryptoHelper.getInstance(root).resetSessionPassword();
                    }

                    throw new Exception(statusText);
                } else {
                    // On success, a future key in use is made permanent by activating it on its
                    // base key.
                    if (CryptoHelper.getPrivateKey(root) != null && CryptoHelper.getPrivateKey(root).getKeyStorage().isDevice()
                            && ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).isFutureKey()) {
                        ((DevicePrivateKey) CryptoHelper.getPrivateKey(root)).getBaseKey().activateFutureKey();
                    }

                    String docType = conn.getDocumentType();
                    String docFormat = conn.getHeader("Format");
                    String warn = conn.getHeader("WARN");
                    // This local copy shadows the field and is passed only to the Reply; the
                    // VERSION sent on later requests is unchanged.
                    String version = conn.getHeader("VERSION");
                    String pass2 = conn.getHeader("PASS2");
                    // A returned PASS2 is stored statically, and openConnection adds it to every
                    // later connection.
                    if (pass2 != null) {
                        HttpConnection.setPass2(pass2);
                    }

                    // All response header fields are copied into responseHeader, which is created
                    // only when at least one field exists.
                    ResponseFields fields = conn.getResponse();
                    Enumeration en = fields.keys();
                    Properties responseHeader = null;
                    if (en.hasMoreElements()) {
                        responseHeader = new Properties();
                    }
                    while (en.hasMoreElements()) {
                        String name = (String) en.nextElement();
                        responseHeader.put(name, fields.getHeader(name));
                    }
                    // The parser receives an empty string rather than null when no Format header
                    // came back.
                    if (docFormat == null) {
                      docFormat = "";
                    }

                    reply = ReplyParser.parse(docType, conn, docFormat, null);

                    if ("raw-doc".equals(docType)) {
                        DefaultContent rawDoc = (DefaultContent) reply;
                        // A raw-doc whose code field is "4" is turned into an exception carrying
                        // its msg field, so the caller receives an error reply.
                        if ("4".equals(rawDoc.getValue("code"))) {
                            throw new Exception(rawDoc.getValue("msg"));
                        }
                    }

                    // The copied headers are kept only when they include UPDATELENGTH; otherwise
                    // the Reply gets null.
                    if (responseHeader != null && !responseHeader.containsKey("UPDATELENGTH")) {
                        responseHeader = null;
                    }
                    // The parsed document is wrapped in a Reply, and a null document type becomes
                    // the empty string.
                    reply = new Reply(req.command, reply,(docType!=null)?docType:"", warn, version, responseHeader); 

                    // postProcess runs for every successful reply, including commands excluded
                    // from the cache lookup above. Its final else branch stores them too.
                    if (postProcessing) {
                        postProcess(req, (Reply) reply, store);
                    }
                }

                long interval = (System.currentTimeMillis() - startTime);
                // The elapsed milliseconds are shifted three places to seconds. For example, 12345
                // ms becomes 12.345, which decimalFormat prints as "12.345".
                BigDecimal ms = new BigDecimal(Long.toString(interval)).movePointLeft(3);
                changeSupport.firePropertyChange("engine-state", "",
                        commandName + ": " + messages.get("done") + " ( "
                        + decimalFormat.format(ms) + " "
                        + messages.get("seconds") + ". )");
            }
        } catch (Throwable t) {
            // IOExceptions are translated into a user-facing error using host, port and locale,
            // while other throwables are kept as they are. Every failure becomes a Reply of type
            // "error".
            if (t instanceof IOException) {
                t = ConnectionErrors.translate((IOException) t,
                    host, String.valueOf(port), lang);
            }
            // Stack traces are printed except for INVALID_CLIENT_TYPE errors built from status 5.
            if(t.getMessage() == null || t.getMessage().indexOf("INVALID_CLIENT_TYPE") == -1) {
              t.printStackTrace();
            }
            reply = new Reply(req.command, t, "error");
            changeSupport.firePropertyChange("engine-state", "", commandName
                    + ": " + messages.get("error"));
        }

        // reply holds either a cached Reply from ReplyStore, a newly built Reply, or an error
        // Reply.
        return (Reply) reply;
    }

    /**
     * Types are tested in order and the first match wins; a body of any other type writes nothing.
     * Vectors recurse per element, and a File is opened and handed to the InputStream branch,
     * which closes it.
     */
    protected void writeContent(Object body, OutputStream out) throws IOException {
        if (body instanceof WritableDocument) {
            ((WritableDocument) body).writeTo(out);
            out.flush();
        } else if (body instanceof DefaultContent) {
            ((DefaultContent) body).writeTo(out);
            out.flush();
        } else if (body instanceof String) {
            // Strings and ConfigNode text are encoded as Cp1251 to match the ENCODING header.
            out.write(((String) body).getBytes("Cp1251"));
            out.flush();
        } else if (body instanceof ConfigNode) {
            out.write(body.toString().getBytes("Cp1251"));
            out.flush();
        } else if (body instanceof Vector) {
            for (Enumeration en = ((Vector) body).elements(); en.hasMoreElements();) {
                writeContent(en.nextElement(), out);
            }
            out.flush();
        } else if (body instanceof File) {
            writeContent(new FileInputStream((File) body), out);
        } else if (body instanceof byte[]) {
            out.write((byte[]) (byte[]) body);
            out.flush();
        } else if (body instanceof InputStream) {
            // The stream is copied in chunks until read returns -1, with a flush after each chunk.
            // The stream is then closed, including streams passed in by callers.
            byte[] buf = new byte[8196];
            int len = 0;
            BufferedInputStream in = new BufferedInputStream((InputStream) body);
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
                out.flush();
            }
            in.close();
        } else if (body instanceof Transaction) {
          // A Transaction is written with the same Cp1251 charset; execute closes out afterwards.
          TransactionWriter writer = new TransactionWriter(out, "Cp1251");
          writer.write((Transaction) body);
        }
    }

    protected void resetProxyAuth() {
        // Clears the proxy credentials before the single retry that execute makes after a 407.
        ClientEnvironment.getInstance().resetAuth();
    }

    /**
     * Mirrors a command's effect into ReplyStore. It builds a Request with the same session and
     * the Content-Type and IDL parameters that a real LOAD_DOC would carry, then removes and
     * re-stores that entry, so the key parameters must match those of a real request.
     */
    private void postProcess(Request req, Reply reply, ReplyStore replStr) {
        // A LOAD_CH_DOC reply with IDL is also cached as the LOAD_DOC reply for the same document.
        if (req.command.equals("LOAD_CH_DOC") && req.params.get("IDL") != null) {
            Properties newHeader = new Properties();
            newHeader.put("Content-Type", req.params.get("Content-Type"));
            newHeader.put("IDL", req.params.get("IDL"));
            Request newReq = new Request(req.session,
                    "LOAD_DOC", newHeader, null);
            Reply newReply = new Reply("LOAD_DOC", reply.value, "document");

            replStr.remove(newReq);
            replStr.store(newReq, newReply);
        } else if(req.command.equals("STORE_PROFILE") && req.params.get("PID") != null) {
            Properties newHeader = new Properties();
            newHeader.put("PID", req.params.get("PID"));
            Request newReq = new Request(req.session, "LOAD_PROFILE", newHeader, null);
            if(replStr.find(newReq) != null) {
                Reply newRep = new Reply("LOAD_PROFILE", req.body, "xml");
                replStr.remove(newReq);
                replStr.store(newReq, newRep, true);
            }
        } else if (req.command.equals("STORE_DOC_COMMENT")
                || req.command.equals("DEL_DOC_COMMENT")) {
            Properties newHeader = new Properties();
            newHeader.put("Content-Type", req.params.get("Content-Type"));
            // The comment commands send the document id as ID, while the cache key uses it as IDL.
            // Deleting sets field C to the empty string.
            newHeader.put("IDL", req.params.get("ID"));
            Request newReq = new Request(req.session,
                    "LOAD_DOC", newHeader, null);
            // The cached LOAD_DOC entry is updated only when one exists.
            if (replStr.find(newReq) == null) {
                return;
            }
            DefaultContent doc = (DefaultContent) replStr.find(newReq).value;
            doc.set("C", req.command.equals("DEL_DOC_COMMENT") ? ""
                    : (String) req.params.get("C"));
            Reply newReply = new Reply("LOAD_DOC", doc,
                    "document");

            replStr.remove(newReq);
            replStr.store(newReq, newReply);
        } else if (req.command.equals("STORE_CLIENT_COMMENT")
                || req.command.equals("DEL_CLIENT_COMMENT")) {
            Properties newHeader = new Properties();
            newHeader.put("Content-Type", req.params.get("Content-Type"));
            newHeader.put("IDL", req.params.get("ID"));
            // With a CID, the key also carries CID and the URL-PATTERN value as URL, so it matches
            // the LOAD_DOC request that used them. The comment goes into field CC.
            if (req.params.get("CID") != null) {
                newHeader.put("CID", req.params.get("CID"));
                newHeader.put("URL", req.params.get("URL-PATTERN"));
            }
            Request newReq = new Request(req.session,
                    "LOAD_DOC", newHeader, null);
            if (replStr.find(newReq) == null) {
                return;
            }
            DefaultContent doc = (DefaultContent) replStr.find(newReq).value;

            doc.set("CC", req.command.equals("DEL_CLIENT_COMMENT") ? ""
                    : (String) req.params.get("C"));
            Reply newReply = new Reply("LOAD_DOC", doc,
                    "document");
            replStr.remove(newReq);
            replStr.store(newReq, newReply);
        } else if (req.command.equals("SAVE_DOC")) {
            // The response vector holds a status entry per document, followed by a signed document
            // only when that status code is "0". For example, with two documents where only the
            // first succeeds, the vector is [status0, doc0, status1] and index ends at 3.
            if (req.body instanceof Vector) {
                Vector rqualDocuments = (Vector) req.body;
                Vector signedDocuments = (Vector) reply.value;
                int index = 0;
                for (int i = 0; i < rqualDocuments.size(); i++) {
                    Vector itemVector = (Vector) rqualDocuments.elementAt(i);
                    DefaultContent doc = (DefaultContent) itemVector.elementAt(0);
                    DefaultContent meta = (DefaultContent) itemVector.elementAt(1);
                    DefaultContent rezDoc = (DefaultContent) signedDocuments.elementAt(index++);
                    Object resultId = rezDoc.getFieldValue("code");
                    if (!resultId.equals("0")) {
                        continue;
                    }
                    DefaultContent signedDoc = (DefaultContent) signedDocuments.elementAt(index++);
                    saveSignedDoc(req.session, doc, meta, signedDoc, replStr);
                }

            }
        } else if (req.command.equals("SIGN_DOC")
                && reply.value instanceof SignedDocument) {
        	// For SIGN_DOC, the request parameters supply CT and IDD, falling back to the signed
        	// document's own fields.
        	applySignature(req.params, req.session, (SignedDocument) reply.value, replStr);
        } else if (req.command.equals("CHANGE_DOC_STATE")
                && reply.value instanceof SignedDocument) {
            Properties newParams = new Properties();
            newParams.put("Content-Type", req.params.get("Content-Type"));
            // The IDD parameter becomes IDL in the key. ST, SIGNS (stored as SGS), H and V are
            // copied from the signed reply, and M only when it is non-empty.
            newParams.put("IDL", req.params.get("IDD"));
            
            Request newReq = new Request(req.session, "LOAD_DOC", newParams,
                    null);
            if (replStr.find(newReq) == null) {
                return;
            }
    
            DefaultContent doc = (DefaultContent) replStr.find(newReq).value;
            SignedDocument sgn = (SignedDocument) reply.value;
            doc.set("CT", (String) req.params.get("Content-Type"));
            doc.set("ID", (String) doc.getValue("ID"));
    
            doc.set("ST", (String) sgn.getFieldValue("ST"));
            doc.set("SGS", (String) sgn.getFieldValue("SIGNS"));
            
	        doc.set("H", (String)sgn.getFieldValue("H"));
            doc.set("V", (String)sgn.getFieldValue("V"));
            
	        String m = (String) sgn.getFieldValue("M");
	        if (m != null && m.length() != 0) {
	            doc.set("M", m);
	        }
	         
            Reply newReply = new Reply("LOAD_DOC", doc, "document");
            replStr.remove(newReq);
            replStr.store(newReq, newReply);
        } else if (req.command.equals("TRANSACTION")) {
            if (reply.value instanceof Vector) {
                // Requests and responses are paired by position, and a pair whose _COMMAND_ID_
                // values differ is skipped.
                Vector requests = (Vector) req.body;
                Vector responses = (Vector) reply.value;
                for (int i = 0; i < requests.size(); i++) {
                    Transaction request = (Transaction) requests.elementAt(i);
                    Transaction response = (Transaction) responses.elementAt(i);
                    if (!request.getString("_COMMAND_ID_").equals(response.getString("_COMMAND_ID_"))) {
                        continue;
                    }
                    if ("SIGN_DOC".equals(request.getCommandName())) {
                        // For SIGN_DOC, the first response item serves both as the source of CT
                        // and IDD and as the signed document. For SAVE_DOC, the request document
                        // and its first item serve as old document and metadata.
                        applySignature(firstElement(response), req.session, (SignedDocument) firstElement(response), replStr);
                    } else if ("SAVE_DOC".equals(request.getCommandName())) {
                        saveSignedDoc(req.session, request.getDocument(), (DefaultContent) firstElement(request), firstElement(response), replStr);

                    }
                }
                // The transaction reply itself is never stored. A non-Vector reply value falls out
                // of this branch without storing anything either.
                return;
            }
        } else if (req.command.equals("STATE_MONITOR")) {
            // STATE_MONITOR replies are stored with the current time; every command not handled
            // above is stored with the flag true.
            replStr.store(req, reply, System.currentTimeMillis());
        } else {
            replStr.store(req, reply, true);
        }
    
    }

    private Object firstElement(Transaction response) {
        // Throws ArrayIndexOutOfBoundsException when the transaction has no items.
        return response.getItems().elementAt(0);
    }

    private void saveSignedDoc(Session session, Object oldDoc, DefaultContent meta, Object doc, ReplyStore replStr) {
        // A document that already had an ID updates its cached LOAD_DOC entry if one exists. One
        // without an ID only removes the entry keyed by the server-assigned ID.
        if (getField(oldDoc, "ID") != null) { // just changed a previously saved doc
            Properties docHeader = new Properties();
            docHeader.put("IDL", getField(oldDoc, "ID"));
            docHeader.put("Content-Type", getField(oldDoc, "CT"));
            Request loadDocReq = new Request(session, "LOAD_DOC", docHeader, null);
            // try to take from store
            Reply storedDoc = replStr.find(loadDocReq);
            if (storedDoc != null) { //save doc to the store
                DefaultContent oldRqualDoc = (DefaultContent) storedDoc.value;
                DefaultContent newRqualDoc = meta.copy();
                // copy the fields the new copy lacks, except those whose names start with a digit
                for (int j = 0; j < oldRqualDoc.getNumKeys(); ++j) {
                    String key = oldRqualDoc.getKey(j);
                    if (key == null || key.length() == 0) {
                        continue;
                    }
                    char ch = key.charAt(0);
                    if (ch >= '0' && ch <= '9') {
                        continue;
                    }
                    if (newRqualDoc.getFieldValue(key) != null) {
                        continue;
                    }
                    newRqualDoc.set(key, oldRqualDoc.getFieldValue(key), oldRqualDoc.getFieldType(key));
                }
                // CT, ID, ST and V are taken from the saved document and SGS is cleared,
                // overriding whatever the merge produced.
                newRqualDoc.set("CT", (String) getField(doc, "CT"));
                newRqualDoc.set("ID", (String) getField(doc, "ID"));
                newRqualDoc.set("ST", (String) getField(doc, "ST"));
                newRqualDoc.set("SGS", null);
                newRqualDoc.set("V", (String) getField(doc, "V"));
                Reply newRqaulDocReply = new Reply("LOAD_DOC", newRqualDoc, "document");
                replStr.remove(loadDocReq);
                replStr.store(loadDocReq, newRqaulDocReply);
            }
        } else {
            // it must be a new doc - drop its cached entry
            Properties docHeader = new Properties();
            // The key combines the old document's CT with the ID returned by the server.
            docHeader.put("Content-Type", getField(oldDoc, "CT"));
            docHeader.put("IDL", getField(doc, "ID"));
            Request loadDocsReq = new Request(session, "LOAD_DOC", docHeader, null);
            replStr.remove(loadDocsReq);
        }
    }

    /**
     * Reads a field from a SignedDocument or any Hashtable, including Properties; any other type
     * yields null, which sends saveSignedDoc down the new-document branch.
     */
    private Object getField(Object dc, String fieldName) {
        if (dc instanceof SignedDocument) {
            return ((SignedDocument) dc).getFieldValue(fieldName);
        } else if (dc instanceof Hashtable) {
            return ((Hashtable) dc).get(fieldName);
        }
           
        return null;
    }

    private void applySignature(Object source, Session session, SignedDocument sgn, ReplyStore replStr) {
        Properties newParams = new Properties();
        
        // Values from source win, and the signed document is used only when source lacks them. For
        // example, a source without CT takes CT from sgn, while IDD is looked up in source and ID
        // in sgn.
        String ct = (String) getField(source, "CT"); 
        if (ct == null) {
          ct = (String) getField(sgn, "CT");
        }
        
        String id = (String) getField(source, "IDD");
        if (id == null) {
            id = (String) getField(sgn, "ID");
        }
        
        newParams.put("Content-Type", ct);
        newParams.put("IDL", id);
        
        Request newReq = new Request(session, "LOAD_DOC", newParams, null);
        
        Reply reply = replStr.find(newReq);
        // Only an existing cached LOAD_DOC entry is updated; nothing is stored when it is missing.
        if(reply != null) {
	        DefaultContent doc = (DefaultContent) reply.value;
	        
	        doc.set("CT", ct);
	        doc.set("ID", id);
	        doc.set("ST", (String) sgn.getFieldValue("ST"));
	        doc.set("SGS", (String) sgn.getFieldValue("SIGNS"));
            
		    doc.set("H", (String)sgn.getFieldValue("H"));
	        doc.set("V", (String)sgn.getFieldValue("V"));
	         
	        Reply newReply = new Reply("LOAD_DOC", doc, "document");
	        replStr.remove(newReq);
	        replStr.store(newReq, newReply);
        }
    }

    // extensions to BaseTransport
    @Override
    public String[] getSupportedNames() {
        return SUPPORTED_NAMES;
    }
    
    @Override
    public void addServices(Properties services) {
        // Each key becomes a service id mapped to its value as path name, with format "raw";
        // existing ids are overwritten.
        for (Enumeration storedServices = services.keys(); storedServices.hasMoreElements();) {
            String name = (String) storedServices.nextElement();
            serviceNames.put(name, services.getProperty(name));
            serviceFormats.put(name, "raw");
        }
    }

    @Override
    public void addService(String name, String id, String description) {
        // The entry is keyed by the name argument, and the id argument becomes the path that
        // resolveServicePath appends to the root.
        serviceNames.put(name, id);
        serviceFormats.put(name, "raw");
        serviceDescriptions.put(name, description);
    }

    @Override
    public void addService(ConfigNode serviceNode) {
        // The base class handles the general registration; here only cache="off" is checked,
        // adding the id to noCacheServices.
        super.addService(serviceNode);
        String id = serviceNode.getAttribute("id");
        if ("off".equals(serviceNode.getAttribute("cache"))) {
            noCacheServices.put(id, id);
        }
    }

    @Override
    public void addFormats(Properties services) {
        // Overwrites the format of each listed key, including the "raw" set by addServices.
        for (Enumeration storedServices = services.keys(); storedServices.hasMoreElements();) {
            String name = (String) storedServices.nextElement();
            serviceFormats.put(name, services.getProperty(name));
        }
    }

    @Override
    public void setVersion(String version) {
        // Used as the VERSION header on connections opened after this call.
        this.version = version;
    }
}
