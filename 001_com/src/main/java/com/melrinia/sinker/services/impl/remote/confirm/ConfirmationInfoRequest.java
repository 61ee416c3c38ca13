/*
 * Required query parameters naming a confirmation type, a document type and a group flag.
 * toProperties repacks the three values under upper-case keys.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.Properties;

public class ConfirmationInfoRequest {

  @NotNull(message = "Отсутствует параметр: confirmType")
  @QueryParam("confirmType")
  private String confirmType;

  @NotNull(message = "Отсутствует параметр: docType")
  @QueryParam("docType")
  private String docType;

  @NotNull(message = "Отсутствует параметр: group")
  @QueryParam("group")
  private Boolean group;

  public String getConfirmType() {
    return confirmType;
  }

  public String getDocType() {
    return docType;
  }

  public Boolean getGroup() {
    return group;
  }

  public void setConfirmType(final String confirmType) {
    this.confirmType = confirmType;
  }

  public void setDocType(final String docType) {
    this.docType = docType;
  }

  public void setGroup(final Boolean group) {
    this.group = group;
  }

  /**
   * Properties is a Hashtable, so put throws NullPointerException if any field is still null; all
   * three must be set first. GROUP is stored as a Boolean object, so getProperty("GROUP") returns
   * null, while get("GROUP") returns the value.
   */
  public Properties toProperties() {
    Properties properties = new Properties();
    properties.put("CONFIRM_TYPE", confirmType);
    properties.put("DOC_TYPE", docType);
    properties.put("GROUP", group);
    return properties;
  }
}
