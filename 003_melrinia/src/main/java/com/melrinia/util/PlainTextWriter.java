package com.melrinia.util;

import java.io.IOException;
import java.io.OutputStream;


class PlainTextWriter extends AbstractContentWriter {

  public PlainTextWriter(ServiceRequest3 req, ServiceResponse resp) {
    super(req, resp);
    contentType = "text/plain";
  }

  protected void writePayload(OutputStream output, Object content) throws IOException {
    // The content must be a String; it is encoded with the response character encoding.
    super.writePayload(output, ((String) content).getBytes(getEncoding()));
  }

}
