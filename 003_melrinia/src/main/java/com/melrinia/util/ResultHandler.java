/*
 * Callback that RequestBatch gives "OK" or "ERR:" plus a message for each request.
 */
package com.melrinia.util;

public interface ResultHandler {
  void onResult(Object result);
  String getName();

}
