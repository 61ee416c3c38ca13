/*
 * Sends client service requests to one configured server over a transport that can go direct or
 * through a proxy, adds session and signing headers, and keeps a local response cache in step with
 * the changes those requests make. loadMappings runs first: it reads the transport thesaurus
 * record for the handler id, the id-to-path and id-to-label tables, and the server's RSA key.
 * executeTask then drives sendRequest, which may answer from ObjectCache, builds the transport in
 * prepareTransport, connects with an address-by-address fallback, writes the body with
 * writeContent and turns the numeric result code into a Response, a resend or an exception. After
 * a successful reply, applyPostActions patches or evicts cached LOAD_DOC and LOAD_PROFILE entries
 * so later reads see the change. The static pass2, paramsApplier and propertiesCallback are shared
 * by every instance.
 */
package com.melrinia.ui;

import com.melrinia.harver.core.ObjectCache;
import com.melrinia.service.ObjectContent;

import com.melrinia.util.transaction.Command;

import com.melrinia.service.Response;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.Codec;
import com.melrinia.util.Utils;
import com.melrinia.util.XmlElement;

import com.melrinia.security.KeyStoreManager;
import com.melrinia.security.SecurityGuard;
import com.melrinia.security.gost.CryptoFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * The transport field is replaced on every attempt, so onStatus and the error handler always act
 * on the request currently being sent.
 */
public class ClientModule extends QueuedTaskThread {
	protected String host;
    protected String currentHost;
    protected int port;
    protected String handlerId;
    /**
     * Maps a service id to its path under the handler; filled by loadMappings, configure and
     * registerUrlMapping, read by resolveServicePath and containsName.
     */
    protected Properties serviceNames = new Properties();
    /**
     * Maps a service id to the label shown in engine-state messages; an empty label makes
     * sendRequest use the resource string keyed by the query name.
     */
    protected Properties serviceDescs = new Properties();
    /**
     * Service ids that are never answered from the cache; loadMappings and registerXmlMapping add
     * ids marked cache="off". The check applies only to the lookup before sending.
     */
    protected final Set noCacheServices = new HashSet<String>(Arrays.asList(
            new String[]{"SIGN_DOC", "SAVE_DOC", "DEL_DOC", "CREATE_DOCUMENT", "GET_DOC_RCPT", "GET_DOC_HIST",
                    "DOC_LIST", "FDOC_LIST", "GET_RATES", "GET_BANK_RATES", "CHECK_DOC_SIGN", "CREATE_VIP",
                    "GET_MULTI_OVERTURNS", "CREATE_CARDS_VIP", "CHANGE_DOC_STATE", "GET_TOPIC", "SAVE_ATTACH",
                    "GET_ATTACH", "GET_TIME", "DEL_ATTACH", "SAVE_TOPIC", "STATE_MONITOR", "CREATE_OBR",
                    "CREATE_CA_VIP", "GET_PROPERTIES", "REG_KEY", "TEST_KEY", "GET_CURRENT_BALANCE",
                    "CREATE_MMBANK_CARDS_VIP", "GET_THESAURUS", "GET_CURRENCY_LIST", "SEND_EXT_OTP_SMS",
                    "SAVE_DOC_RCPT" }
    ));
    private String handlerName;
    private ResourceManager resources = ResourceManager.getInstance();
	protected boolean useAuth = true;
    protected HttpProxyClient transport;
    /**
     * Formats elapsed seconds for the done message; the constructor sets it up.
     */
    private DecimalFormat timeFormat = new DecimalFormat();
    /**
     * Encoded local address sent as the IP header; it stays empty if the lookup fails.
     */
    protected String localIp = "";
    /**
     * resultIndex of the latest request that had one (not -1); a request with -1 leaves the
     * previous value in place.
     */
    private int activeResultIndex;
    /**
     * Optional hooks installed once through the static setters; while null, the headers they would
     * supply are not added.
     */
    private static ParamsApplier paramsApplier;
    private static PropertiesCallback propertiesCallback;
    /**
     * Value from the last PASS2 response header. It is echoed as a PASS2 request header on
     * protected calls until reset clears it.
     */
    protected static String pass2;

    /**
     * Fixes the time format so it ignores the default locale: 1234 ms prints as 1.234, 2000 ms as
     * 2.0, with no grouping and at most three decimals.
     */
    public ClientModule() {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		timeFormat.setDecimalFormatSymbols(symbols);
		timeFormat.setGroupingUsed(false);
		timeFormat.setMinimumFractionDigits(1);
		timeFormat.setMaximumFractionDigits(3);
		timeFormat.setMinimumIntegerDigits(1);
	    try {
		    // Any failure resolving the local host leaves localIp empty instead of failing
		    // construction.
		    localIp = Codec.encode(InetAddress.getLocalHost().getAddress());
	    } catch(Exception e) {}
	}

    @Override
    public String getIdentifier() {
        // Before loadMappings runs this is the bare class name; afterwards it is class name,
        // colon, handler id, so two handlers of the same class stay distinct.
        return handlerName != null ? handlerName : getClass().getName();
    }

	public void setUseAuth(boolean value) {
		useAuth = value;
	}

	@Override
	public void loadMappings(XmlElement tag, Hashtable mappings) throws Exception {
		// Tags other than Handler are ignored. A Handler tag must name exactly this class, or
		// configuration stops.
		if(!tag.getName().equals("Handler")) {
			return;
		}
        if (!tag.getAttribute("name", "").equals(getClass().getName())) {
			throw new Exception("Invalid handler class: " + tag.getAttribute("name", ""));
		}

		RecordSet transports = ThesaurusManager.getInstance().find("transport");
		handlerId = tag.getAttribute("id");
		// An id of "1" is treated as the alias "ibank".
		if ("1".equals(handlerId)) {
			handlerId = "ibank";
		}

		// With no id, the rows are scanned for group client and default true. The loop does not
		// stop at a match, so the last matching row wins; with none, handlerId stays null.
		if (handlerId == null) {
			// Определим транспорт с признаком group="client" и default="true".
			for (Enumeration en = transports.getRows("root;group;default"); en.hasMoreElements(); ) {
				KeyValueContent row = (KeyValueContent) en.nextElement();
				String group = (String) row.getFieldValue("group");
				String isDefault = (String) row.getFieldValue("default");
				if ("client".equals(group) && "true".equals(isDefault)) {
					handlerId = (String) row.getFieldValue("root");
				}
			}
		}

		// The chosen record must supply a host and a numeric port; a missing host or an unparsable
		// port stops configuration with an exception.
		ParameterMap transport = transports.getRecord(handlerId);
        currentHost = host = (String) transport.getValue("host");
		if(host == null) {
			throw new Exception("Couldn't find [host] property");
		}
		String portText = (String) transport.getValue("port");
		try {
			port = Integer.parseInt(portText);
		} catch(Exception e1) {
			throw new Exception("Couldn't parse [port] property");
		}
        // Registering under the handler id is what lets the later SecurityGuard.getInstance and
        // getKeyStore calls in this class find this handler's state.
        SecurityGuard.registerInstance(handlerId);
        handlerName = getClass().getName() + ":" + handlerId;
		// The attribute defaults to true; any other value, case-insensitive, turns auth headers
		// off.
		useAuth = "true".equalsIgnoreCase(tag.getAttribute("useAuth", "true"));
		// Each Service child stores id to path and id to description; a repeated id overwrites the
		// earlier entry.
		for (Enumeration en = tag.getChildren("Service"); en.hasMoreElements(); ) {
			XmlElement child = (XmlElement) en.nextElement();
			String id = child.getAttribute("id");
			serviceNames.put(id, child.getAttribute("name"));
			serviceDescs.put(id, child.getAttribute("desc", ""));
			if ("off".equals(child.getAttribute("cache"))) {
				noCacheServices.add(id);
			}
		}

		// The key value holds bytes in Properties text form. RSAModulus and RSAPublicExponent
		// become the public key, and the resulting context is registered by host and port, where
		// the connection fallback in sendRequest looks it up again.
		byte [] deflated = (byte[]) transport.getValue("key");
		ByteArrayInputStream in = new ByteArrayInputStream(deflated);
		Properties props = new Properties();
		props.load(in);
		in.close();
		RsaKeySpec keySpec = new RsaKeySpec(
            Codec.decodeBigInteger(props.getProperty("RSAModulus")),
            Codec.decodeBigInteger(props.getProperty("RSAPublicExponent"))
		);

        CryptoContext ctx = CryptoContext.create(keySpec);

        CryptoContext.register(host, port, ctx);

		// Leaves the inherited suspended flag set at the end of configuration.
		suspended = true;
	}

	@Override
	public void reset() throws Exception {
		// Once pass2 is dropped, no PASS2 header is sent until a later response supplies a new
		// value.
		pass2 = null;
	}

	/**
	 * A URL parameter that differs from the handler id is used as the path verbatim. Otherwise the
	 * registered path gets the handler id as prefix, with one leading slash removed: for handler
	 * ibank, both /docs/list and docs/list give /ibank/docs/list. An unregistered id throws.
	 */
	protected String resolveServicePath(String serviceId, Properties parameters) throws Exception {
		if (parameters != null) {
			String value = parameters.getProperty("URL");
			if (value != null && !value.equals(handlerId)) {
				return value;
			}
		}
		String result = serviceNames.getProperty(serviceId);
		if(result == null) {
			throw new Exception("Service with id=" + serviceId + " not found");
		}
		return "/" + handlerId + "/" + (result.startsWith("/") ? result.substring(1) : result);
	}

	@Override
	public Enumeration listNames() {
		return serviceNames.keys();
	}

	@Override
	public boolean containsName(String serviceId, Properties parameters) {
		// A URL equal to the handler id means a normal lookup. Any other URL is claimed only if it
		// starts with /<handlerId>/, e.g. /ibank/x for handler ibank. Without a URL, the service
		// id must be registered.
		if (parameters != null) {
			String value = parameters.getProperty("URL");
			if (value != null) {
				return value.equals(handlerId) ? serviceNames.containsKey(serviceId) : value.startsWith("/" + handlerId + "/");
			}
		}
		return serviceNames.containsKey(serviceId);
	}

	@Override
	public synchronized void initialize() {
		stop();
	}

	@Override
	public synchronized void shutdown() {
		start();
	}

    /**
     * Builds a new transport for one attempt and sets its request line and headers. secret is the
     * per-task map from sendRequest; this method both reads and fills it, so values added on one
     * attempt are still there on a retry.
     */
    protected void prepareTransport(String serviceId, Properties headers, Properties secret) throws Exception {
		Properties proxySettings = AppContext2.getInstance().getProxyConfig();
		if (proxySettings == null) {
            // Without proxy settings the connection goes straight to host and port. With them, the
            // proxy port must parse as an integer, and a missing pass gives null credentials.
            transport = new HttpProxyClient(host, port);
        } else {
            transport = new HttpProxyClient(
            	host, port,
                    proxySettings.getProperty("host"),
            		Integer.parseInt(proxySettings.getProperty("port")),
            		proxySettings.getProperty("user"),
                    proxySettings.getProperty("pass") != null ? proxySettings.getProperty("pass").toCharArray() : null
            );
        }

		// Resolving the path first means an unknown service id throws before any header is set.
		String url = resolveServicePath(serviceId, headers);
        transport.addRawHeaderLine(url);
        transport.removeHeader("Cp1251");
        boolean sessionChanged = false;
        // Auth headers are added only for paths containing /protected/ and only while useAuth is
        // on.
        if (useAuth && url.contains("/protected/")) {
        	SecurityGuard guard = SecurityGuard.getInstance(handlerId);
            KeyStoreManager keyStoreManager = SecurityGuard.getKeyStore(handlerId);
            byte[] sign = guard.getMasterKey();
        	// A new session starts only when no master key exists and secret already holds values.
        	// Trace: on the first attempt secret is empty, so PASS goes out as one zero byte and
        	// LOGIN and PASS are stored in secret. If the server then reports a session error,
        	// sendRequest clears the master key and retries with the same secret. Secret is now
        	// non-empty, so this branch signs and generates a key.
        	sessionChanged = sign == null && secret.size() != 0;
            if (sessionChanged) {
                URL uri = keyStoreManager.getKeyStoreUrl();
            	// Both signing helpers run before the master key is generated. The new key is then
            	// signed with signWithParams when the key store supports it for this URL, and with
            	// plain sign otherwise.
            	GuiHelper.signDocumentFromUrl(null, keyStoreManager, uri);
            	GuiHelper.signDocument(null, keyStoreManager);
                guard.generateMasterKey();
                sign = guard.getMasterKey();
                secret.setProperty("SIG", Codec.encode(
                    keyStoreManager.isTrustSignSupported2(uri) ? keyStoreManager.signWithParams(sign, null, false) : keyStoreManager.sign(sign)));
                // DSID is a digest of the application session id. TOKID is sent only when a
                // hardware device serial is available.
                secret.setProperty("DSID", keyStoreManager.computeDigest(AppContext2.getInstance().getSessionId()));
                if (keyStoreManager.getHwDeviceSerial() != null) {
                    secret.setProperty("TOKID", Codec.encode(keyStoreManager.getHwDeviceSerial()));
                }

                // Host name, user name and, when present, MAC addresses are sent with the new
                // session.
                HostInfo hostInfo = new HostInfo();
                secret.setProperty("COMPNAME", hostInfo.getHostName2());
                secret.setProperty("USERNAME", hostInfo.getUserName());
		        if (hostInfo.hasMacAddress()) {
			        secret.setProperty("MACS", hostInfo.getMacAddress());
		        }

                // Fixed version labels, sent only when a session is being started.
                secret.setProperty("__V", "1.3 (racoon)");
                secret.setProperty("__V2", "1.4 (indy)");
                secret.setProperty("__V3", "1.5 (central)");
                secret.setProperty("__V4", "1.6 (ignition)");
                secret.setProperty("__V5", "1.7 (ripple)");
            }
        	// LOGIN and PASS are sent on every protected call, new session or not. PASS2 is sent
        	// only while a value is held.
        	secret.setProperty("LOGIN", keyStoreManager.getKeyId());
			secret.setProperty("PASS", Codec.encode(sign == null ? new byte[] {0} : sign));
			if(pass2 != null) {
				secret.setProperty("PASS2", pass2);
			}
            // The callback fills its own Properties, which is then merged into secret, so its keys
            // replace any with the same name set above.
            if(propertiesCallback != null) {
                Properties props = new Properties();
                propertiesCallback.fillProperties(sessionChanged, serviceId, props);
                secret.putAll(props);
            }
        }

		// Headers are set in this order: fixed ones, then request parameters, then secret, then
		// legacy parameters. Where keys repeat, the later setHeader call is the last one made.
		transport.setHeader("ENCODING", "Cp1251");
        transport.setHeader("LOC", AppContext2.getInstance().getLocaleCode());
	    transport.setHeader("IP", localIp);
	    transport.setHeader("JAVA_VERSION", System.getProperty("java.version"));
		transport.setHeader("SEQID", Utils.generateSequenceId());
        putAllProperties(headers, transport);
        putAllProperties(secret, transport);
        applyLegacyParams(serviceId, sessionChanged, transport);
    }

    /**
     * Copies every key of prop as a header; a null prop adds nothing. Values are read with
     * getProperty, which gives null for values that are not Strings.
     */
    protected void putAllProperties(Properties prop, HttpProxyClient transport) {
        if(prop != null) {
            for(Enumeration e = prop.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                transport.setHeader(key, prop.getProperty(key));
            }
        }
    }

    /**
     * Runs only when a ParamsApplier is installed. It receives the service id as UID and LREQ as
     * "1" for a new session or "0" otherwise. Whatever it puts into legacyParams becomes headers.
     */
    protected void applyLegacyParams(String serviceId, boolean sessionChanged, HttpProxyClient transport) {
        if(paramsApplier != null) {
            Map workContext = new HashMap();
            workContext.put("UID", serviceId);
            workContext.put("LREQ", sessionChanged ? "1" : "0");
            Properties legacyParams = new Properties();
            paramsApplier.applyParams(workContext, legacyParams, handlerId);
            putAllProperties(legacyParams, transport);
        }
    }

	@Override
	protected synchronized Response executeTask(ServiceRequest request) throws Exception {
		// Each task gets a fresh secret map; every recursive retry inside sendRequest reuses that
		// same map.
		return sendRequest(request, new Properties());
	}

	/**
	 * Makes one attempt and calls itself to resend after a session error, codes 9, 10 or 11, or
	 * proxy authentication. Failures inside the main try block, including those of nested calls,
	 * come back as an error Response rather than an exception.
	 */
	private Response sendRequest(ServiceRequest request, Properties errorHdrs) throws Exception {
		// CLIENT_INFO and SYNCHRONIZER also carry crypto type, environment and OS details as
		// parameters, which prepareTransport turns into headers.
		if("CLIENT_INFO".equals(request.queryName) || "SYNCHRONIZER".equals(request.queryName)) {
			if(request.parameters == null) {
				request.parameters = new Properties();
			}
            request.parameters.put("CRYPTO_TYPE", CryptoFactory.getInstance().getType());
            request.parameters.put("JAVA_VENDOR", SecurityGuard.getKeyStore(handlerId).getEnvironmentInfo());
            request.parameters.put("OS_NAME", System.getProperty("os.name"));
            request.parameters.put("OS_VERSION", System.getProperty("os.version"));
		}

		// The label is the registered description, or the raw query name when none is registered.
		// An empty registered description switches to the resource string keyed by the query name.
		String service = serviceDescs.getProperty(request.queryName, request.queryName);
		if(service.isEmpty()) {
			service = resources.getString(request.queryName);
		}
		OutputStream os = null;

		try {
			// Recorded before any network work, so onStatus can abort this request from the start.
			if (request.resultIndex != -1) {
				activeResultIndex = request.resultIndex;
			}
			long start;
			ObjectCache store = ObjectCache.getInstance();
            // A cache hit returns the stored Response with no connection, no engine-state message
            // and no post actions.
            if(enabled && !noCacheServices.contains(request.queryName) && store.getCached(request) != null) {
                return store.getCached(request);
            }

			// Timing starts before transport setup, so the reported time includes signing and
			// connecting.
			start = System.currentTimeMillis();
			changeSupport.firePropertyChange("engine-state", "",
				service + ": " + resources.getString("connect_to_server"));

			prepareTransport(request.queryName, request.parameters, errorHdrs);

			// If the first connect fails, each address of the target is tried in turn: the proxy
			// if one is configured, else currentHost. Each IP gets the crypto context registered
			// for the name, because contexts are looked up by address and port. The first IP that
			// connects is kept, written into the proxy settings or into host. currentHost keeps
			// the configured name, so a later failure resolves the name again.
			try {
				transport.openConnection();
			} catch (IOException e) {
				String currentHost = this.currentHost;
				int currentPort = this.port;
				Properties proxySettings = AppContext2.getInstance().getProxyConfig();
				boolean isProxy = proxySettings != null;
				if (isProxy) {
					currentHost = proxySettings.getProperty("host");
					currentPort = Integer.parseInt(proxySettings.getProperty("port"));
				}
				InetAddress[] addresses = InetAddress.getAllByName(currentHost);
				String address = currentHost;
				for (int i = 0; i < addresses.length; i++) {
					try {
						address = addresses[i].getHostAddress();
						System.out.println("Connecting to " + (i + 1) + " of " + addresses.length + " (" + address + ")...");
						// По IP адресу может оказаться другой контекст, нужно явно это установить
						CryptoContext.register(address, currentPort, CryptoContext.find(currentHost, currentPort));
						transport.setHost(address);
						transport.openConnection();
						if (transport.isConnected()) {
							break;
						}
					} catch (IOException ee) {
						System.out.println("ERROR: " + ee.getMessage());
						continue;
					}
				}
				// If no address connects, the first IOException is rethrown, not the per-address
				// errors.
				if (!transport.isConnected()) {
					// Поднимем первоначальное исключение, по списку адресов соединиться не удалось
					throw e;
				}
				if (isProxy) {
					proxySettings.put("host", address);
				} else {
					host = address;
				}
			}

            changeSupport.firePropertyChange("engine-state", "", service + ": " + resources.getString("send_request"));

			// A body is written only when the request has a context. Format gzip wraps the stream,
			// and closing the wrapper writes the gzip trailer before the response is read.
			if(transport.isConnected()) {
				Object objectToSend = request.context;
				if(objectToSend != null) {
					os = transport.getOutputStream();
					if ("gzip".equals(request.parameters.getProperty("Format"))) {
						os = new GZIPOutputStream(os);
					}
					writeContent(objectToSend, os);
					os.close();
				} 

            	changeSupport.firePropertyChange("engine-state", "", service + ": " + resources.getString("get_response"));
            	Response nv;
				int code = transport.getResponseCode();
				String message = null;
				// Code 0 builds the Response. Codes 2 and 5 and any unlisted code throw. Codes 3,
				// 9, 10 and 11 gather data and resend.
				switch(code) {
				case 0:
					// обработка успешного ответа
					String contentType = transport.getContentType();
					String contentEncoding = transport.getHeaderField("Format");
					String warn = transport.getHeaderField("WARN");
					String warnId = transport.getHeaderField("WARNID");
					String version = transport.getHeaderField("VERSION");
					// A PASS2 header replaces the shared static value used by later protected
					// requests of every instance.
					String pass2 = transport.getHeaderField("PASS2");

					if(pass2 != null) {
						this.pass2 = pass2;
					}

					// All response headers are collected but passed on only if UPDATELENGTH is
					// among them; otherwise the Response gets null.
					CodedMessage responseHeaders = transport.getResponseHeaders();
					Enumeration e = responseHeaders.keys();
					Properties updateHdrs = null;
					while(e.hasMoreElements()) {
						if(updateHdrs == null) {
							updateHdrs = new Properties();
						}
						String key = (String) e.nextElement();
						updateHdrs.put(key, responseHeaders.get(key));
					}
					// A missing Format header is passed to the parser as an empty string.
					if (contentEncoding == null) {
						contentEncoding = "";
					}

					Object parsedObject = ContentParser.parseContent(contentType, transport, contentEncoding);
					if (updateHdrs != null && !updateHdrs.containsKey("UPDATELENGTH")) {
						updateHdrs = null;
					}
					nv = new Response(request.queryName, parsedObject, contentType != null ? contentType : "", warn, version, updateHdrs);
					if (warnId != null && warnId.length() > 0) {
						// Если в ответе есть код ошибки/предупреждения, то добавить его в результат.
						nv.warnMsgId = warnId;
					}
					if (enabled) {
						applyPostActions(request, nv, store);
					}
					// Elapsed milliseconds become seconds by moving the decimal point three
					// places: 1234 ms gives 1.234, shown as 1.234 by timeFormat.
					BigDecimal time = new BigDecimal(Long.toString(System.currentTimeMillis()-start)).movePointLeft(3);
					changeSupport.firePropertyChange("engine-state", "",
						service + ": " + resources.getString("done") + " (" + timeFormat.format(time) + " " + resources.getString("seconds") + ".)");
					break;
				case 2:
					// обработка ошибки в запросе
					message = transport.getResponseMessage();
					throw new IbtpException(message, 1);
				// Only one retry is made. A request already marked with retry-count fails with the
				// server message. Otherwise the master key is cleared and the request resent with
				// the same secret, which starts a new session in prepareTransport.
				case 3:
					// обработка ошибки сессии
					if (request.parameters != null && request.parameters.getProperty("retry-count") != null) {
						throw new Exception(transport.getResponseMessage());
					}
					SecurityGuard.getInstance(handlerId).clearMasterKey();
					if (request.parameters == null) {
						request.parameters = new Properties();
					}
					request.parameters.put("retry-count", "1");
					return sendRequest(request, errorHdrs);
				case 9:
					// Collects OTP data through the extended authentication dialog, then resends.
					// These resends do not set retry-count, so each repeat of this code opens the
					// dialog again.
					handleExtAuth(request, transport);
					return sendRequest(request, errorHdrs);
				case 10:
					// Shows the assigned-device dialog with TT and, when present, OTPT. The
					// returned serialId goes out as OTPS on the resend; a null result throws the
					// connection error.
					String tt = transport.getHeaderField("TT");
                    String otpType = transport.getHeaderField("OTPT");
                    Properties result = otpType != null ?
                            (Properties) ScriptModules.callModuleFunction("ext_authentication", "showAssignedDialod", new Object[] {tt, otpType}) :
                            (Properties) ScriptModules.callModuleFunction("ext_authentication", "showAssignedDialod", new Object[] {tt});
                    if (result != null) {
						request.parameters.put("OTPS", result.getProperty("serialId"));
						return sendRequest(request, errorHdrs);
					} else {
						throw new Exception(resources.getString("server_connection_error"));
					}
				case 11:
					// Signs the device logon challenge into the request parameters, then resends.
					handleDeviceLogon(request, transport);
					return sendRequest(request, errorHdrs);
				default:
					message = transport.getResponseMessage();
					// Example: for code 5 the message "SERVER: bad type" becomes
					// "INVALID_CLIENT_TYPE bad type". Other codes throw the message unchanged.
					if (code == 5) {
						// неверный тип клиента
						if (message.startsWith("SERVER: ")) {
							message = message.substring(8);
						}
						message = "INVALID_CLIENT_TYPE " + message;
					}
					throw new Exception(message);
				}
				return nv;
			} else {
				// When no connection exists, a proxy authentication response (407) prompts for
				// proxy credentials once and resends. Any other case, or a second 407 after
				// retry-count is set, ends with the proxy connection error.
				CodedMessage messageObj = transport.getResponseHeaders();
				if (messageObj != null && messageObj.getCode() == HttpURLConnection.HTTP_PROXY_AUTH) {
					if (request.parameters == null || request.parameters.getProperty("retry-count") == null) {
						handleProxyAuth();
						if (request.parameters == null) {
							request.parameters = new Properties();
						}
						request.parameters.put("retry-count", "1");
						return sendRequest(request, errorHdrs);
					}
				}
				throw new Exception(resources.getString("proxy_connection_error"));
			}
		} catch(Throwable e) {
			// An aborted transfer is reported as the cancel message with code 0, and IOExceptions
			// get the connection error prefix. In every case the error becomes the data of a
			// Response of type error.
			if (transport.isAborted()) {
				e = new IbtpException(resources.getString("cancel"), 0);
				changeSupport.firePropertyChange("engine-state", "", service + ": " + ((IbtpException) e).getMessageText());
			} else {
				e.printStackTrace();
				if (e instanceof IOException) {
					e = new IOException(resources.getString("server_connection_error") + ": " + e.getMessage());
				}
				changeSupport.firePropertyChange("engine-state", "", service + ": " + resources.getString("error"));
			}
			return new Response(request.queryName, e, "error");
		}
	}

	@Override
	public void onStatus(int resultIndex) {
		// Only the request whose resultIndex matches the active one is aborted; -1 never matches.
		if (resultIndex != -1 && activeResultIndex == resultIndex) {
			transport.abort();
		}
	}

	/**
	 * Encodes by runtime type in the order below. Text forms use Cp1251. A Vector writes each
	 * element into the same stream. A File is opened and streamed through the InputStream branch,
	 * which closes it after copying. Any other type writes nothing.
	 */
	private void writeContent(Object objectToSend, OutputStream os) throws Exception {
		if(objectToSend instanceof DocumentContent) {
			((DocumentContent) objectToSend).writeTo(os);
			os.flush();
		} else if(objectToSend instanceof KeyValueContent) {
			((KeyValueContent) objectToSend).writeTo(os);
			os.flush();
		} else if(objectToSend instanceof String) {
			os.write(((String) objectToSend).getBytes("Cp1251"));
			os.flush();
		} else if(objectToSend instanceof XmlElement) {
			OutputStreamWriter osw = new OutputStreamWriter(os, "Cp1251");
			((XmlElement) objectToSend).writeTo(osw);
			osw.flush();
		} else if(objectToSend instanceof Vector) {
			for(Enumeration en = ((Vector) objectToSend).elements(); en.hasMoreElements(); ) {
				writeContent(en.nextElement(), os);
			}
			os.flush();
		} else if(objectToSend instanceof File) {
			writeContent(new FileInputStream((File)objectToSend), os);
		} else if(objectToSend instanceof byte[]) {
			os.write((byte[]) objectToSend);
			os.flush();
		} else if(objectToSend instanceof InputStream) {
			// Copies in 8196-byte chunks until read returns -1, flushing after each chunk.
			byte[] buf = new byte[8196];
			int readed;
			BufferedInputStream is = new BufferedInputStream((InputStream) objectToSend);
			while((readed = is.read(buf)) >= 0) {
				os.write(buf, 0, readed);
				os.flush();
			}
			is.close();
		} else if(objectToSend instanceof Command) {
			new ReportWriter(os, "Cp1251").write((Command) objectToSend);
		}
	}

	/**
	 * A subclass can override this to collect proxy credentials differently.
	 */
	protected void handleProxyAuth() throws Exception {
		AppContext2.getInstance().promptProxyCredentials();
	}

	/**
	 * Runs after a successful reply, only when caching is enabled. Requests that change data patch
	 * the cached LOAD_DOC or LOAD_PROFILE entry, so later reads match the server without a round
	 * trip. Any other request has its own response cached. A key is a LOAD_DOC ServiceRequest with
	 * Content-Type and IDL headers, so both must hold what a real LOAD_DOC request sends. Each
	 * update evicts the old entry before caching the new one.
	 */
	private void applyPostActions(ServiceRequest request, Response nv, ObjectCache store) {
		// The fetched document is stored as if it were the LOAD_DOC answer for the same IDL.
		if (request.queryName.equals("LOAD_CH_DOC") && request.parameters.get("IDL") != null) {
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("Content-Type"));
			headers.put("IDL", request.parameters.get("IDL"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			Response loadDocResponse = new Response("LOAD_DOC", nv.data, "document");
			store.evict(loadDocRequest);
			store.cacheIfKind(loadDocRequest, loadDocResponse);
		} else if (request.queryName.equals("STORE_PROFILE") && request.parameters.get("PID") != null) {
			Properties headers = new Properties();
			headers.put("PID", request.parameters.get("PID"));
			ServiceRequest loadProfileRequest = new ServiceRequest(request.service, "LOAD_PROFILE", headers, null);
			// The profile entry is replaced only if already cached, and the new data is the body
			// that was sent, not the reply.
			if (store.getCached(loadProfileRequest) != null) {
				Response loadProfileResponse = new Response("LOAD_PROFILE", request.context, "xml");
				store.evict(loadProfileRequest);
				store.cacheIfKind(loadProfileRequest, loadProfileResponse, true);
			}
		} else if (request.queryName.equals("SAVE_ATTACH")) {
			// The reply data is the new attachment id. It is added, with NAME and SIZE from the
			// parameters, to the ATTS list of the cached document, which is created if absent. An
			// uncached document is left alone.
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("DOC_TYPE"));
			headers.put("IDL", request.parameters.get("DOC_ID"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			Response loadDocResponse = store.getCached(loadDocRequest);
			if (loadDocResponse != null) {
				KeyValueContent doc = (KeyValueContent) loadDocResponse.data;
				KeyValueContent attach = new KeyValueContent("doc/attach");
				attach.setField("ID", (String) nv.data);
				attach.setField("NAME", (String) request.parameters.get("NAME"));
				attach.setField("SIZE", (String) request.parameters.get("SIZE"));
				Vector attachs = (Vector) doc.getFieldValue("ATTS");
				if (attachs == null) {
					attachs = new Vector();
				}
				attachs.addElement(attach);
				doc.set("ATTS", attachs, "doc/attach");
				loadDocResponse = new Response("LOAD_DOC", doc, "document");
				store.evict(loadDocRequest);
				store.cacheIfKind(loadDocRequest, loadDocResponse);
			}
		} else if (request.queryName.equals("STORE_DOC_COMMENT")) {
			// Stores parameter C into field C of the cached document; DEL_DOC_COMMENT below sets
			// it to an empty string. Both stop if the document is not cached.
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("Content-Type"));
			headers.put("IDL", request.parameters.get("ID"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			if (store.getCached(loadDocRequest) == null) {
				return;
			}
			KeyValueContent doc = (KeyValueContent) store.getCached(loadDocRequest).data;
		    doc.setField("C", (String) request.parameters.get("C"));
			Response loadDocResponse = new Response("LOAD_DOC", doc, "document");
			store.evict(loadDocRequest);
			store.cacheIfKind(loadDocRequest, loadDocResponse);
		} else if (request.queryName.equals("DEL_DOC_COMMENT")) {
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("Content-Type"));
			headers.put("IDL", request.parameters.get("ID"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			if (store.getCached(loadDocRequest) == null) {
				return;
			}
			KeyValueContent doc = (KeyValueContent) store.getCached(loadDocRequest).data;
		    doc.setField("C", "");
			Response loadDocResponse = new Response("LOAD_DOC", doc, "document");
			store.evict(loadDocRequest);
			store.cacheIfKind(loadDocRequest, loadDocResponse);
		} else if (request.queryName.equals("STORE_CLIENT_COMMENT")) {
			// Stores parameter C into field CC; DEL_CLIENT_COMMENT below empties CC.
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("Content-Type"));
			headers.put("IDL", request.parameters.get("ID"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			Response loadDocResponse = store.getCached(loadDocRequest);
			if (loadDocResponse != null) {
				KeyValueContent doc = (KeyValueContent) loadDocResponse.data;
			    doc.setField("CC", (String) request.parameters.get("C"));
				loadDocResponse = new Response("LOAD_DOC", doc, "document");
				store.evict(loadDocRequest);
				store.cacheIfKind(loadDocRequest, loadDocResponse);
			}
		} else if (request.queryName.equals("DEL_CLIENT_COMMENT")) {
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("Content-Type"));
			headers.put("IDL", request.parameters.get("ID"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			Response loadDocResponse = store.getCached(loadDocRequest);
			if (loadDocResponse != null) {
				KeyValueContent doc = (KeyValueContent) loadDocResponse.data;
			    doc.setField("CC", "");
				loadDocResponse = new Response("LOAD_DOC", doc, "document");
				store.evict(loadDocRequest);
				store.cacheIfKind(loadDocRequest, loadDocResponse);
			}
		} else if (request.queryName.equals("DEL_ATTACH")) {
			// Removes the first attachment whose ID equals the ID parameter, then writes the list
			// back.
			Properties headers = new Properties();
			headers.put("Content-Type", request.parameters.get("DOC_TYPE"));
			headers.put("IDL", request.parameters.get("DOC_ID"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", headers, null);
			KeyValueContent doc = (KeyValueContent) store.getCached(loadDocRequest).data;
			Vector attachs = (Vector) doc.getFieldValue("ATTS");
			if (attachs == null) {
				attachs = new Vector();
			}
			for (int i = 0; i < attachs.size(); i++) {
				KeyValueContent kv = (KeyValueContent) attachs.elementAt(i);
				if (kv.getString("ID").equals(request.parameters.get("ID"))) {
					attachs.removeElementAt(i);
					break;
				}
			}
			doc.set("ATTS", attachs, "doc/attach");
			Response loadDocResponse = new Response("LOAD_DOC", doc, "document");
			store.evict(loadDocRequest);
			store.cacheIfKind(loadDocRequest, loadDocResponse);
		} else if (request.queryName.equals("SAVE_DOC")) {
			// Each part pairs the old and new document. The reply interleaves a header per part
			// and a document only after code "0". Trace with two parts where only the first
			// succeeds: the reply is [h0, d0, h1], k reads h0, d0 and then h1.
			if (request.context instanceof Vector) {
				Vector parts = (Vector) request.context;
				Vector response = (Vector) nv.data;
				for (int i = 0, k = 0; i < parts.size(); i++) {
					Vector part = (Vector) parts.elementAt(i);
					KeyValueContent oldDoc = (KeyValueContent) part.elementAt(0);
					KeyValueContent newDoc = (KeyValueContent) part.elementAt(1);
					KeyValueContent respHeader = (KeyValueContent) response.elementAt(k++);
					if (respHeader.getFieldValue("code").equals("0")) {
						KeyValueContent doc = (KeyValueContent) response.elementAt(k++);
						mergeDocument(request.service, oldDoc, newDoc, doc, store);
					}
				}
			}
		} else if (request.queryName.equals("SIGN_DOC") && nv.data instanceof ObjectContent) {
			// The reply carries the new state, signatures, H and V, copied into the cached
			// document.
			applySign(request.parameters, request.service, (ObjectContent) nv.data, store);
		} else if (request.queryName.equals("CHANGE_DOC_STATE") && nv.data instanceof ObjectContent) {
			// Copies ST, SIGNS as SGS, H and V from the reply. M is set only when non-empty, so an
			// empty M keeps the cached value.
			Properties cdsHeaders = new Properties();
			cdsHeaders.put("Content-Type", request.parameters.get("Content-Type"));
			cdsHeaders.put("IDL", request.parameters.get("IDD"));
			ServiceRequest loadDocRequest = new ServiceRequest(request.service, "LOAD_DOC", cdsHeaders, null);
			if (store.getCached(loadDocRequest) == null) {
				return;
			}
			KeyValueContent doc = (KeyValueContent) store.getCached(loadDocRequest).data;
			ObjectContent result = (ObjectContent) nv.data;
			doc.setField("CT", (String) request.parameters.get("Content-Type"));
			doc.setField("ID", doc.getString("ID"));
			doc.setField("ST", (String) result.getFieldValue("ST"));
			doc.setField("SGS", (String) result.getFieldValue("SIGNS"));
			doc.setField("H", (String) result.getFieldValue("H"));
			doc.setField("V", (String) result.getFieldValue("V"));
			String changeMethod = (String) result.getFieldValue("M");
            if (!(changeMethod == null || changeMethod.length() == 0)) {
                doc.setField("M", changeMethod);
            }
			Response loadDocResponse = new Response("LOAD_DOC", doc, "document");
			store.evict(loadDocRequest);
			store.cacheIfKind(loadDocRequest, loadDocResponse);
		} else if (request.queryName.equals("TRANSACTION")) {
			// Commands and replies are paired by position and applied only when their _COMMAND_ID_
			// values match. SIGN_DOC uses the first reply element for both lookup and values;
			// SAVE_DOC uses the command properties as the old header.
			if (nv.data instanceof Vector) {
				Vector coReceived = (Vector) request.context;
				Vector coReceivedResp = (Vector) nv.data;
				for (int i = 0; i < coReceived.size(); i++) {
					Command co = (Command) coReceived.elementAt(i);
					Command coResp = (Command) coReceivedResp.elementAt(i);
					if (co.getProperty("_COMMAND_ID_").equals(coResp.getProperty("_COMMAND_ID_"))) {
						if ("SIGN_DOC".equals(co.getName())) {
							applySign(firstParam(coResp), request.service, (ObjectContent) firstParam(coResp), store);
						} else if ("SAVE_DOC".equals(co.getName())) {
							mergeDocument(request.service, co.getProperties(), (KeyValueContent) firstParam(co), firstParam(coResp), store);
						}
					}
				}
			}
		} else {
			// Every other request is cached under itself.
			store.cacheIfKind(request, nv, true);
		}
	}

	/**
	 * First element of the command contents.
	 */
	private Object firstParam(Command co) {
		return co.getContents().elementAt(0);
	}

	/**
	 * A document with an old ID has its cached copy rebuilt. With no old ID, only the entry keyed
	 * by the new ID is evicted, so the next read goes to the server.
	 */
	private void mergeDocument(ResponseSink service, Object oldHeader, KeyValueContent newDoc, Object newHeader, ObjectCache store) {
		if (getField(oldHeader, "ID") != null) {
			Properties headers = new Properties();
			headers.put("IDL", getField(oldHeader, "ID"));
			headers.put("Content-Type", getField(oldHeader, "CT"));
			ServiceRequest loadDocRequest = new ServiceRequest(service, "LOAD_DOC", headers, null);
			Response loadDocResponse = store.getCached(loadDocRequest);
			if (loadDocResponse != null) {
				KeyValueContent oldDoc = (KeyValueContent) loadDocResponse.data;
				KeyValueContent doc = newDoc.copy();
				// Starts from the new document and copies over every old field whose name does not
				// begin with a digit. Example: old field NAME overwrites the new one, while a
				// field named 1A keeps the new document's value.
				for (int i = 0; i < oldDoc.getNumKeys(); i++) {
					String fieldName = oldDoc.getKey(i);
					if (fieldName == null || fieldName.length() == 0) {
						continue;
					}
					char ch = fieldName.charAt(0);
					if (ch < '0' || ch > '9') {
						doc.put(fieldName, oldDoc.getFieldValue(fieldName));
					}
				}
				doc.setField("CT", (String) getField(newHeader, "CT"));
				doc.setField("ID", (String) getField(newHeader, "ID"));
				doc.setField("ST", (String) getField(newHeader, "ST"));
				// Signatures are cleared, since the content has changed.
				doc.setField("SGS", null);
				doc.setField("V", (String) getField(newHeader, "V"));
				doc.setField("OA", (String) getField(newHeader, "OA"));
				loadDocResponse = new Response("LOAD_DOC", doc, "document");
				store.evict(loadDocRequest);
				store.cacheIfKind(loadDocRequest, loadDocResponse);
			}
		} else {
			Properties headers = new Properties();
			headers.put("Content-Type", getField(oldHeader, "CT"));
			headers.put("IDL", getField(newHeader, "ID"));
			store.evict(new ServiceRequest(service, "LOAD_DOC", headers, null));
		}
	}

	/**
	 * Reads a field from an ObjectContent or any Hashtable, Properties included; anything else
	 * gives null.
	 */
	private Object getField(Object doc, String property) {
		if (doc instanceof ObjectContent) {
			return ((ObjectContent) doc).getFieldValue(property);
		}
		if (doc instanceof Hashtable) {
			return ((Hashtable) doc).get(property);
		}
		return null;
	}

	/**
	 * CT and IDD come from the request, falling back to CT and ID in the reply. Example: with no
	 * IDD and a reply ID of 42, the key uses IDL 42.
	 */
	private void applySign(Object request, ResponseSink service, ObjectContent params, ObjectCache store) {
		Properties headers = new Properties();
		String contentType = (String) getField(request, "CT");
		if (contentType == null) {
			contentType = (String) getField(params, "CT");
		}
		String id = (String) getField(request, "IDD");
		if (id == null) {
			id = (String) getField(params, "ID");
		}
		headers.put("Content-Type", contentType);
		headers.put("IDL", id);
		ServiceRequest loadDocRequest = new ServiceRequest(service, "LOAD_DOC", headers, null);
		Response loadDocResponse = store.getCached(loadDocRequest);
		if (loadDocResponse != null) {
			KeyValueContent doc = (KeyValueContent) loadDocResponse.data;
			doc.setField("CT", contentType);
			doc.setField("ID", id);
			doc.setField("ST", (String) params.getFieldValue("ST"));
			doc.setField("SGS", (String) params.getFieldValue("SIGNS"));
			doc.setField("H", (String) params.getFieldValue("H"));
			doc.setField("V", (String) params.getFieldValue("V"));
			loadDocResponse = new Response("LOAD_DOC", doc, "document");
			store.evict(loadDocRequest);
			store.cacheIfKind(loadDocRequest, loadDocResponse);
		}
	}

	@Override
	public String[] listParameters() {
		// The only parameter name this handler reports.
		return new String[]{"ibtp-gsl"};
	}

	@Override
	public void configure(Properties properties) {
		// Each property adds or overwrites an id-to-path entry; descriptions are untouched.
		for(Enumeration enumeration = properties.keys(); enumeration.hasMoreElements();) {
			String param = (String) enumeration.nextElement();
			serviceNames.put(param, properties.getProperty(param));
		}
	}

	@Override
	public void clear() {
		// Empties the path and label tables; noCacheServices keeps its entries.
		serviceNames.clear();
		serviceDescs.clear();
	}

	@Override
	public void registerUrlMapping(String requestType, String url, String description) {
		// Registers path and label together, replacing any earlier entry for the id.
		serviceNames.put(requestType, url);
		serviceDescs.put(requestType, description);
	}

	@Override
	public void registerXmlMapping(XmlElement tag) {
		super.registerXmlMapping(tag);
		// Besides the inherited handling, a tag with cache="off" adds its id to noCacheServices.
		if ("off".equals(tag.getProperty("cache"))) {
			String id = tag.getProperty("id");
			noCacheServices.add(id);
		}
	}

	@Override
	public void applyProperties(Properties properties) {}

    /**
     * Ignores the request id and returns the single configured handler id.
     */
    protected String getHandlerId(String requestId) throws Exception {
    	return handlerId;
    }

    /**
     * Only the first non-null value is kept; later calls are ignored.
     */
    public static void setParamsApplier(ParamsApplier paramsApplier) {
        if(ClientModule.paramsApplier == null) {
            ClientModule.paramsApplier = paramsApplier;
        }
    }

    public static void setPropertiesCallback(PropertiesCallback propertiesCallback) {
        if(ClientModule.propertiesCallback == null) {
            ClientModule.propertiesCallback = propertiesCallback;
        }
    }

    /**
     * Passes ESID, OTPT (null when absent) and the handler id to the script dialog. The returned
     * password, method and optional serialId go into the request parameters for the resend, and a
     * null result throws.
     */
    private void handleExtAuth(ServiceRequest request, HttpProxyClient transport) throws Exception {
    	String otpMethod = transport.getHeaderField("OTPT");
    	String sessionId = transport.getHeaderField("ESID");
	    String handlerId = getHandlerId(request.queryName);

	    Properties result = otpMethod != null ?
	            (Properties) ScriptModules.callModuleFunction("ext_authentication", "showExtAuthDialog", new Object[] {sessionId, otpMethod, handlerId}) :
	            (Properties) ScriptModules.callModuleFunction("ext_authentication", "showExtAuthDialog", new Object[] {sessionId, null, handlerId});
		if (result != null) {
			request.parameters.put("OTP", result.getProperty("password"));
			request.parameters.put("OTPT", result.getProperty("method"));
			request.parameters.put("ESID", sessionId);
            String otpserialId = result.getProperty("serialId");
            if(otpserialId != null) {
				request.parameters.put("OTPS", otpserialId);
			}
		} else {
			throw new Exception(resources.getString("server_connection_error"));
		}
    }

	/**
	 * Shows a cancelable, non-blocking message while the key store signs the logon challenge. The
	 * signed bytes are ESID and EIP encoded in the request charset, followed by the base64-decoded
	 * CNAME.
	 */
	private void handleDeviceLogon(ServiceRequest request, HttpProxyClient transport) throws Exception {
		GlassPaneHost glassPaneHost = GlassPaneHost.getInstance();
		glassPaneHost.setMessage(resources.getString("confirm_logon_by_device"));
		glassPaneHost.setCancelable(true);
		glassPaneHost.setLocaleName(AppContext2.getInstance().getLocaleCode());
		glassPaneHost.setBlocking(false);
		String ESID = transport.getHeaderField("ESID");
		// The charset is the ENCODING request header that prepareTransport set to Cp1251.
		String charset = transport.getRequestHeader("ENCODING");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(ESID.getBytes(charset));
		out.write(transport.getHeaderField("EIP").getBytes(charset));
		out.write(Base64Encoder.decode(transport.getHeaderField("CNAME")));
		glassPaneHost.show();
		try {
			// TS_DATA is decoded to text and passed to signWithParams along with the challenge
			// bytes.
			String dt = new String(Base64Encoder.decode(transport.getHeaderField("TS_DATA")), charset);
			byte[] sign = SecurityGuard.getKeyStore(handlerId).signWithParams(out.toByteArray(), dt, true);
			request.parameters.put("AUTH_SIGN", Codec.encode(sign));
			request.parameters.put("ESID", ESID);
		} catch (Exception e) {
			// Any signing failure is reported as logon_canceled, and the message pane is hidden on
			// every path.
			throw new Exception(resources.getString("logon_canceled"));
		} finally {
			glassPaneHost.hide();
		}
	}
}
