/*
 * Runs synchronization requests on the server request handlers of a SynchronizeHandler. Each
 * request is parsed from JSON and given DAOs for the main database and, when present, the client
 * database, then dispatched by uid. The DAOs are removed afterwards, and an exception result is
 * reduced to its message before the response is logged and returned.
 */
package com.melrinia.pc_banking.engine.bridge;

import serial.CounterStore;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.pc_banking.engine.ServerRequestHandler;
import com.melrinia.pc_banking.engine.SynchronizeHandler;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;

import java.io.IOException;
import java.util.Properties;

@Bridge(threadsCount = 3)
public class SynchronizeTransportBridge {
    private final SynchronizeHandler handler = new SynchronizeHandler();

    @BridgeMethod
    public ServerResponse doRequest(String data) throws IOException {
        Handler.writeDebugLog("DO-SYNC-REQUEST: " + data);
        ServerRequest request = OfflineUtils.parseObject(data, ServerRequest.class);
        CounterStore clientDatabase = Handler.getClientDatabase();
        // A request without params gets an empty Properties so the DAO entries below can always be
        // added.
        if (request.param == null) {
            request.param = new Properties();
        }
        // The client DAO is added only when a client database exists; the main database DAO is
        // always added.
        if (clientDatabase != null) {
            request.param.put("$client_dao", DaoFactory.createDao(IJeevesDao.class, clientDatabase));
        }
        request.param.put("$ibank_dao", DaoFactory.createDao(IJeevesDao.class,
                Handler.getMainDatabase()));
        ServerResponse serverResponse = doSynchronizeRequest(request);
        // The DAOs are detached after the call so they do not stay in the request's parameters.
        request.param.remove("$client_dao");
        request.param.remove("$ibank_dao");
        if (serverResponse.getData() instanceof Exception) {
            String message = ((Exception) serverResponse.getData()).getMessage();
            // drop a leading ": " prefix from the error text
            if (message != null) {
                int i = message.indexOf(":");
                // With message ": Timeout" the colon is at index 0 and substring(2) yields
                // Timeout; a colon elsewhere leaves the text as is.
                if (i == 0) {
                    message = message.substring(2);
                }
            }
            // The Exception object is replaced by its message string, which may be null.
            serverResponse.data = message;
        }
        Handler.writeDebugLog("DO-SYNC-RESPONSE: " + OfflineUtils.formatToJson(serverResponse));
        return serverResponse;
    }

    private ServerResponse doSynchronizeRequest(ServerRequest request) {
        ServerResponse response;
        try {
            // A failed handler lookup or a failing invoke both become an error response carrying
            // the exception instead of being thrown.
            ServerRequestHandler requestHandler = handler.getRequestHandler(request.uid);
            response = requestHandler.invoke(request);
        } catch (Exception e) {
            Handler.writeLog("При выполнении " + request.uid, e);
            response = new ServerResponse(request.uid, e, "error");
        }
        return response;
    }
}
