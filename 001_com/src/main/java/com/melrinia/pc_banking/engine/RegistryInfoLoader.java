package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import serial.CountersException;

import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the bank's settings for key registration: the "registry." system properties of the main
 * database (crypto types, banned chips, whether the actual address and notification phone are
 * asked for).
 */
class RegistryInfoLoader implements RequestHandler {

    private static final String REGISTRY_PREFIX = "registry.";

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        Map<String, String> result = new HashMap<String, String>();
        try {
            for (SystemProperty prop : SystemProperties.list()) {
                if (prop.name != null && prop.name.startsWith(REGISTRY_PREFIX)) {
                    result.put(prop.name, prop.value);
                }
            }
        } catch (CountersException e) {
            Handler.writeLog("RegistryInfoLoader: " + Messages.get("SystemPropertiesNotFound"), e);
            throw new SinkerException(4, Messages.get("SystemPropertiesNotFound"), e);
        }
        return new Response(request.uid, result, "object");
    }
}
