/*
 * Immutable description of one column: title, code, description and pattern are set once in the
 * constructor, exposed only through getters, and nulls are kept as given.
 */
package com.melrinia.ui;

public class ColumnInfo
{
  private String title;
  private String code;
  private String description;
  private String pattern;

  public ColumnInfo(String title, String code, String description, String pattern)
  {
    this.title = title;
    this.code = code;
    this.description = description;
    this.pattern = pattern;
  }


  public String getTitle() {
    return title;
  }

  public String getCode() {
    return code;
  }

  public String getDescription() {
    return description;
  }

  public String getPattern() {
    return pattern;
  }
}
