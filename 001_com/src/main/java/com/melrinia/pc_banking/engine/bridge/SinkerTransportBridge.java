/*
 * Gives the UI access to the local client database and request handling: mounting and unmounting
 * the database, checking whether synchronization is needed, and running requests through a
 * LocalRequestor. It also sets the database password, reinitializes the transport system and exits
 * the JavaFX application.
 */
package com.melrinia.pc_banking.engine.bridge;

import serial.CountersException;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.LocalRequestor;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;

import javafx.application.Platform;

@Bridge(threadsCount = 10)
public class SinkerTransportBridge {
    private final LocalRequestor requestor = new LocalRequestor();

    @BridgeMethod
    public void unmountClientDB() throws CountersException, SinkerException {
        Handler.unmountClientDB();
    }

    @BridgeMethod
    public void mountClientDB(String password, String providerName) throws CountersException, SinkerException {
        Handler.mountClientDB(password, providerName);
    }

    @BridgeMethod
    public boolean isClientDbMount() {
        return Handler.isClientDbMount();
    }

    @BridgeMethod
    public boolean isNeedSynchronize() throws CountersException {
        IJeevesDao ibankDao = Handler.getIbankDao();
        RefsMetaInfo refs = ibankDao.load(RefsMetaInfo.class);
        String needSynchronize = refs.refs.get("NeedSynchronize");
        // Any value other than the exact string false, including a missing entry, counts as
        // needing synchronization.
        return !"false".equals(needSynchronize);
    }

    @BridgeMethod
    public Response doRequest(String data) throws IOException {
        Request request = OfflineUtils.parseObject(data, Request.class);
        // Request and response are logged by uid so the two debug lines of one call can be
        // matched.
        Handler.writeDebugLog("DO-REQUEST. UID: " + request.uid);
        Response result;
        try {
            result = requestor.doLocalRequest(request);
        } catch (SinkerException e) {
            Handler.writeLog("Произошла ошибка при выполнении запроса " + data, e);
            return new Response(request.uid, e.getMessage(), "error");
        }
        Handler.writeDebugLog("DO-RESPONSE. UID: " + result.uid);
        return result;
    }

    @BridgeMethod
    public void setDBPassword(String password) throws SinkerException {
        Handler.setDBPassword(password);
    }

    @BridgeMethod
    public void shutdown() {
        // Asks the JavaFX runtime to exit; the call returns without waiting for shutdown.
        Platform.exit();
    }

    @BridgeMethod
    public void reInitTransportSystem() {
        TransportSystem.reInit();
    }
}
