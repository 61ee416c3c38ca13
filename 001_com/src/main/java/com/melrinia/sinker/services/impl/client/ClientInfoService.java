/*
 * Serves GET /clientInfo: it loads the stored client info through the injected DAO and returns
 * that record's content parsed into a Map.
 */
package com.melrinia.sinker.services.impl.client;

import com.melrinia.pc_banking.engine.Handler;
import com.melrinia.pc_banking.engine.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.util.Messages;

import java.util.Map;

@Path("/clientInfo")
public class ClientInfoService implements IService {
    
    @GET
    public Map getClientInfo(@Context("client_dao") IJeevesDao clientDao) throws SinkerException {
        // Any failure, whether in loading, from a null result or in parsing, is logged and
        // rethrown as a SinkerException with code 4 and a localized not-found message, keeping the
        // cause.
        try {
            ClientInfo clientInfo = clientDao.loadExistClientInfo();
            return OfflineUtils.parseObject(clientInfo.content, Map.class);
        } catch (Exception e) {
            Handler.writeLog("При получении ClientInfo", e);
            throw new SinkerException(4, Messages.get("ClientInfoNotFound"), e);
        }
    }
}
