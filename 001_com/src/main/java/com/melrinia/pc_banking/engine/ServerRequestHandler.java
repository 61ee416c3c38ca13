package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;

/**
 * A request the page sends towards the bank's server (SynchronizeHandler's map).
 */
public interface ServerRequestHandler {

    ServerResponse invoke(ServerRequest request) throws SinkerException;
}
