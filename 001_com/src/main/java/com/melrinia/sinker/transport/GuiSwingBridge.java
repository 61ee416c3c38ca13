/*
 * Fills a ServerRequest's parameters for the server's extended authentication challenges.
 * Challenge values come from the connection's response properties, and the answer is gathered
 * through the JsBridge UI. The one-time-password path shows a dialog and copies the entered
 * password, method and optional serial hash. The trusted-screen path signs the challenge bytes
 * with the transport signing session while a wait splash is shown. The token-serial path always
 * throws.
 */
package com.melrinia.sinker.transport;

import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.signer.entities.Pkc9Attribute;
import com.melrinia.signer.SignData;
import com.melrinia.pc_banking.engine.JsBridge;
import com.melrinia.pc_banking.engine.JsBridgeProxy;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.ui.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Заполнение запросов расширенной аутентификации через графический интерфейс
 */
public class GuiSwingBridge {

  private GuiSwingBridge() {}

  /**
   * Заполняет запрос на ввод верификационной информации по одноразовому паролю
   */
  static void fillOtpExtAuthRequest(ServerRequest req, IBTPConnection conn) throws Exception {
    String otpt = conn.getResponseProperty("OTPT");
    String esid = conn.getResponseProperty("ESID");
    
    JsBridge br = JsBridgeProxy.getInstance();
    HashMap<String, Object> extAuthParams = new HashMap<>();
    // The lockout limit given to the dialog is read from a system property, with "3" passed as the
    // default.
    extAuthParams.put("maxAttemptLockoutCounter", SystemProperties.load("security.tokens.sms.max_attempt_lockout", "3")); 

    Map authInput = br.showExtAuthDialog(esid, otpt, extAuthParams);
              
    // A null result means no input was given, and the login cannot go on without it.
    if (authInput == null) throw new Exception("Требуется расширенная аутентификация");
      @SuppressWarnings("unchecked")
      Map authFile = (Map) authInput.get("serial");
      
      req.param.put("OTP", authInput.get("password"));
      req.param.put("OTPT", authInput.get("method"));
      req.param.put("ESID", esid);
      // OTPS is sent only when the dialog returns a serial map; that map's hash entry is copied as
      // it is.
      if (authFile != null) {
        req.param.put("OTPS", authFile.get("hash"));
      }
  }

  /**
   * Заполняет запрос на ввод верификационной информации по серийнику токена
   */
  static void fillTokenSerialExtAuthRequest(ServerRequest req, IBTPConnection conn) throws Exception {
    throw new Exception("Получение серийного номера токена еще не реализовано");
  }

  /**
   * Заполняет запрос на ввод верификационной информации по доверенному экрану
   */
  static void fillTrustScreenExtAuthRequest(ServerRequest req, IBTPConnection conn) throws Exception {
    String esid = conn.getResponseProperty("ESID");
    String encoding = conn.getRequestProperty("ENCODING");
    // The signed bytes are ESID, then EIP, both encoded with the request's ENCODING, then the
    // Base64-decoded CNAME; the order of these writes fixes what is signed.
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    data.write(esid.getBytes(encoding));
    data.write(conn.getResponseProperty("EIP").getBytes(encoding));
    data.write(Base64Encoder.decode(conn.getResponseProperty("CNAME")));
    JsBridge br = JsBridgeProxy.getInstance();
    
    // пока выполняется подпись, покажем окно ожидания
    br.showSplashWorker("Подтвердите вход при помощи аппаратного устройства");
    try {
      String ts_data = new String(Base64Encoder.decode(conn.getResponseProperty("TS_DATA")), encoding);
      // The decoded TS_DATA text goes into the CMS signature as a signed attribute, not into the
      // signed data.
      Pkc9Attribute tsData = new Pkc9Attribute("1.2.643.2.66.1.2", 12, ts_data);
      
      String signature = SignerSessionManager.getTransportSession().cmsSign(
              SignData.asByteArray(data.toByteArray()).
              attributes(tsData).
              build());
      req.param.put("AUTH_SIGN", signature);
      req.param.put("ESID", esid);
    } catch (Exception e) {
      throw new Exception("Вход в систему был отменен");
    } finally {
      // This runs on success and on failure, so the splash is always hidden.
      br.hideSplashWorker();
    }
  }
  
}
