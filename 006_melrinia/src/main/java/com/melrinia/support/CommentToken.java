/*
 * Token for comment text that is built up by appends and read back with getData. toString wraps
 * the text in comment delimiters, and reset empties the token for reuse.
 */
package com.melrinia.support;

final class CommentToken extends Token {

  private final StringBuilder data = new StringBuilder();
  private String pendingData;

  boolean dirty = false;

  @Override
  Token reset() {
    super.reset();
    clearBuilder(data);
    pendingData = null;
    dirty = false;
    return this;
  }

  CommentToken() {
    super(TokenType.Comment);
  }

  String getData() {
    return pendingData != null ? pendingData : data.toString();
  }

  CommentToken append(String append) {
    ensureData();
    // A string appended to an empty buffer is kept whole as pendingData, so getData returns it
    // without copying. A later append first moves it into the builder through ensureData.
    if (data.length() == 0) {
      pendingData = append;
    } else {
      data.append(append);
    }
    return this;
  }

  CommentToken append(char append) {
    ensureData();
    data.append(append);
    return this;
  }

  private void ensureData() {
    if (pendingData != null) {
      data.append(pendingData);
      pendingData = null;
    }
  }

  @Override
  public String toString() {
    return "<!--" + getData() + "-->";
  }
}
