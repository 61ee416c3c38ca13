/*
 * Mutable request body for confirming documents. Gson maps its fields to short wire keys: CT, ID,
 * OTP, OTPT, SESSION_ID and SERIAL_ID. Each field marked NotNull carries the error text reported
 * when that parameter is absent.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import com.google.gson.annotations.SerializedName;

import com.melrinia.sinker.services.rest.validation.NotNull;

public class ConfirmDocRequest {
  @NotNull(message = "Отсутствует параметр: CT")
  @SerializedName(value = "CT")
  private String contentType;

  /**
   * The identifiers are kept as one string, not a list. ConfirmDocResponse reads per-document
   * results by splitting an id list on ";".
   */
  @NotNull(message = "Отсутствует параметр: ID")
  @SerializedName(value = "ID")
  private String ids;

  /**
   * OTP, SESSION_ID and SERIAL_ID have no NotNull, so a request may leave them out and still pass
   * that check. OTPT is required even when OTP is absent.
   */
  @SerializedName(value = "OTP")
  private String otp;

  @NotNull(message = "Отсутствует параметр: OTPT")
  @SerializedName(value = "OTPT")
  private String otpt;

  @SerializedName(value = "SESSION_ID")
  private String sessionId;

  @SerializedName(value = "SERIAL_ID")
  private String serialId;

  public String getContentType() {
    return contentType;
  }

  public String getIds() {
    return ids;
  }

  public String getOtp() {
    return otp;
  }

  public String getOtpt() {
    return otpt;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getSerialId() {
    return serialId;
  }

  public void setContentType(final String contentType) {
    this.contentType = contentType;
  }

  public void setIds(final String ids) {
    this.ids = ids;
  }

  public void setOtp(final String otp) {
    this.otp = otp;
  }

  public void setOtpt(final String otpt) {
    this.otpt = otpt;
  }

  public void setSessionId(final String sessionId) {
    this.sessionId = sessionId;
  }

  public void setSerialId(final String serialId) {
    this.serialId = serialId;
  }
}
