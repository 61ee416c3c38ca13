/*
 * Turns the server's flat string map, returned after a confirmation attempt, into a result code,
 * an OTP code and a message. On success it also builds one ConfirmDocDetail per requested document
 * id.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Данные, полученные после попытки подтверждения документа, в удобном формате.
 */
@SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedByReadObject"})
public class ConfirmDocResponse {
  private final String code;
  private final String otpcode;
  private final String msg;
  private final List<ConfirmDocDetail> details;

  public ConfirmDocResponse(final Map<String, String> dataMap, final String idList) {
    code = dataMap.get("code");
    otpcode = dataMap.get("otpcode");
    msg = dataMap.get("msg");

    details = new ArrayList<>();
    // Details are built only when code equals "0"; any other code, or a missing one, leaves the
    // list empty. For idList "12;15" it reads keys "12", "12ST" and "12SGS", then the same keys
    // for "15". Integer.valueOf throws NumberFormatException when an ST value is missing or not
    // numeric.
    if ("0".equals(code)) {
      String[] idListArray = idList.split(";");
      for (String id : idListArray) {
        details.add(new ConfirmDocDetail(dataMap.get(id), Integer.valueOf(dataMap.get(id + "ST")), dataMap.get(id + "SGS")));
      }
    }
  }

  /**
   * Код результата; "0" при успешном выполнении.
   */
  public String getCode() {
    return code;
  }

  public String getOtpcode() {
    return otpcode;
  }

  public String getMsg() {
    return msg;
  }

  public List<ConfirmDocDetail> getDetails() {
    return details;
  }
}
