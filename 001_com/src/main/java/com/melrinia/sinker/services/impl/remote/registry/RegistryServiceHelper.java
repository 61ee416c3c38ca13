/*
 * Sends a client-info query, built by SyncRegisterKey from a parameter map, to the server and
 * wraps the reply in a RegistryResponse.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import serial.CountersException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.pc_banking.engine.SyncRegisterKey;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.util.XmlElement;

import java.util.Map;

public class RegistryServiceHelper {

    public RegistryServiceHelper() {
    }

    /**
     * Uses a new SyncRegisterKey on every call. If the reply data is a Throwable, its message is
     * rethrown inside a SinkerException with code 4. Any other data is cast to a string map and
     * read by RegistryResponse.
     */
    public RegistryResponse register(final Map<String, Object> params)
            throws SinkerException, CountersException {

        final SyncRegisterKey registerKey = new SyncRegisterKey();
        final XmlElement query = registerKey.createXmlClientInfo(params);
        final ServerResponse response = registerKey.sendServerRequest(query);
        final Object respData = response.getData();
        if (respData instanceof Throwable) {
            throw new SinkerException(4, ((Throwable) respData).getMessage());
        }

        return new RegistryResponse((Map<String, String>) respData);
    }
}
