/*
 * Sends a ServerRequest to the bank server over an IBTP connection and turns the reply into a
 * ServerResponse or an exception. doRequest wraps sendRequest, which builds a channel with
 * createChannel, connects, writes the request body and branches on the server's numeric response
 * code. createChannel resolves the service URL, registers an RSA-based GSLContext for the host and
 * port, and sets fixed, caller, authentication and badge headers. State that outlives one call
 * lives in the IDynamicSharedProperty: the host name actually reached, the proxy host and the
 * PASS2 value returned by the server. Codes 3, 9, 10 and 11 make sendRequest call itself with the
 * same header Properties.
 */
package com.melrinia.sinker.transport;

import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.security.GostOids;
import com.melrinia.security.provider.CryptoFactory;
import com.melrinia.security.provider.FallbackCryptoFactory;
import com.melrinia.security.provider.SystemFingerprint;
import com.melrinia.security.rsa.RSAPublic;
import com.melrinia.signer.Session;
import com.melrinia.signer.entities.EnvInfoParam;
import com.melrinia.signer.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.JsBridgeProxy;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

public final class OfflineIBTPTransport
  implements ITransport
{
  /**
   * Host from the connection settings at construction; it seeds the shared host name and is the
   * name re-resolved when the first connect fails.
   */
  private final String originalHostName;
  private final Services services;
  private final boolean useAuth;
  private final MelriniaBadge badge;
  private final Properties clientProps;
  private final ConnectionSettings connectionSettings;
  /**
   * Mutable state read and written here: current host or proxy host name and the PASS2 value from
   * the last successful response.
   */
  private final IDynamicSharedProperty sharedProperties;

  public OfflineIBTPTransport(boolean useAuth, Services services, ConnectionSettings connectionSettings, Properties clientProps, IDynamicSharedProperty sharedProperties)
  {
    this.useAuth = useAuth;
    this.services = services;
    this.connectionSettings = connectionSettings;
    this.clientProps = clientProps;
    this.originalHostName = connectionSettings.getHost();
    this.sharedProperties = sharedProperties;

    this.badge = new MelriniaBadge();
  }

  /**
   * Builds an unconnected channel. Caller headers are applied first, then requestHeaders, then the
   * badge headers last. The authentication headers are written into requestHeaders itself, so they
   * remain in that object for any later call that reuses it.
   */
  private IBTPConnection createChannel(String serviceId, Properties clientHeaders, Properties requestHeaders) throws Exception
  {
    // On first use the shared host name is empty, so it is seeded from the configured host. Later
    // it may hold an IP chosen by the fallback loop in sendRequest, and channels then go straight
    // to that address.
    if (this.sharedProperties.getHostName() == null) {
      this.sharedProperties.changeHostName(this.originalHostName);
    }
    String hostName = this.sharedProperties.getHostName();
    int port = this.connectionSettings.getPort();

    String rsaModulus = this.connectionSettings.getRsaModulus();
    String rsaPublicExponent = this.connectionSettings.getRsaPublicExponent();
    RSAPublic keyTransport = new RSAPublic(Utils.hexToBytes(rsaModulus), Utils.hexToBytes(rsaPublicExponent));
    // The transport key is built from the hex modulus and exponent and registered under this exact
    // host and port, so it must happen before the connection is created.
    GSLContext.putContext(hostName, port, GSLContext.createContext(keyTransport));

    IBTPConnection connection = null;
    if (!this.connectionSettings.hasProxySettings()) {
      connection = new IBTPConnection(hostName, port);
    } else {
      ConnectionProxySettings proxy = this.connectionSettings.getProxySettings();
      connection = new IBTPConnection(hostName, port, proxy.getProxyHost(), proxy.getProxyPort(), proxy.getProxyLogin(), proxy.getProxyPassword());
    }

    // Throws IllegalStateException when the service id is not configured, before any header is
    // set.
    String serviceUrl = this.services.getServiceUrl(serviceId);
    connection.setServiceName(serviceUrl);

    connection.setRequestEncoding("Cp1251");

    int badge = 0;
    // Authentication headers are added only for URLs containing "/protected/" and only when the
    // transport was built with useAuth; otherwise badge stays 0.
    if ((this.useAuth) && (serviceUrl.contains("/protected/"))) {
      Session signerSession = SignerSessionManager.getTransportSession();
      byte[] randomPass = SignerSessionManager.getSessionPassword();
      // A signature is made only when no session password exists and requestHeaders already holds
      // entries. Through doRequest the headers start empty, so a first attempt never signs. After
      // a code-3 reset the recursive call passes the same Properties, which now hold LOGIN, PASS
      // and CRYPTO_TYPE, so that call signs a fresh password.
      boolean signIsRequired = (randomPass == null) && (requestHeaders.size() != 0);
      badge = SystemFingerprint.getEnvironmentFlags();
      if (signIsRequired)
      {
        SignerSessionManager.nextSessionPassword();
        randomPass = SignerSessionManager.getSessionPassword();
        requestHeaders.setProperty("SIG", signerSession.cmsSign(randomPass));
        KeystoreInfo keystoreInfo = signerSession.getKeystoreInfo();
        KeystoreType keystoreType = keystoreInfo.getType();
        // Only a file keystore contributes its id to the fingerprint; a hardware device sends its
        // id separately as TOKID.
        String fileKeyId = keystoreType == KeystoreType.FILE_KEY_STORE ? keystoreInfo.getId() : null;
        requestHeaders.setProperty("DSID", SystemFingerprint.fingerprint(fileKeyId, getAllProperties()));
        if (keystoreType == KeystoreType.HW_DEVICE) {
          requestHeaders.setProperty("TOKID", keystoreInfo.getId());
        }
        String deviceInfoBase64 = signerSession.envInfo(EnvInfoParam.USER_PROFILE, EnvInfoParam.NETWORK_DEVICE, EnvInfoParam.OS_GENERAL);
        requestHeaders.setProperty("GI", deviceInfoBase64);
        requestHeaders.setProperty("User-Agent", JsBridgeProxy.getUserAgent());
        UserProfile userProfile = new UserProfile();
        requestHeaders.setProperty("COMPNAME", userProfile.getCompName());
        requestHeaders.setProperty("USERNAME", userProfile.getUserName());
        if (userProfile.hasMacs()) requestHeaders.setProperty("MACS", userProfile.getMacs());
        requestHeaders.setProperty("__V5", "1.7 (ripple)");
      }
      KeyInfo keyInfo = signerSession.getKeyInfo();
      requestHeaders.setProperty("LOGIN", String.valueOf(keyInfo.getExternalKeyId()));
      // Without a session password a single zero byte is sent as PASS, so the header is always
      // present on protected requests.
      requestHeaders.setProperty("PASS", Utils.bytesToHex(randomPass == null ? new byte[] { 0 } : randomPass));
      // PASS2 is only sent after a successful response has stored one in the shared properties.
      if (this.sharedProperties.getPass2() != null) {
        requestHeaders.setProperty("PASS2", this.sharedProperties.getPass2());
      }
      requestHeaders.setProperty("CRYPTO_TYPE", keyInfo.getCryptoType());
    }

    connection.setRequestProperty("ENCODING", "Cp1251");

    connection.setRequestProperty("LOC", "ru_RU");
    connection.setRequestProperty("IP", this.connectionSettings.getLocalIp());
    connection.setRequestProperty("JAVA_VERSION", System.getProperty("java.version"));
    connection.setRequestProperty("SEQID", Utils.generateSequenceId());

    // request.param is passed here as clientHeaders, so every caller parameter also becomes a
    // request header.
    flushParams(clientHeaders, connection);
    flushParams(requestHeaders, connection);

    proccessRequestAdapter(badge, connection);

    return connection;
  }

  /**
   * Copies every key of the Properties into the connection as a request header; a null Properties
   * adds nothing. keys() does not include keys held only in a defaults table.
   */
  private void flushParams(Properties properties, IBTPConnection connection)
  {
    if (properties != null) {
      Enumeration propNames = properties.keys();
      while (propNames.hasMoreElements()) {
        String propName = (String)propNames.nextElement();
        connection.setRequestProperty(propName, properties.getProperty(propName));
      }
    }
  }

  @Override
  public final ServerResponse doRequest(ServerRequest request)
    throws Exception
  {
    return doRequest(request, new Properties());
  }

  /**
   * SinkerException and TransportException pass through unchanged. Any other Throwable becomes an
   * Exception with a fixed connection-error prefix. StringIndexOutOfBoundsException and
   * EOFException get a hint to check the connection settings instead of their own message.
   */
  private ServerResponse doRequest(ServerRequest request, Properties properties) throws Exception {
    try {
      return sendRequest(request, properties);
    } catch (SinkerException sinkerException) {
      throw sinkerException; } catch (TransportException transportException) {
      throw transportException;
    } catch (Throwable throwable) {
      String message = "Ошибка при подключении к банковскому серверу. ";
      if ((throwable instanceof StringIndexOutOfBoundsException) || (throwable instanceof EOFException)) {
        throw new Exception(message + "Проверьте настройки подключения.", throwable);
      }
      throw new Exception(message + throwable.getMessage(), throwable);
    }
  }

  private ServerResponse sendRequest(ServerRequest request, Properties properties) throws Exception {
    // These three request ids also carry the crypto type, crypto provider ids, environment flags
    // and OS name and version. A missing param is created first so these entries can be added.
    if (("CLIENT_INFO".equals(request.uid)) || ("SYNCHRONIZER".equals(request.uid)) || ("CHECK_UPDATES".equals(request.uid))) {
      if (request.param == null) {
        request.param = new Properties();
      }
      request.param.put("CRYPTO_TYPE", SignerSessionManager.getTransportSession().getKeyInfo().getCryptoType());
      request.param.put("EXT_CRYPTO_TYPE", getCryptoTypes());
      request.param.put("JAVA_VENDOR", SystemFingerprint.getEnvironmentFlags());
      request.param.put("OS_NAME", System.getProperty("os.name"));
      request.param.put("OS_VERSION", System.getProperty("os.version"));
    }
    IBTPConnection connection = null;
    try {
      // Retries through the switch below reuse the same properties object, so headers set by
      // earlier attempts are sent again.
      connection = createChannel(request.uid, request.param, properties);

      try
      {
        connection.connect();
      }
      catch (IOException e)
      {
        // Try every resolved address of the server (or proxy) in turn
        String targetHost = this.originalHostName;
        int port = this.connectionSettings.getPort();
        ConnectionProxySettings proxySettings = this.connectionSettings.getProxySettings();
        if (this.connectionSettings.hasProxySettings()) {
          targetHost = proxySettings.getProxyHost();
          port = proxySettings.getProxyPort();
        }
        // Resolving the name can throw an IOException of its own, which leaves this catch block in
        // place of the original one.
        InetAddress[] allAddresses = InetAddress.getAllByName(targetHost);
        String host = targetHost;
        for (int j = 0; j < allAddresses.length; j++) {
          try
          {
            host = allAddresses[j].getHostAddress();

            String msg = "Connecting to " + (j + 1) + " of " + allAddresses.length + " (" + host + ")...";
            Handler.writeDebugLog(msg);
            // The connection now targets a bare address, so the GSL context registered under the
            // name is copied to that address and port.
            GSLContext.putContext(host, port, GSLContext.getContext(targetHost, port));
            connection.setConnectingHost(host);
            connection.connect();
            // The loop stops at the first address that ends up connected. A failed address only
            // logs its error and the next one is tried.
            if (!connection.isConnected()) continue; break;
          } catch (IOException ex) {
            String msg = "ERROR: " + ex.getMessage();
            Handler.writeDebugLog(msg);
          }
        }
        // The reached address is saved so later channels connect to it directly. If no address
        // worked the first connect exception is rethrown.
        if (connection.isConnected()) {
          if (this.connectionSettings.hasProxySettings())
            this.sharedProperties.changeProxyHostName(host);
          else
            this.sharedProperties.changeHostName(host);
        }
        else throw e;
      }

      // A connect that returned without an exception but left the channel unconnected is treated
      // as a proxy failure. HTTP 407 on a first attempt gives an authentication message, any other
      // case a generic one.
      if (!connection.isConnected()) {
        IBTPResponseHeader header = connection.getResponseHeader();
        if ((header != null) && (header.getResponseCode() == 407) && ((
          (request.param == null) || (request.param.getProperty("retry-count") == null)))) {
          throw new Exception("Ошибка аутентификации при подключении к прокси-серверу");
        }
        throw new Exception("Ошибка при подключении к прокси-серверу");
      }

      if (request.data != null) {
        ContentTypeFactory.objectToConnection(request.data, connection, request.param.getProperty("Format"));
      }
      // Code 0 is success. Codes 3, 9, 10 and 11 resend the request, and code 2 and all other
      // codes end with an exception.
      int responseCode = connection.getResponseCode();
      String errorText;
      switch (responseCode)
      {
      case 0:
        ServerResponse response = null;
        String contentType = connection.getContentType();
        String format = connection.getResponseProperty("Format");
        String warnMsg = connection.getResponseProperty("WARN");
        String warnBackMsg = connection.getResponseProperty("WARNID");
        String version = connection.getResponseProperty("VERSION");
        String pass2 = connection.getResponseProperty("PASS2");
        // The stored PASS2 is attached to later protected channels by createChannel.
        if (pass2 != null) {
          this.sharedProperties.changePass2(pass2);
        }
        IBTPResponseHeader header = connection.getResponseHeader();
        Enumeration enums = header.keys();
        // sessionProps stays null when the response header has no keys.
        Properties sessionProps = null;
        while (enums.hasMoreElements()) {
          if (sessionProps == null) {
            sessionProps = new Properties();
          }
          String key = (String)enums.nextElement();
          sessionProps.put(key, header.get(key));
        }
        // Unset format becomes an empty string before the body is decoded.
        if (format == null) {
          format = "";
        }
        Object data = ContentTypeFactory.objectFromConnection(contentType, connection, format, sessionProps);
        response = new ServerResponse(request.uid, data, contentType != null ? contentType : "", warnMsg, version, sessionProps);
        // warnMsgId is only set for a non-empty WARNID header.
        if ((warnBackMsg != null) && (warnBackMsg.length() > 0)) {
          response.warnMsgId = warnBackMsg;
        }
        return response;
      case 2:
        errorText = connection.getResponseMessage();
        // Code 3 drops the session password and repeats the request once, so the next channel
        // signs a new one. Codes 9 to 11 fill in extra authentication data and repeat the request.
        throw new TransportException(errorText, 1); case 3:
        if ((request.param != null) && (request.param.getProperty("retry-count") != null)) {
          // A second code 3 on a request already marked with retry-count leaves the switch and is
          // reported like an unknown code.
          break;
        }
        if (request.param == null) {
          request.param = new Properties();
        }
        // The marker limits the code-3 retry to once. It is also a request parameter, so it is
        // sent as a header on the retry.
        request.param.put("retry-count", "1");
        SignerSessionManager.resetSessionPassword();
        return sendRequest(request, properties);
      case 9:
        GuiSwingBridge.fillOtpExtAuthRequest(request, connection);
        return sendRequest(request, properties);
      case 10:
        GuiSwingBridge.fillTokenSerialExtAuthRequest(request, connection);
        return sendRequest(request, properties);
      case 11:
        GuiSwingBridge.fillTrustScreenExtAuthRequest(request, connection);
        return sendRequest(request, properties);
      }

      errorText = connection.getResponseMessage();
      // A "SERVER: " prefix of 8 characters is dropped, so "SERVER: Bad key" becomes "Bad key".
      if (errorText.startsWith("SERVER: ")) {
        errorText = errorText.substring(8);
      }
      // Code 4 becomes a SinkerException with that code, code 5 gets an INVALID_CLIENT_TYPE
      // prefix, and every other code a plain Exception.
      if (responseCode == 4) {
        throw new SinkerException(4, errorText);
      }
      if (responseCode == 5) {
        errorText = "INVALID_CLIENT_TYPE " + errorText;
      }
      throw new Exception(errorText);    }
    catch (Throwable e)
    {
      // A cancelled connection overrides whatever was thrown, giving TransportException code 0,
      // which matches CONNECTION_CANCELED.
      if ((connection != null) && (connection.wasCancelled())) {
        throw new TransportException("Отменено", 0);
      }
      throw e;
    }
  }

  /**
   * Builds a JSON-shaped string naming the allowed crypto and the provider id used for signing and
   * key generation with each of two GOST parameter sets, and for two digest engines.
   */
  private String getCryptoTypes() {
    FallbackCryptoFactory factory = CryptoFactory.getFaultlessInstance();
    String cryptoSign2001 = factory.getSignEngine(GostOids.getAlgorithmParams("id-GostR3410-2001-CryptoPro-A-ParamSet")).getProvider().getId();
    String cryptoSign2012 = factory.getSignEngine(GostOids.getAlgorithmParams("id-tc26-gost-3410-12-512-paramSetA")).getProvider().getId();
    String cryptoKeyGen2001 = factory.getKeyGenerator(GostOids.getAlgorithmParams("id-GostR3410-2001-CryptoPro-A-ParamSet")).getProvider().getId();
    String cryptoKeyGen2012 = factory.getKeyGenerator(GostOids.getAlgorithmParams("id-tc26-gost-3410-12-512-paramSetA")).getProvider().getId();
    String cryptoDigest1994 = factory.getDigestEngine().getProvider().getId();
    String cryptoDigest2012 = factory.getDigestEngine2012(64).getProvider().getId();
    StringBuilder builder = new StringBuilder(256);
    builder.append("{ \"allowed\": \"").append(CryptoFactory.getAllowedCrypto());
    builder.append("\", \"sign2001\": \"").append(cryptoSign2001);
    builder.append("\", \"sign2012\": \"").append(cryptoSign2012);
    builder.append("\", \"keygen2001\": \"").append(cryptoKeyGen2001);
    builder.append("\", \"keygen2012\": \"").append(cryptoKeyGen2012);
    builder.append("\", \"digest1994\": \"").append(cryptoDigest1994);
    builder.append("\", \"digest2012\": \"").append(cryptoDigest2012);
    builder.append("\" }");
    return builder.toString();
  }

  /**
   * Adds the header set MelriniaBadge returns for the environment flags value, or for 0 when no
   * authentication took place.
   */
  private void proccessRequestAdapter(int badge, IBTPConnection connection) {
    Properties requestHeadres = new Properties();

    requestHeadres.putAll(this.badge.get(badge));
    flushParams(requestHeadres, connection);
  }

  private Properties getAllProperties() throws Exception {
    // clientProps becomes the defaults table, so its entries are found by getProperty but are not
    // copied into result. Proxy settings are added on top when present.
    Properties result = new Properties(this.clientProps);
    if (this.connectionSettings.hasProxySettings()) {
      result.putAll(this.connectionSettings.getProxySettings().getAsProperties());
    }
    return result;
  }
}
