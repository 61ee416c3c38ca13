/*
 * Serves client requests that arrive on sockets, one at a time: an accept loop passes sockets to
 * addSocket, which queues them and wakes the single session thread in run. run takes the oldest
 * entry and hands its streams to handleConnection. handleConnection checks the key login or key
 * ownership for requests outside knownRequests, logs the request and calls dispatch. dispatch
 * mounts the client database when the client changes and forwards the request to the Handler. The
 * current client, login and certificate persist between requests, and a static password cache is
 * kept per login; stop makes run exit, after which shutdown ends the process.
 */
package com.melrinia.util;

import com.melrinia.ui.AppContext2;
import com.melrinia.ui.TransportEngine;
import com.melrinia.harver.core.EntityResourceService;
import com.melrinia.security.gepard.CryptoFactory;
import com.melrinia.security.gepard.Digest;
import com.melrinia.security.gepard.SignVerifier;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CertificateInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/*
 * Класс для обработки сеанса клиента. Запросы клиента поступают не напрямую, а
 * ставятся в очередь. Из нее их подбирает поток обработки. Тем самым
 * упорядочивается обработка запросов.
 * 
 */

public class IbtpSession implements Runnable {

	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static IbtpSession instance;

	/**
	 * PasswordHolder per login, filled after a successful signature check in checkCertificateLogin
	 * and removed when a later verification fails.
	 */
	private static Hashtable passwords = new Hashtable();

	/**
	 * Requests listed here never mount or switch the client database in dispatch and never receive
	 * the $client_db parameter.
	 */
	private static Vector noClientRequests = new Vector();

	/**
	 * Requests listed here skip the login checks in handleConnection.
	 */
	private static Vector knownRequests = new Vector();
	// имя класса сервиса обращения к ресурсам
	private static final String RESOURCE_SERVICE_CLASS = EntityResourceService.class.getName();

	static {
		// Each command here goes into both knownRequests and noClientRequests.
		String[] commands = new String[] { "CHECK_FOR_UPDATE", "DOWNLOAD_UPDATE", "GET_RESOURCE", "LOAD_PROFILE",
				"GET_PROPERTIES", "HANG_UP_CONNECTION", "GET_DIAL_CONNECTIONS", "DIAL_CONNECTION", "STORE_PROFILE",
				"GET_LAST_SYNC_TIME", "GET_CLIENTS_LIST", "S_SAVE_RECORD", "S_TEST_KEY", "S_TEST_OPEN_KEY",
				"S_DISTANCE_CHANGE_KEY", "END_KEY_SESSION" };
		// These commands skip login checks but, unlike the ones above, still get the client
		// database mounted by dispatch.
		String[] syncCommands = new String[] { "SYNCHRONIZE", "GET_THESAURUS" };

		for (int i = 0; i < commands.length; i++) {
			knownRequests.addElement(commands[i]);
			noClientRequests.addElement(commands[i]);
		}

		for (int i = 0; i < syncCommands.length; i++) {
			knownRequests.addElement(syncCommands[i]);
		}
	}

	/**
	 * Set by handleConnection, read by dispatch and the auth checks, and used in the finally block
	 * to choose the response writer.
	 */
	private ServiceRequest3 currentRequest;
	// флаг, указывающий на то, что работа сервера завершена
	private volatile boolean stopped;
	/**
	 * Runs a RefreshTask right away and then every schedulerDelay milliseconds; shutdown cancels
	 * it.
	 */
	private final TaskScheduler scheduler;
	// очередь для запросов, ожидающих, пока свободен сессионный поток
	private final Vector pendingSockets = new Vector();
	// локаль, используемая по умолчанию
	private final String defaultLocale = "ru_RU";
	// время жизни пароля
	private final int passwordLifetime = 15 * 60;

	/*
	 * Ссылка на экземпляр сервиса, который обрабатывает основной тип запросов
	 */
	private Handler handler;

	/*
	 * Типы клиентов по идентификатору клиента.
	 */
	private final java.util.Hashtable clientTypes = new Hashtable();

	/*
	 * Идентификатор текущего клиента.
	 */
	private String currentClientId;

	/**
	 * Together with currentCertificate, lets a repeat request from the same login skip the
	 * certificate lookup and checkClientAccess; resetSession clears both.
	 */
	private String currentLogin;

	private CertificateInfo currentCertificate;

	private final Hashtable keystoreSettings = new Hashtable();

	private final long schedulerDelay = 30 * 1000L;

	private final long idleTimeout = 60 * 1000L;

	private String offlineVersion;

	/**
	 * statusKey value that checkCertificateLogin accepts as an active key.
	 */
	private final int activeKeyStatus = 2;

	/**
	 * Any failure while creating the Handler is logged and rethrown as a RuntimeException, so
	 * getInstance fails and no instance is stored.
	 */
	private IbtpSession() {
		this.scheduler = new TaskScheduler();
		RefreshTask refresh = new RefreshTask(this);
		this.scheduler.schedule(refresh, 0L, this.schedulerDelay);

		Messages.setForcedLanguage(this.defaultLocale);

		try {
			// инициализация основного сервиса с запросами
			handler = new Handler();

			Handler.getClients();

			offlineVersion = Handler.getOfflineVersion();

		} catch (Exception e) {
			Handler.writeLog("[IBTPSession] : " + Messages.getMessage("internal.error"), e);
			throw new RuntimeException(Messages.getMessage("internal.error"));
		}
	}

	public static IbtpSession getInstance() {
		if (instance == null) {
			instance = new IbtpSession();
		}
		return instance;
	}

	/**
	 * notifyAll wakes run when it is waiting on an empty queue; the entry records its creation
	 * time for dropExpiredSockets.
	 */
	public void addSocket(Socket socket) {
		synchronized (this.pendingSockets) {
			SocketEntry entry = new SocketEntry(socket);
			this.pendingSockets.addElement(entry);
			this.pendingSockets.notifyAll();
		}
	}

	/**
	 * Requires a non-null LOGIN, which handleConnection guarantees. The key passes if its status
	 * is null or active, or for ServiceList outside the multiclient root. With no cached holder,
	 * an unsigned request gets its password bytes zeroed and code 3, which makes the client sign.
	 * A signed request has its signature checked and is cached for 15 * 60 = 900 units. Then
	 * ph.verify runs even on a freshly created holder; a failure evicts and destroys it and
	 * returns code 3.
	 */
	private void checkCertificateLogin(ServiceRequest3 request) throws SinkerException {
		Properties p = request.params;
		String login = p.getProperty("LOGIN");
		CertificateInfo cert;
		if (login.equals(this.currentLogin)) {
			cert = this.currentCertificate;
		} else {
			cert = Handler.loadCertByKeyId(login);
			checkClientAccess(login, request.params.getProperty("root"));
			this.currentLogin = login;
			this.currentCertificate = cert;
		}
		if ((request.uid.equals("ServiceList") && !"multiclient".equals(p.getProperty("root")))
				|| cert.statusKey == null || cert.statusKey.intValue() == this.activeKeyStatus) {
			byte[] password = CodecUtils.fromHexString(p.getProperty("PASS"));
			byte[] sign = CodecUtils.fromHexString(p.getProperty("SIG"));
			PasswordHolder ph = (PasswordHolder) passwords.get(login);
			if (ph == null) {
				if (sign == null) {
					for (int i = 0; i < password.length; i++) {
						password[i] = 0;
					}
					password = null;
					throw new SinkerException(3, "Password expired");
				} else {
					SignatureContext sc = new SignatureContext();
					sc.setCertificate(XmlElement.toBytes(cert.cert));
					sc.setPublicKey(cert.subjPubKeyInfo);
					sc.init();
					verifySignature(sc, password, sign);
					ph = new PasswordHolder(password, this.passwordLifetime);
					passwords.put(login, ph);
				}
			}

			try {
				ph.verify(password);
			} catch (Exception e) {
				passwords.remove(login);
				ph.destroy();
				throw new SinkerException(3, "Password expired");
			}

		} else {
			throw new SinkerException(1, Messages.getMessage("NotAuthorized"));
		}
	}

	/**
	 * Signs a digest of the raw password bytes, using the algorithms and public key held by the
	 * SignatureContext; a mismatch becomes code 4.
	 */
	private void verifySignature(SignatureContext sc, byte[] password, byte[] sign) throws SinkerException {
		CryptoFactory fct = CryptoFactory.getInstance();
		SignVerifier v = fct.getSignEngine(sc.getSignAlgorithm());
		v.update(sc.getPublicKey());
		Digest digest = fct.getDigestEngine(sc.getDigestAlgorithm());
		digest.update(password);
		if (!v.verify(digest.doFinal(), sign)) {
			throw new SinkerException(4, Messages.getMessage("signature.error"));
		}
	}

	/**
	 * Maps the login to a client id through Handler.keyIds and caches the client type per id. The
	 * first lookup mounts that client's database to read its type, and currentClientId is not
	 * updated here, so dispatch still compares against its old value. Type "0" requires root
	 * ibank, "1" requires pibank and "5" requires multiclient; any other type accepts any non-null
	 * root. A mismatch clears the session before failing.
	 */
	private void checkClientAccess(String login, String root) throws SinkerException {
		String clientId = (String) Handler.keyIds.get(login);
		if (clientId == null || root == null) {
			throw new SinkerException(1, Messages.getMessage("NotAuthorized"));
		}
		String clientType;
		if (this.clientTypes.containsKey(clientId)) {
			clientType = (String) this.clientTypes.get(clientId);
		} else {
			try {
				String db = Handler.getClientDBPassword(clientId);
				Handler.mountClientDB(clientId, db);
			} catch (DocSyncException e) {
				throw new SinkerException(255, e.getMessage());
			}
			clientType = Handler.getClientType(Handler.getClientDatabase());
			this.clientTypes.put(clientId, clientType);
		}

		if (clientType.equals(new String("0")) && !root.equals("ibank")) {
			resetSession();
			throw new SinkerException(1, Messages.getMessage("NotAuthorized"));
		}
		if (clientType.equals(new String("1")) && !root.equals("pibank")) {
			resetSession();
			throw new SinkerException(1, Messages.getMessage("NotAuthorized"));
		}
		if (clientType.equals(new String("5")) && !root.equals("multiclient")) {
			resetSession();
			throw new SinkerException(1, Messages.getMessage("NotAuthorized"));
		}
	}

	/**
	 * The scheduler is cancelled first, then queued clients are told the server is stopping,
	 * before the transport and Handler go down and the process exits.
	 */
	private void shutdown() {
		this.scheduler.cancel();
		rejectPendingSockets();
		TransportEngine.getInstance().shutdown();
		Handler.down();
		SingleInstanceLock.release();
		System.exit(0);
	}

	/**
	 * Sends RequestTimeOut to every entry older than timeout milliseconds; for example, an entry
	 * made 70000 ms ago with timeout 60000 is dropped. i-- offsets the shift after removal.
	 * Responses are sent while holding the queue lock, so addSocket and run wait meanwhile.
	 */
	final void dropExpiredSockets(long timeout) {
		synchronized (this.pendingSockets) {
			for (int i = 0; i < this.pendingSockets.size(); i++) {
				SocketEntry entry = (SocketEntry) this.pendingSockets.elementAt(i);
				long created = entry.getCreatedAt();
				if (System.currentTimeMillis() - created > timeout) {
					sendErrorResponse("RequestTimeOut", entry);
					this.pendingSockets.removeElementAt(i);
					i--;
				}
			}
		}
	}

	/**
	 * Because of i--, each pass takes index 0 until the queue is empty.
	 */
	private void rejectPendingSockets() {
		synchronized (this.pendingSockets) {
			for (int i = 0; i < this.pendingSockets.size(); i++) {
				sendErrorResponse("ServerStop", (SocketEntry) this.pendingSockets.elementAt(i));
				this.pendingSockets.removeElementAt(i);
				i--;
			}
		}
	}

	/**
	 * Reads the client's request first, so the error carries its uid, locale and writer format,
	 * with code 4. The socket is closed in the finally block whatever happens.
	 */
	private void sendErrorResponse(String error, SocketEntry entry) {
		Socket s = entry.getSocket();
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			ServiceRequest3 request = RequestFactory.createRequest(in).read();
			Messages.setForcedLanguage(request.params.getProperty("LOC", this.defaultLocale));
			ServiceResponse response = new ServiceResponse(request.uid, 4,
					Messages.getMessage(error));
			AbstractCompressedWriter writer = ResponseWriter.createHandler(request, response);
			writer.writeTo2(out);
		} catch (IOException e) {
			Handler.writeLog("[IBTPSession] : " + "Ошибка при отправке сообщения клиенту", e);
		} finally {
			closeSocket(s);
		}
	}

	private void closeSocket(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			Handler.writeLog("[IBTPSession] : " + "Ошибка при закрытии соединения", e);
		}
	}

	/**
	 * The inner loop rechecks both the queue and the stop flag after each wake-up; an interrupt is
	 * only logged. If the streams cannot be opened, in stays null and handleConnection sends
	 * nothing.
	 */
	public void run() {
		while (!this.stopped) {
			SocketEntry entry = null;
			synchronized (this.pendingSockets) {
				while (this.pendingSockets.isEmpty() && !this.stopped) {
					try {
						this.pendingSockets.wait();
					} catch (InterruptedException e) {
						Handler.writeLog("[IBTPSession] : ", e);
					}
				}
				if (this.stopped) {
					break;
				}

				entry = (SocketEntry) this.pendingSockets.firstElement();
				this.pendingSockets.removeElementAt(0);
			}

			Socket s = entry.getSocket();

			InputStream in = null;
			OutputStream out = null;
			try {
				in = s.getInputStream();
				out = s.getOutputStream();
			} catch (IOException e) {
				Handler.writeLog("[IBTPSession] : " + "Ошибка при обработке запроса клиента", e);
			}

			try {
				handleConnection(in, out);
			} finally {
				closeSocket(s);
			}
		}

		shutdown();
	}

	/**
	 * Setting the flag under the queue lock and notifying ensures a waiting run sees it and leaves
	 * its wait.
	 */
	public void stop() {
		synchronized (this.pendingSockets) {
			this.stopped = true;
			this.pendingSockets.notifyAll();
		}
	}

	public boolean isRunning() {
		return !this.stopped;
	}

	/**
	 * For an unknown request with LOGIN, a CLIENTID that differs from the key's client triggers
	 * the ownership check; otherwise the certificate login runs if Handler.useKeyLogin allows it.
	 * A non-null result gets code 0. On failure, a new response with code 255 is built, and a
	 * SinkerException's own code replaces it. The finally block writes whatever response exists; a
	 * null result with no exception sends nothing.
	 */
	protected synchronized void handleConnection(InputStream in, OutputStream out) {
		ServiceResponse response = null;
		try {
			if (in == null) {
				return;
			}

			currentRequest = RequestFactory.createRequest(in).read();
			Messages.setForcedLanguage(currentRequest.params.getProperty("LOC", this.defaultLocale));
			String clientId = resolveClientId(currentRequest.params.getProperty("LOGIN"));
			if (!knownRequests.contains(currentRequest.uid) && currentRequest.params.getProperty("LOGIN") != null) {
				String subClientId = currentRequest.params.getProperty("CLIENTID");
				if (subClientId != null && !subClientId.equals(clientId)) {
					checkKeyOwnership(subClientId);
				} else if (Handler.useKeyLogin(clientId)) {
					checkCertificateLogin(currentRequest);
				}
			}
			logRequest(currentRequest);
			response = dispatch(out);
			if (response != null)
				response.setResponse(0, "");
		} catch (Exception e) {
			String requestId = currentRequest == null ? null : currentRequest.uid;
			Handler.writeLog("[IBTPSession] : " + "Ошибка при обработке запроса: " + requestId, e);
			if (response == null) {
				response = new ServiceResponse(requestId, 255, e.getMessage());
			}
			if (e instanceof SinkerException) {
				response.setResponse(((SinkerException) e).getCode(), e.getMessage());
			}
		} finally {
			if (response != null) {
				Handler.writeLog("[IBTPSession] : " + "Ответ -> " + response.toString());
				try {
					if (out != null) {
						AbstractCompressedWriter writer = ResponseWriter.createHandler(currentRequest, response);
						writer.writeTo2(out);
					}
				} catch (Exception e) {
					Handler.writeLog("[IBTPSession] : " + "Ошибка при отправке ответа", e);
				}
			}
		}
	}

	/**
	 * Asks the script dialog about the sub-client. currentRequest is restored after the call so
	 * the rest of the handling uses this request. A blank or absent result accepts the key, and so
	 * does a result that is not an ExprValue. Any non-blank text fails with code 1.
	 */
	private void checkKeyOwnership(String subClientId) throws InterpreterException, SinkerException {
		Vector params = new Vector();
		params.add(subClientId);

		ServiceRequest3 saveRequest = this.currentRequest;
		Object result = AppContext2.invokeScriptVector("synchronize.show-unknown-client-keys-dialog", params);
		this.currentRequest = saveRequest;

		String error = "";

		if (result instanceof ExprValue) {
			Object o = ((ExprValue) result).resolveValue(null, null);
			if (o instanceof com.melrinia.sinker.SyncConfig) {
				error = ((com.melrinia.sinker.SyncConfig) o).getString("result");
			}
		}

		if (error.trim().length() == 0) {
			return;
		}

		throw new SinkerException(1, Messages.getMessage("KeyDoesNotBelongToTheClient"));

	}

	/**
	 * A missing VERSION passes; any value other than offlineVersion fails with code 4.
	 */
	private void checkVersion(ServiceRequest3 request) throws SinkerException {
		String version = request.params.getProperty("VERSION", null);
		if (version != null && !this.offlineVersion.equals(version)) {
			throw new SinkerException(4, Messages.getMessage("VersionNotEquals"));
		}
	}

	/**
	 * For the listed commands, the output stream is put into params under "os" and the application
	 * locale is set. The client id comes from the LOGIN key, or otherwise SUBCLIENTID, then
	 * CLIENTID. For example, SYNCHRONIZE with LOGIN k1 mapped to c7, while c3 is current, fetches
	 * c7's password from the Handler, mounts c7 and makes it current. CHECK_FOR_UPDATE without any
	 * client unmounts the database.
	 */
	private ServiceResponse dispatch(OutputStream out) throws DocSyncException, SinkerException {
		String root = currentRequest.params.getProperty("root", "ibank");
		if (currentRequest.uid.equals("CHECK_FOR_UPDATE") || currentRequest.uid.equals("SYNCHRONIZE")
				|| currentRequest.uid.equals("DOWNLOAD_UPDATE") || currentRequest.uid.equals("S_SAVE_RECORD")
				|| currentRequest.uid.equals("S_TEST_OPEN_KEY") || currentRequest.uid.equals("S_DISTANCE_CHANGE_KEY")
				|| currentRequest.uid.equals("S_TEST_KEY")) {
			currentRequest.params.put("os", out);
			AppContext2.getInstance().setLocaleCode(currentRequest.params.getProperty("LOC"));
		}

		TransportEngine cr = TransportEngine.getInstance();
		EntityResourceService erc = (EntityResourceService) cr.findTransportByName(RESOURCE_SERVICE_CLASS);
		erc.setAppName(currentRequest.params.getProperty("APP_NAME"));
		erc.setLocale(this.currentRequest.params.getProperty("LOC", this.defaultLocale));

		// определяем имя клиентской БД
		String clientId = null;
		if (currentRequest.params.getProperty("LOGIN") != null) {
			clientId = resolveClientId(currentRequest.params.getProperty("LOGIN"));
		} else {
			/*
			 * без LOGIN берем SUBCLIENTID или CLIENTID
			 */
			clientId = currentRequest.params.getProperty("SUBCLIENTID");
			if (clientId == null) {
				clientId = currentRequest.params.getProperty("CLIENTID");
			}
		}

		String pwd = "";
		if (currentRequest.params.getProperty("CLIENTDBPASSWORD") != null) {
			pwd = currentRequest.params.getProperty("CLIENTDBPASSWORD");
		}

		if ((clientId != null && !clientId.equals(this.currentClientId))
				&& (!this.noClientRequests.contains(this.currentRequest.uid))) {
			// Without LOGIN or SUBCLIENTID, the CLIENTDBPASSWORD sent by the client, or an empty
			// string, is used to mount.
			if (currentRequest.params.getProperty("LOGIN") != null) {
				pwd = Handler.getClientDBPassword(clientId);
				Handler.mountClientDB(clientId, pwd);
			} else {
				if (currentRequest.params.getProperty("SUBCLIENTID") != null) {
					pwd = Handler.getClientDBPassword(clientId);
				}
				Handler.mountClientDB(clientId, pwd);
			}
			currentClientId = clientId;
		} else if ((clientId == null) && (currentRequest.uid.equals("CHECK_FOR_UPDATE"))) {
			Handler.unmountClientDB();
			this.currentClientId = null;
		}
		// устанавливаем параметры для Обработчика - текущее имя клиентской БД
		if (Handler.getClientDatabase() != null) {
			if (!this.noClientRequests.contains(currentRequest.uid)) {
				currentRequest.params.put("$client_db", Handler.getClientDatabase());
			}
		}

		// These requests override the locale set above with the default ru_RU.
		if (currentRequest.uid.equals("GET_RESOURCE") || currentRequest.uid.equals("FDOC_LIST")
				|| currentRequest.uid.equals("SYNCHRONIZE")) {
			erc.setLocale(this.defaultLocale);
		}

		// Handler mode "5" serves the multiclient root; every other root uses "0".
		handler.setHandler(("multiclient".equals(root)) ? "5" : "0");
		if (currentRequest.uid.equals("ServiceList")) {
			currentRequest.params.put("$handler", handler);
		}
		// передаем запрос в основной сервис обработки запросов
		return handler.doRequest(currentRequest);
	}

	/**
	 * Returns null for a null key or one absent from Handler.keyIds.
	 */
	private String resolveClientId(String keyId) {
		return keyId == null ? null : (String) Handler.keyIds.get(keyId);
	}

	public String getVersion() {
		return this.offlineVersion;
	}

	/**
	 * Forces the next checkCertificateLogin to reload the certificate and the next dispatch to
	 * remount the client database.
	 */
	public void resetSession() {
		this.currentCertificate = null;
		this.currentClientId = null;
		this.currentLogin = null;
	}

	/**
	 * Opens an SSL server socket whose keystore is .gslkeystore in user.dir, then starts the
	 * singleton session thread and an accept loop, both as daemons. Returns the accept-loop
	 * thread.
	 */
	protected Thread startServer(int port) throws IOException {

		com.melrinia.net.ServerSocketFactory factory = SslServerSocketFactory.getInstance();
		Properties systemProps = System.getProperties();
		factory.setAttribute("keystoreURL", "file:///" + systemProps.get("user.dir") + "/.gslkeystore");
		ServerSocket server = factory.createServerSocket(port);

		IbtpSession session = IbtpSession.getInstance();

		Thread t = new Thread(session);
		t.setDaemon(true);
		t.start();

		t = new Thread(new AcceptLoop(this, session, server));
		t.setDaemon(true);
		t.start();

		return t;
	}

	public Handler getHandler() {
		return this.handler;
	}

	/*
	 * Метод, предназначенный для регистрации закрытого ключа, если клиент будет
	 * использовать SSL.
	 */
	public void registerKeystore(String key, String keystoreFile, String alias, String password) {
		Hashtable values = new Hashtable();
		values.put("FILENAME", keystoreFile);
		values.put("ALIAS", alias);
		values.put("KEYPASS", password);

		// A later call with the same key replaces the earlier settings.
		this.keystoreSettings.put(key, values);
	}

	public Hashtable getKeystore(String el) {
		return (Hashtable) this.keystoreSettings.get(el);
	}

	/**
	 * Masks a non-empty CLIENTDBPASSWORD only while the request is logged, then puts the original
	 * back so dispatch can still mount with it.
	 */
	private void logRequest(ServiceRequest3 request) {
		String password = null;
		if (request.params != null && !"".equals(request.params.getProperty("CLIENTDBPASSWORD", ""))) {
			password = request.params.getProperty("CLIENTDBPASSWORD");
			request.params.setProperty("CLIENTDBPASSWORD", "******");
		}
		Handler.writeLog(MessageFormat.format("[IBTPSession] : WorkMode=\"{0}\"; Запрос -> {1}", new Object[] {
				"STREAM", request.toString() }));
		if (password != null) {
			request.params.setProperty("CLIENTDBPASSWORD", password);
		}
	}
}
