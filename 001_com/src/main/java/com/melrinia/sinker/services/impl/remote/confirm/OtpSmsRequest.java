/*
 * Gson-mapped request body of three strings, read from keys ESID, ID and CT: a session id,
 * document ids and a content type. Each is required by NotNull and has its own error text.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import com.google.gson.annotations.SerializedName;

import com.melrinia.sinker.services.rest.validation.NotNull;

@SuppressWarnings({"FieldAccessedSynchronizedAndUnsynchronized", "InstanceVariableMayNotBeInitialized", "InstanceVariableMayNotBeInitializedByReadObject"})
public class OtpSmsRequest {

  // The session id arrives under the key ESID here, whereas ConfirmDocRequest reads its sessionId
  // field from SESSION_ID.
  @NotNull(message = "Отсутствует параметр: ESID")
  @SerializedName(value = "ESID")
  private String sessionId;

  @NotNull(message = "Отсутствует параметр: ID")
  @SerializedName(value = "ID")
  private String ids;

  @NotNull(message = "Отсутствует параметр: CT")
  @SerializedName(value = "CT")
  private String contentType;

  public String getSessionId() {
    return sessionId;
  }

  public String getIds() {
    return ids;
  }

  public String getContentType() {
    return contentType;
  }

  public void setSessionId(final String sessionId) {
    this.sessionId = sessionId;
  }

  public void setIds(final String ids) {
    this.ids = ids;
  }

  public void setContentType(final String contentType) {
    this.contentType = contentType;
  }
}
