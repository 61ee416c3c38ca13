package com.melrinia.sinker;

import com.melrinia.service.Response;
import com.melrinia.ui.ServiceRequest;
import com.melrinia.ui.TransportEngine;
import com.melrinia.util.ServiceRequest3;
import com.melrinia.util.ServiceResponse;
import com.melrinia.registrator.StartupInitializer;

/**
 * Обработчик запросов к реестру
 */
public class RegistryRequestHandler implements DataLoader {

    @Override
    public ServiceResponse load(ServiceRequest3 req) throws SinkerException {
        // Profile import and service registration run on every request, before forwarding.
        SynchronizeCommand.importProfile();
        StartupInitializer.registerServices();
        ServiceResponse res;
        try {
            // drop the two-character prefix of the request uid before forwarding
            req.uid = req.uid.substring(2);
            Response answer = TransportEngine.getInstance().send(new ServiceRequest(null, req.uid, req.params, req.data));
            res = new ServiceResponse(answer.uid, answer.data, answer.contentType, answer.warnMsg);
        } catch (Exception e) {
            Handler.writeLog("[RegistryRequestHandler] : Ошибка при отправке запроса", e);
            throw new SinkerException(4, e.getMessage());
        }
        // The registry returns errors as the response data instead of throwing, so they are turned
        // into SinkerException here.
        if (res.data instanceof Exception) {
            Exception e = (Exception) res.data;
            throw new SinkerException(4, e.getMessage());
        }
        return res;
    }

    @Override
    public boolean isReusable() {
        return false;
    }
}
