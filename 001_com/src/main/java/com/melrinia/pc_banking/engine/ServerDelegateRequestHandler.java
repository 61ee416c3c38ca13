package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

/**
 * Hands a confirmation or SMS request (SEND_EXT_AUTH_SMS, GET_CONFIRMATION_INFO, SEND_OTP_SMS,
 * CONFIRM_DOC) to the bank's server as it is and returns the server's answer.
 */
class ServerDelegateRequestHandler implements ServerRequestHandler {

    @Override
    public ServerResponse invoke(ServerRequest request) throws SinkerException {
        Handler.writeLog("ServerDelegateRequestHandler: " + request.uid);
        return TransportSystem.doRequest(request);
    }
}
