/*
 * Writes a payload of alternating DefaultContent descriptors and ContentGroups into the response
 * stream as list records, each followed by a terminator.
 */
package com.melrinia.util;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.UnicodeContent;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

class ListContentWriter extends MultiResponseWriter {

  public ListContentWriter(ServiceRequest3 request, ServiceResponse response) {
    super(request, response);
  }

  @Override
  protected void writePayload(OutputStream out, Object payload) throws IOException {
    Vector resultPair = (Vector) payload;
    // Steps by two over descriptor and group pairs; with three elements, index 2 is written as a
    // descriptor with no group.
    for (int i = 0; i < resultPair.size(); i += 2) {
      DefaultContent desc = (DefaultContent) resultPair.elementAt(i);
      desc.add("content-type", "list");
      desc.writeTo(out, getEncoding());
      if (i + 1 < resultPair.size()) {
        ContentGroup cg = (ContentGroup) resultPair.elementAt(i + 1);
        cg.getHeader().writeTo(out, getEncoding());
        Vector vec = cg.getItems();
        for (int j = 0; j < vec.size(); j++) {
          DefaultContent row = (DefaultContent) vec.elementAt(j);
          row.writeTo(out, getEncoding());
        }
      }
      // An empty UnicodeContent is written after each descriptor and its rows, closing that entry.
      UnicodeContent terminator = new UnicodeContent();
      terminator.writeTo(out, getEncoding());
    }
  }

}
