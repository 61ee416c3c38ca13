/*
 * Maps request identifiers to the handlers that serve them, filling a fixed table in the
 * constructor and looking handlers up by exact key.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.util.Messages;

import java.util.HashMap;
import java.util.Map;

public class SynchronizeHandler {
  private Map<String, ServerRequestHandler> handlers = new HashMap<String, ServerRequestHandler>();

  public SynchronizeHandler(){
    handlers.put("SYNC_IMPORT_EXT_OPERS", new SyncImportExtOpers());
    handlers.put("SYNC_EXPORT_KEY_CERTIFICATE", new SyncExportKeyCertificate());
    handlers.put("SYNC_REG_KEY", new SyncRegisterKey());
    handlers.put("SYNC_GET_IMAGE", new SyncGetImage());
    // One delegate instance serves all four identifiers below, so any state it holds is shared
    // among them.
    ServerDelegateRequestHandler delegateRequestHandler = new ServerDelegateRequestHandler();
    handlers.put("SEND_EXT_AUTH_SMS", delegateRequestHandler);
    handlers.put("GET_CONFIRMATION_INFO", delegateRequestHandler);
    handlers.put("SEND_OTP_SMS", delegateRequestHandler);
    handlers.put("CONFIRM_DOC", delegateRequestHandler);
  }

  public ServerRequestHandler getRequestHandler(String _handlerID) throws SinkerException {
    ServerRequestHandler handler = handlers.get(_handlerID);
    // An unknown or null identifier ends in a SinkerException with code 4 rather than a null
    // result.
    if (handler == null) {
      throw new SinkerException(4, Messages.get("HandlerNotFound", _handlerID));
    }
    return handler;
  }
}
