/*
 * Sends a request through TransportSystem and returns the response payload. The one-argument form
 * always treats a Throwable payload as an error.
 */
package com.melrinia.sinker.services.impl.remote;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

class RemoteHelper {

    Object delegate(ServerRequest request) throws SinkerException {
        return delegate(request, false);
    }

    Object delegate(ServerRequest request, boolean ignoreError) throws SinkerException {
        ServerResponse response = TransportSystem.doRequest(request);
        Object data = response.getData();
        // When ignoreError is set, a Throwable is returned as data instead of raising
        // SinkerException with code 4.
        if (data instanceof Throwable && !ignoreError) {
            throw new SinkerException(4, ((Throwable) data).getMessage());
        }
        return data;
    }
}
