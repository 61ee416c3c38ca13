/*
 * Two incoming document sources, each carrying fixed prefix, group and code strings.
 */
package com.melrinia.ui;

public enum DocSource {
  INCOMING_PAYMENT_REQUEST("-1", "16", "2"),
  INCOMING_ENCASHED_CONTRACT("-1", "16", "6");

  private final String prefix;
  private final String group;
  private final String code;

  private DocSource(String prefix, String group, String code) {
    this.prefix = prefix;
    this.group = group;
    this.code = code;
  }
  /**
   * "doc/incoming_payment_request" gives INCOMING_PAYMENT_REQUEST. Unknown names make valueOf
   * throw IllegalArgumentException.
   */
  public static DocSource parse(String text) {
    return valueOf(text.startsWith("doc/") ? text.substring(4).toUpperCase() : text.toUpperCase());
  }
  public String getPrefix() {
    return prefix;
  }
  public String getGroup() {
    return group;
  }
  public String getCode() {
    return code;
  }
}
