/*
 * Prepares and sends requests to the bank server. loadMappings reads a Handler XML element into a
 * table of service ids and command paths. For each call, prepareRequest reads the connection
 * profile, registers the server's RSA public key and builds a direct or proxied HTTP client. It
 * then adds the service path and, for /protected/ paths when useAuth is on, login, signature and
 * host data, before executing. The host taken on the first request is kept until resetHost clears
 * it, and a service id must be registered before a request for it.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import com.melrinia.security.AuthManager;
import com.melrinia.security.CryptoProvider;

public class BankConnectionHandler extends ClientModule {

  @Override
  public void loadMappings(XmlElement xe, Hashtable moduleClasses) throws Exception {
    // Elements with another tag are skipped silently, while a Handler naming a different class is
    // an error.
    if (!xe.getTagName().equals("Handler"))
      return;

    if (!xe.getAttribute("name", "").equals(getClass().getName()))
      throw new Exception("Invalid handler class");

    handlerId = xe.getAttribute("id");
    // useAuth defaults to true when the attribute is absent; any value other than true, in any
    // letter case, turns it off.
    useAuth = "true".equalsIgnoreCase(xe.getAttribute("useAuth", "true"));
    // Each Service child registers its id with its command name; a missing desc becomes an empty
    // description.
    for (Enumeration en = xe.getElements("Service"); en.hasMoreElements();) {
      XmlElement srv = (XmlElement) en.nextElement();
      registerService(srv.getAttribute("id"), srv.getAttribute("name"), srv.getAttribute("desc", ""));
    }
    // Set only after every service is registered, so an exception above leaves loaded unchanged.
    loaded = true;
  }

  /**
   * Clearing host makes the next prepareRequest take HOST from the profile again.
   */
  public void resetHost() {
    host = null;
  }

  public String getHost() {
    return host;
  }
  
  @Override
  public void registerService(String id, String command, String descr) {
    serviceNames.put(id, command);
    serviceDescriptions.put(id, descr);
    serviceIds.add(id);
  }

  @Override
  protected String resolveServicePath(String id, Properties header) throws Exception {
    String cmd = serviceNames.getProperty(id);
    if (cmd == null)
      throw new Exception("Service with id=" + id + " not found");
    // Leading slashes are normalised: pay/list and /pay/list both give /pay/list, while //x keeps
    // its extra slash and gives //x.
    if (cmd.startsWith("/"))
      return "/" + cmd.substring(1);
    else
      return "/" + cmd;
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
   * Turns a null profile value into an exception with the given message; prepareRequest also calls
   * it with null on purpose to force a failure.
   */
  private void requireConnected(Object o, String errText) throws Exception {
    if (o == null)
      throw new Exception("Ошибка подключения к банковскому серверу: " + errText);
  }
  
  @Override
  protected void prepareRequest(String urlPattern, Properties header, Properties paramData) throws Exception {
    String proxyHost;
    int proxyPort;

    // Connection settings come from the transport record of the common_profile entry, and each
    // required value is checked before use so the request fails with a specific message.
    RecordSet recordSet = ThesaurusManager.getInstance().find("common_profile");
    requireConnected(recordSet, "Невозможно получить данные о подключении");
    
    ParameterMap record = recordSet.getRecord("transport");

    requireConnected(record, "Невозможно получить данные о подключении");

    // bankHost is reread on every call, but only its first value becomes host, which the key
    // registration and the client use.
    bankHost = (String) record.getValue("HOST");
    requireConnected(bankHost, "Не указан IP-адрес банковского сервера");
 
    // хост сохраняется между подключениями и задаётся только при первом
    if ((host == null)) {
      host = bankHost;
    }

    String portStr = (String) record.getValue("PORT");
    requireConnected(portStr, "Не указан порт банковского сервера");
    try {
      bankPort = Integer.parseInt(portStr);
    }
    catch (Exception ex) {
      // Called with null this always throws, so a non-numeric PORT such as 80a ends the request
      // here.
      requireConnected(null, "Порт банковского сервера задан в неверном формате");
    }

    String modulus = (String) record.getValue("RSAMODULUS");
    requireConnected(modulus, "Невозможно получить открытый ключ банковского сервера");
    String exponent = (String) record.getValue("RSAPUBLICEXPONENT");
    requireConnected(exponent, "Невозможно получить открытый ключ банковского сервера");
    // The modulus and exponent strings are converted to bytes and the key is registered under host
    // and bankPort.
    CryptoContext cc = CryptoContext.create(new RsaKeySpec(ByteCodec.toBytes(modulus), ByteCodec.toBytes(exponent)));
    CryptoContext.register(host, bankPort, cc);

    String useProxy = (String) record.getValue("USE_PROXY");
    // Any USE_PROXY value, even an empty one, selects the proxy path; only its absence gives a
    // direct client.
    if (useProxy == null)
      client = new HttpProxyClient(host, bankPort);
    else {
      proxyHost = (String) record.getValue("PROXY_HOST");
      requireConnected(proxyHost, "Не указан IP-адрес прокси-сервера");
      String proxyPortStr = (String) record.getValue("PROXY_PORT");
      requireConnected(proxyPortStr, "Не указан порт прокси-сервера");
      try {
        proxyPort = Integer.parseInt(proxyPortStr);
      }
      catch (Exception ex) {
        requireConnected(null, "Порт прокси-сервера задан в неверном формате");
        // Never reached because the call above throws; the assignment only satisfies Java's
        // definite-assignment rule for proxyPort.
        proxyPort = -1;
      }
      // A missing PROXY_PASS is passed as null rather than as an empty char array.
      client = new HttpProxyClient(host, bankPort, proxyHost, proxyPort,
                              (String) record.getValue("PROXY_LOGIN"),
                              record.getValue("PROXY_PASS") != null ? ((String) record.getValue("PROXY_PASS")).toCharArray()
                                                                    : null);
    }

    // urlPattern is used as a service id here, so an unregistered id throws before any header is
    // set.
    String s = resolveServicePath(urlPattern, header);
    client.addRawHeaderLine(s);
    client.removeHeader("Cp1251");

    boolean sign = false;
    if (useAuth) {
      if ((s.contains("/protected/"))) { // аутентификация и подпись нужны
                                          // только для защищенных ресурсов.
        AuthManager navManager = AuthManager.getInstance(handlerId);
        // подготовить данные для аутентификации
        CryptoProvider prov = AuthManager.getProvider(handlerId);
        byte[] signature = navManager.getSignatureBytes();
        // Signing runs only when no signature is stored yet and there are parameters to send;
        // otherwise the stored bytes, or none, are sent as PASS.
        sign = signature == null && paramData.size() != 0;
        if (sign) {
          URL xslUrl = prov.getKeyStoreUrl();
          GuiHelper.signDocumentFromUrl(null, prov, xslUrl);
          GuiHelper.signDocument(null, prov);
          navManager.signData();
          signature = navManager.getSignatureBytes();
          byte[] sigBytes;
          // The provider signs with parameters when it reports support for the key store URL,
          // otherwise with the plain sign call.
          if (prov.isTrustSignSupported2(xslUrl))
            sigBytes = prov.signWithParams(signature, null, false);
          else
            sigBytes = prov.sign(signature);
          paramData.setProperty("SIG", ByteCodec.encode(sigBytes));
          paramData.setProperty("DSID", prov.computeDigest(AppContext2.getInstance().getDsid()));
          byte[] hwDeviceSerial = prov.getHwDeviceSerial();
          // TOKID and MACS are added only when a device serial or MAC address exists.
          if (hwDeviceSerial != null)
            paramData.setProperty("TOKID", ByteCodec.encode(hwDeviceSerial));
          HostInfo sysParams = new HostInfo();
          paramData.setProperty("COMPNAME", sysParams.getHostName2());
          paramData.setProperty("USERNAME", sysParams.getUserName());
          if (sysParams.hasMacAddress())
            paramData.setProperty("MACS", sysParams.getMacAddress());
          paramData.setProperty("__V", "1.3 (racoon)");
          paramData.setProperty("__V2", "1.4 (indy)");
          paramData.setProperty("__V3", "1.5 (central)");
          paramData.setProperty("__V4", "1.6 (ignition)");
          paramData.setProperty("__V5", "1.7 (ripple)");
        }
        paramData.setProperty("LOGIN", prov.getKeyId());
        // Without any signature PASS is the encoding of a single zero byte, so on protected paths
        // the field is always present.
        paramData.setProperty("PASS", ByteCodec.encode(signature != null ? signature : new byte[] {
            0
        }));
        if (secondPassword != null)
          paramData.setProperty("PASS2", secondPassword);
      }
    }

    client.setHeader("ENCODING", "Cp1251");
    client.setHeader("LOC", AppContext2.getInstance().getLocaleCode());

    // установить информационные заголовки.
    client.setHeader("IP", clientIp);
    client.setHeader("JAVA_VERSION", System.getProperty("java.version"));
    client.setHeader("SEQID", ByteCodec.newSequenceId());

    // Request headers are applied before the parameters, both after the fixed headers set above.
    applyProperties(header, client);
    applyProperties(paramData, client);

    executeRequest(urlPattern, sign, client);
  }

  @Override
  protected void proxyAuthenticate() throws Exception {
    // Proxy authentication is not attempted; it always fails with an error.
    throw new Exception("Ошибка аутентификации при подключении к прокси-серверу");
  }

  @Override
  protected String resolveServiceHost(String id) throws Exception {
    // Returns the first path segment of the registered command: /bank/protected/x and
    // bank/protected/x both give bank, and a command with no inner slash is returned whole.
    String srvPath, _tInf = serviceNames.getProperty(id);

    if (_tInf == null)
      throw new Exception("Service with id=" + id + " not found");

    if (_tInf.startsWith("/"))
      srvPath = _tInf.substring(1);
    else
      srvPath = _tInf;
    if (srvPath.indexOf("/") != -1)
      srvPath = srvPath.substring(0, srvPath.indexOf("/"));
    return srvPath;
  }
}
