/*
 * Opens IBTP connections to a bank server, trying a list of candidate addresses in priority order.
 * loadMappings fills the service tables. createConnection reads the "common_profile" transport
 * entry and collects addresses through resolveHostAddresses and addAddressIfAbsent. It then builds
 * each connection with auth, locale and custom headers, and returns the first one that connects.
 * It shares host, port, useAuth, defaultAgent and localAddress with the base class; lastHost
 * records the last host that connected and decides whether the SIG header is sent.
 */
package com.melrinia.harver.core;

import com.melrinia.ui.AppContext2;
import com.melrinia.security.CryptoHelper;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.ConfigSection;
import com.melrinia.harver.core.ConnectionRegistry;
import com.melrinia.util.CodecUtils;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.util.CryptoContext;
import com.melrinia.util.AppContext;
import com.melrinia.util.RsaPublicKey;
import com.melrinia.util.XmlElement;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class IbankConnector extends ServerRequestHandler {

// Constructors

    public IbankConnector() {
    }


// Inherited methods

    @Override
    public void loadMappings(XmlElement sinkerConfigTag, Hashtable fileCache) {
      // Each of the ten services is stored both as a path and as a no-cache entry; the sinker,
      // psinker and msinker prefixes select separate server paths for similarly named operations.
      registerService("SYNCHRONIZER", "sinker/protected/Synchronizer");
      registerService("UGET_TIME", "sinker/protected/DateTime");
      registerService("CONFIRM_DOC", "sinker/protected/DocumentConfirmer");
      registerService("MCONFIRM_DOC", "sinker/protected/MDocumentConfirmer");
      registerService("OFFLINE_SAVE_RECIPIENT", "sinker/protected/OfflineSaveRecipient");
      registerService("GET_ATTACH_CONTENT", "sinker/protected/GetAttachContent");
      registerService("PSYNCHRONIZER", "psinker/protected/Synchronizer");
      registerService("PGET_TIME", "psinker/protected/DateTime");
      registerService("MSYNCHRONIZER", "msinker/protected/Synchronizer");
      registerService("MGET_TIME", "msinker/protected/DateTime");
      releaseSessionTag = "";
      // Set only after every service id is registered.
      initialized = true;
   }

   private void registerService(String serviceId, String servicePath) {
      serviceNames.put(serviceId, servicePath);
      noCacheServices.add(serviceId);
   }

   @Override
   protected String resolveServicePath(String serviceId) {
      // An unknown id throws instead of returning null, so a typo in a service id fails at
      // connection time.
      String serviceTailPath = serviceNames.getProperty(serviceId);
      if(serviceTailPath == null)
         throw new IllegalArgumentException("Service with id=" + serviceId + " not found!");
      // Normalizes to exactly one leading slash: "sinker/protected/DateTime" and
      // "/sinker/protected/DateTime" both give "/sinker/protected/DateTime".
      return "/" + ( serviceTailPath.startsWith("/") ? serviceTailPath.substring(1) : serviceTailPath );
   }

   @Override
   public synchronized void shutdown() {
      stop();
   }

   @Override
   public synchronized void initialize() {
      start();
   }

   private void checkNotNull(Object obj, String aMess) throws Exception {
      String localeName = AppContext2.getInstance().getLocaleCode();
      // The message prefix is Ukrainian when the locale is "uk_UA" and Russian for any other
      // locale.
      if (obj == null) throw new Exception(((localeName.equals("uk_UA"))?"Помилка пiдключення до банкiвського сервера : ":"Ошибка подключения к банковскому серверу : ")+aMess);
   }

   @Override
   @SneakyThrows
   protected IBTPConnection createConnection(String serviceId, Properties customHeaders) {
      IBTPConnection httpClientConnection = null;
      String bTmpLocaleName = AppContext2.getInstance().getLocaleCode();
      ConfigSection commonProfile = AppContext.getInstance().lookup("common_profile");
      checkNotNull(commonProfile, ((bTmpLocaleName.equals("uk_UA"))?"Неможливо отримати данi про пiдключення":"Невозможно получить данные о подключении"));
      ConfigEntry transport = commonProfile.getEntry("transport");
      checkNotNull(transport, ((bTmpLocaleName.equals("uk_UA"))?"Неможливо отримати данi про пiдключення":"Невозможно получить данные о подключении"));
      // Each element is Object[]{host, Integer port, orgHost}, and list order is attempt order:
      // NEW_HOST/NEW_PORT first, then HOST/PORT, then the system-id names.
      Vector vector = new Vector();
      String newIP = (String) transport.getValue("NEW_HOST");
      String newPort = (String) transport.getValue("NEW_PORT");
      if (!isNullOrEmpty(newIP) && !isNullOrEmpty(newPort)) {
         // Errors here, such as a non-numeric NEW_PORT, are swallowed so a bad pending address
         // cannot block the configured HOST/PORT.
         try { resolveHostAddresses(vector, newIP, Integer.parseInt(newPort)); } catch (Exception exc){ }
      }
      String serverHost = (String) transport.getValue("HOST");
      checkNotNull(serverHost, ((bTmpLocaleName.equals("uk_UA"))?"Не вказано IР-адрес банкiвського сервера":"Не указан IP-адрес банковского сервера"));
      String portText = (String) transport.getValue("PORT");
      checkNotNull(portText, ((bTmpLocaleName.equals("uk_UA"))?"Не вказан порт банкiвського сервера":"Не указан порт банковского сервера"));
      int nPort = -1;
      try {
         nPort = Integer.parseInt(portText);
      } catch(Exception exc) {
         // checkNotNull(null, ...) always throws, so a malformed PORT aborts with a localized
         // message.
         checkNotNull(null, ((bTmpLocaleName.equals("uk_UA"))?"Порт банкiвського сервера задано у невiрному форматi":"Порт банковского сервера задан в неверном формате"));
      }
      resolveHostAddresses(vector, serverHost, nPort);
      String RSAModulus = (String) transport.getValue("RSAMODULUS");
      checkNotNull(RSAModulus, ((bTmpLocaleName.equals("uk_UA"))?"Неможливо отримати вiдкритий ключ банкiвського сервера":"Невозможно получить открытый ключ банковского сервера"));
      String RSAPublicExponent = (String) transport.getValue("RSAPUBLICEXPONENT");
      checkNotNull(RSAPublicExponent, ((bTmpLocaleName.equals("uk_UA"))?"Неможливо отримати вiдкритий ключ банкiвського сервера":"Невозможно получить открытый ключ банковского сервера"));
      // Modulus and exponent are hex strings; this one context is attached to every candidate
      // address inside the loop.
      CryptoContext sessionCryptoContext = CryptoContext.createFromParameters(new RsaPublicKey(CodecUtils.fromHexString(RSAModulus), CodecUtils.fromHexString(RSAPublicExponent)));
      String useProxy = (String) transport.getValue("USE_PROXY");

      String systemId = getSystemIdText();
      String domainSuffix = ".ibank2.ua";
      // An empty id means the private key could not supply one, so only the configured addresses
      // are tried.
      if("".equals(systemId)) {
         System.out.println("WARNING: Service COT is not supported");
      } else {
         // For system id 12 this adds "12.ibank2.ua" on ports 443 and 9091, unless the same host
         // and port pair is already listed.
         addAddressIfAbsent(vector, systemId + domainSuffix, 443, null);
         addAddressIfAbsent(vector, systemId + domainSuffix, 9091, null);
      }

      boolean isSuccess = true;
      IOException firstIOException = null;

      String unresolvedHost = null;
      int unresolvedPort = 0;

      CryptoHelper cryptoHelper = null;
      if(useAuth) {
         cryptoHelper = CryptoHelper.getInstance();
         // A fresh session password is created when none exists, and lastHost is cleared so the
         // next attempt sends a new SIG signature.
         if(cryptoHelper.getSessionPassword() == null) {
            cryptoHelper.nextSessionPassword();
            lastHost = null;
         }
      }

      for(int i = 0; i < vector.size(); i++) {
         Object addr[] = (Object[])vector.get(i);
         host = (String)addr[0];
         port = (Integer)addr[1];
         CryptoContext.put(host, port, sessionCryptoContext);
         // Only null disables the proxy; any value, including an empty string, switches to the
         // proxy branch.
         if(useProxy == null) {
            httpClientConnection = new IBTPConnection(host, port);
         } else {
            String proxyIP = (String) transport.getValue("PROXY_HOST");
            checkNotNull(proxyIP, ((bTmpLocaleName.equals("uk_UA"))?"Не вказано IP-адрес проксi-серверу":"Не указан IP-адрес прокси-сервера"));
            String proxyPort = (String) transport.getValue("PROXY_PORT");
            checkNotNull(proxyPort, ((bTmpLocaleName.equals("uk_UA"))?"Не вказано порт проксi-серверу":"Не указан порт прокси-сервера"));
            int nProxyPort = -1;
            try {
               nProxyPort = Integer.parseInt(proxyPort);
            } catch(Exception exc) {
               checkNotNull(null, ((bTmpLocaleName.equals("uk_UA"))?"Порт проксi-серверу задано у невiрному форматi":"Порт прокси-сервера задан в неверном формате"));
            }
            String proxyLogin = (String) transport.getValue("PROXY_LOGIN");
            String proxyPass = (String) transport.getValue("PROXY_PASS");
            httpClientConnection = new IBTPConnection(host, port, proxyIP, nProxyPort, proxyLogin, (proxyPass!=null)?proxyPass.toCharArray():null );
         }
         httpClientConnection.setServiceName(resolveServicePath(serviceId));
         httpClientConnection.setRequestEncoding("Cp1251");
         if(useAuth) {
            // The signature of the session password is sent only when switching to a different
            // host; reconnects to the same host send just LOGIN and PASS.
            if(!host.equals(lastHost))
               httpClientConnection.setRequestProperty("SIG", CodecUtils.bytesToHex(CryptoHelper.getPrivateKey().getSignEngine().sign(cryptoHelper.getSessionPassword())));
            httpClientConnection.setRequestProperty("LOGIN", CryptoHelper.getPrivateKey().getStringKeypairId());
            httpClientConnection.setRequestProperty("PASS", CodecUtils.bytesToHex(cryptoHelper.getSessionPassword()));
         }
         httpClientConnection.setRequestProperty("ENCODING", "Cp1251");
         httpClientConnection.setRequestProperty("LOC", AppContext2.getInstance().getLocaleCode());
         if(defaultAgent != null)
            httpClientConnection.setRequestProperty("PASS2", defaultAgent);
         httpClientConnection.setRequestProperty("IP", localAddress);
         if(customHeaders != null) {
            Enumeration keys = customHeaders.keys();
            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               httpClientConnection.setRequestProperty(key, customHeaders.getProperty(key));
            }
         }
         // Registered before connect(), so the connection is tracked even if connecting fails.
         ConnectionRegistry.register(httpClientConnection);

         String connectString = "";
         try {
            connectString = "Connect to " + (i + 1) + " of " + vector.size() + " (" + host + ":" + port + ")...";
            // after the first failure every attempt is reported as it starts
            if(!isSuccess) System.out.print(connectString);
            httpClientConnection.connect();
            if(httpClientConnection.isConnected()) {
               if(!isSuccess) System.out.println("OK");
               connected = true;
               lastHost = host;
               // The host field drops the resolved IP and goes back to the configured server name,
               // unless the address is a system-id domain name.
               if(host.indexOf(domainSuffix) == -1)
                  host = serverHost;
               // When the winning address came from NEW_HOST/NEW_PORT, it is promoted: HOST and
               // PORT are overwritten and the profile re-registered, so later calls try it as the
               // main address.
               if(String.valueOf(port).equals(transport.getValue("NEW_PORT")) &&
                  ((addr[2] != null && addr[2].equals(transport.getValue("NEW_HOST"))) || lastHost.equals(transport.getValue("NEW_HOST")))) {
                  transport.getFields().set("HOST", transport.getValue("NEW_HOST"), "String");
                  transport.getFields().set("PORT", String.valueOf(port), "String");
                  commonProfile.addEntry(transport);
                  AppContext.getInstance().register(commonProfile);
               }
               return httpClientConnection;
            } else throw new IOException();
         } catch(IOException exc) {
            connected = false;
            // Only the first failure is kept for rethrowing; later failures are just printed after
            // their "Connect to" line.
            if(isSuccess) {
               System.out.print(connectString);
               firstIOException = exc;
               // Records the name form of the failing address, not its resolved IP, so the caller
               // sees a host from configuration.
               unresolvedHost = (host.indexOf(domainSuffix) != -1) ? host : serverHost;
               unresolvedPort = port;
               isSuccess = false;
            }
            System.out.println("ERROR: " + exc.getMessage());
         }
      }
      // The loop returns on success, so this is reached only when every address failed. Without a
      // proxy, host and port are set to the first failed address and its exception is rethrown.
      // With a proxy, the last unconnected connection is returned instead.
      if(!httpClientConnection.isConnected() && firstIOException != null && useProxy == null) {
         host = unresolvedHost;
         port = unresolvedPort;
         throw firstIOException;
      }

      return httpClientConnection;
   }

   private void resolveHostAddresses(Vector vector, String host, int port) {
      // Four dot-separated groups of one to three digits count as a literal address and are added
      // with a null orgHost. Names are resolved to every address, each tagged with the name as
      // orgHost. An unresolvable name is kept as the name itself, and the error is printed.
      if(Pattern.compile("[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}").matcher(host).matches()) {
         addAddressIfAbsent(vector, host, port, null);
      } else {
         try {
            InetAddress inetAddr[] = InetAddress.getAllByName(host);
            for(int i = 0; i < inetAddr.length; i++)
               addAddressIfAbsent(vector, inetAddr[i].getHostAddress(), port, host);
         } catch(UnknownHostException exc) {
            addAddressIfAbsent(vector, host, port, host);
            System.out.println("Error: cann't resovle host " + host);
            exc.printStackTrace();
         }
      }
   }

   private String getSystemIdText() {
      // Any exception from the key lookup leaves -1, which becomes an empty string.
      int systemId = -1;
      try {
         systemId = CryptoHelper.getPrivateKey().getSystemId();
      } catch(Exception exc) {
      }
      return (systemId == -1) ? "" : String.valueOf(systemId);
   }

   private void addAddressIfAbsent(Vector vector, String host, int port, String orgHost) {
      // Duplicates are matched on host and port only; orgHost is ignored, so the first entry for a
      // pair keeps its orgHost and its place in the order.
      for(int i = 0; i < vector.size(); i++) {
         Object addr[] = (Object[])vector.get(i);
         if(host.equals((String)addr[0]) && port == ((Integer)addr[1]).intValue())
            return;
      }
      vector.add(new Object[] {host, new Integer(port), orgHost});
   }

   @Override
   @SneakyThrows
   protected void releaseSession() {
      String localeName = AppContext2.getInstance().getLocaleCode();
      // Loads the message from the locale-specific resource, for example
      // "rc/OfflineIBTPTransport_uk_UA.properties", then always throws with the "proxy.error"
      // text.
      messages.loadResource(ServerRequestHandler.class, "otr", "rc/OfflineIBTPTransport_" + localeName + ".properties");
      throw new Exception(messages.getString("proxy.error"));
   }

   private boolean isNullOrEmpty(String s) {
      return (s == null || s.equals(""));
   }

// Runtime state

   private boolean connected;
   /**
    * Host of the last successful connect, or null after a new session password; compared with host
    * to decide whether SIG is sent.
    */
   private String lastHost;

}
