package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * One request UID's handler in {@link Handler}'s map: answers the request; a handler that is not
 * read-only is refused while a synchronisation runs.
 */
public interface RequestHandler {

    boolean isReadOnly();

    Response invoke(Request request) throws Exception;
}
