/*
 * IOException that carries a MIME type and a URL, with toString appending both to the standard
 * message.
 */
package com.melrinia.util;

import java.io.IOException;

public class MimeUrlException extends IOException {
  private String mimeType;
  private String url;
  
  public MimeUrlException(String message, String mimeType, String url) {
    super(message);
    this.mimeType = mimeType;
    this.url = url;
  }
  
  public String getMimeType() {return mimeType;}
  public String getUrl() {return url;}
    
  public String toString() {return super.toString()+". Mimetype="+mimeType+", URL="+url;}
}
