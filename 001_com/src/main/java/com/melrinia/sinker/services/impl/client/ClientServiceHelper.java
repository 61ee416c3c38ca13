/*
 * Adapts key records loaded through the DAO into response objects for the client service's keys
 * endpoint.
 */
package com.melrinia.sinker.services.impl.client;

import com.melrinia.pc_banking.engine.GetKeysInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.client.model.GetKeyResponse;

import java.util.List;
import java.util.stream.Collectors;

class ClientServiceHelper {

    private final IJeevesDao clientDao;

    ClientServiceHelper(IJeevesDao clientDao) {
        this.clientDao = clientDao;
    }

    List<GetKeyResponse> getKeysInfo() throws SinkerException {
        List<KeyInfo> keysInfo = new GetKeysInfo().loadKeysInfo(clientDao);
        // Converts each KeyInfo in load order; an empty list from the loader yields an empty list.
        return keysInfo.stream().map(GetKeyResponse::new).collect(Collectors.toList());
    }

}
